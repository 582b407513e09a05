/*
 * Exercises the agents tab of the contact center screen. tab shows a pager page and returns its
 * ListFragment. rows joins the row names into one comma-separated string and can also click a
 * button on one named row, so the same helper both reads the list and acts on it. The test sets
 * agent 1004 offline and switches the scope filter between two positions. It then calls Bert,
 * cancelling the dialog once before confirming, puts the line off hook and transfers the call to
 * him. Each step is checked against the GateKeeper's XPath queries.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.agent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.line;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gatekeeper.GateKeeper;

/** The agents tab: agents by scope, calling one and transferring a call to one. */
@RunWith(RobolectricTestRunner.class)
public class AgentsTest extends App {

    /** The tab's fragment, shown. */
    static ListFragment tab(ContactCenter cc, int position) {
        ViewPager pager = cc.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        idle();
        // The page is fetched through the adapter after the pager has moved to it and idle has
        // run.
        return (ListFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** The rows' names; the row of the one named gets its button with this id clicked. */
    static String rows(ListFragment tab, String name, int button) {
        ListView list = tab.getListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String rowName = ((TextView) row.findViewById(R.id.name)).getText().toString();
            // The separator goes only before the second and later names, giving for example "Bert
            // Olsen, Dan Holm".
            names.append(names.length() > 0 ? ", " : "").append(rowName);
            // With a null name, String.equals(null) is false, so no row is clicked and the button
            // id 0 is never looked up.
            if (rowName.equals(name)) {
                // The button must be visible on that row before it is clicked, so a hidden call or
                // transfer button fails here.
                assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
                row.findViewById(button).performClick();
                idle();
            }
        }
        return names.toString();
    }

    @Test
    public void agentsByScopeAndACallToOneThenTransferredToHim() throws Exception {
        GateKeeper gk = gateKeeper();
        // Sets agent 1004 offline before the screen opens, so the logged-in scope has someone to
        // leave out.
        agent(gk, "1004").setAttribute("state", "offline");
        ContactCenter cc = availableAgent();
        ListFragment agents = tab(cc, TabAdapter.AGENTS);
        // Her queues' agents, she herself above them; then only those logged in.
        Spinner scope = agents.getView().findViewById(R.id.filter);
        scope.setSelection(0);
        waitFor(() -> rows(agents, null, 0).equals("Bert Olsen, Dan Holm"));
        assertEquals("Bert Olsen, Dan Holm", rows(agents, null, 0));
        // The signed-in agent is shown in a separate own_agent row, not in the list.
        assertEquals("Carla Jensen", ((TextView) agents.getView().findViewById(R.id.own_agent).findViewById(R.id.name)).getText());
        scope.setSelection(3);
        waitFor(() -> rows(agents, null, 0).equals("Bert Olsen"));
        assertEquals("Bert Olsen", rows(agents, null, 0));

        // Call Bert: cancelled first, then called.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            rows(agents, "Bert Olsen", R.id.phoneActionCall);
            dialog(R.string.call).getButton(button).performClick();
            idle();
            if (button == DialogInterface.BUTTON_NEGATIVE)
                assertEquals("0", gk.query("count(//call[@agent='1003'])"));
        }
        waitFor(() -> gk.query("//call[@agent='1003']/@phone_number").equals("+4570001002"));
        assertEquals("+4570001002", gk.query("//call[@agent='1003']/@phone_number"));

        // On the call the rows offer transfer: Bert takes it over.
        line(TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor(() -> ContactCenter.canTransfer(cc));
        rows(agents, "Bert Olsen", R.id.phoneActionTransfer);
        dialog(R.string.transfer_call).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the agent of any call, then checks by the called number that it is Bert's,
        // 1002.
        waitFor(() -> gk.query("//call/@agent").equals("1002"));
        assertEquals("1002", gk.query("//call[@phone_number='+4570001002']/@agent"));
        gk.stop();
    }
}
