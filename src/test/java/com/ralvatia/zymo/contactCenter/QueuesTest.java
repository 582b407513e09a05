/*
 * Drives the queues tab of a signed-in, available agent against a GateKeeper instance: scope()
 * switches the tab's filter spinner and waits for the listed queue names, the tests then act on
 * rows and confirm dialogs, and they read the outcome back from the server's state through XPath
 * queries. One test calls a queue and, once the handset is off-hook, transfers that call to
 * another queue. The other leaves a queue that would be left without agents, then opens queue
 * details. Each test stops its GateKeeper at the end.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.AgentsTest.rows;
import static com.ralvatia.zymo.contactCenter.AgentsTest.tab;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.agent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.carla;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gatekeeper.GateKeeper;

/** The queues tab: queues by scope, subscriptions, calling and transferring to a queue, its details. */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest extends App {

    static void scope(ListFragment queues, int position, String expected) {
        ((Spinner) queues.getView().findViewById(R.id.filter)).setSelection(position);
        // The list changes after the selection rather than at once, so the check is waited for
        // before it is asserted; expected is the queue names as rows joins them, such as "Sales,
        // Support".
        waitFor(() -> rows(queues, null, 0).equals(expected));
        assertEquals(expected, rows(queues, null, 0));
    }

    @Test
    public void queuesByScopeACallToOneAndTheCallTransferredToAnother() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = availableAgent();
        ListFragment queues = tab(cc, TabAdapter.QUEUES);
        scope(queues, 3, "Sales, Support, Switchboard");
        scope(queues, 0, "Sales, Support");

        rows(queues, "Support", R.id.phoneActionCall);
        dialog(R.string.call).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's call record for agent 1003 shows which queue the call went to; q1 is the
        // queue behind the Support row.
        waitFor(() -> gk.query("//call[@agent='1003']/@queue").equals("q1"));
        assertEquals("q1", gk.query("//call[@agent='1003']/@queue"));

        // The transfer action is only awaited after the line goes off-hook and the state refresh
        // that this starts has run.
        line(TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor(() -> ContactCenter.canTransfer(cc));
        rows(queues, "Sales", R.id.phoneActionTransfer);
        dialog(R.string.transfer_call).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two unanswered calls now sit in q2: the one already waiting there and the transferred
        // one, which no longer has an agent.
        waitFor(() -> gk.query("count(//call[@queue='q2' and @agent=''])").equals("2"));
        assertEquals("0", gk.query("count(//call[@agent='1003'])"));
        gk.stop();
    }

    @Test
    public void leavingAQueueWithCallsAndNoOtherAgentIsConfirmedAndTheDetails() throws Exception {
        GateKeeper gk = gateKeeper();
        // Moving agent 1002 to q3 leaves the signed-in agent as the last agent of Sales, which is
        // what makes leaving it need a confirmation.
        agent(gk, "1002").setAttribute("queues", "q3");
        ContactCenter cc = availableAgent();
        ListFragment queues = tab(cc, TabAdapter.QUEUES);
        scope(queues, 2, "Sales, Support");

        // She is the last agent of Sales, where a caller waits: asked first; cancelled, then left.
        ListView list = queues.getListView();
        // Row 0 is tapped twice, first answered with Cancel and then with OK, so only the second
        // tap removes the queue and q1 alone remains.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            dialog(R.string.contact_center_last_agent_in_queue_title).getButton(button).performClick();
            idle();
        }
        waitFor(() -> carla(gk, "queues").equals("q1"));
        assertEquals("q1", carla(gk, "queues"));

        // My queues: a tap opens the queue's details.
        scope(queues, 0, "Sales, Support");
        // Row 1 is Support, whose seeded figures give 42 calls today and 2 idle agents.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        // The details view appears only after the tap, so the wait checks both that it exists and
        // that its total has been filled in.
        waitFor(() -> cc.findViewById(R.id.totalToday) != null && ((TextView) cc.findViewById(R.id.totalToday)).length() > 0);
        assertEquals("42", ((TextView) cc.findViewById(R.id.totalToday)).getText().toString());
        assertEquals("2", ((TextView) cc.findViewById(R.id.idleAgents)).getText().toString());
        // Sales has no seeded totals: counted from its calls, the one waiting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> ((TextView) cc.findViewById(R.id.totalToday)).getText().toString().equals("1"));
        assertEquals("1 1", ((TextView) cc.findViewById(R.id.totalToday)).getText() + " " + ((TextView) cc.findViewById(R.id.totalThisMonth)).getText());
        // Averages and goals depend on the clock, so only their format is checked: hh:mm:ss and a
        // whole percentage.
        assertTrue(((TextView) cc.findViewById(R.id.avgWaitToday)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(((TextView) cc.findViewById(R.id.serviceGoalMetThisMonth)).getText().toString().matches("\\d+%"));
        gk.stop();
    }
}
