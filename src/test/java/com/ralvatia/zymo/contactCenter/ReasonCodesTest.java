/*
 * Checks the reason-code prompt in two places: going on standby from the agent panel, and after a
 * queue call ends, when a separate screen asks for the call's codes. pick() lists the prompt's
 * codes, taps the wanted one and presses OK. The tests then read the chosen reason back from the
 * server's agent record.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.carla;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.click;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gatekeeper.GateKeeper;

/** The reason code prompt for standby and for a call. */
@RunWith(RobolectricTestRunner.class)
public class ReasonCodesTest extends App {

    /** The codes the prompt lists, then picks the one given and presses OK. */
    static String pick(Activity screen, ListFragment prompt, String code) {
        ListView list = prompt.getListView();
        StringBuilder codes = new StringBuilder();
        // Every row is read while the list is built, and the matching one is tapped in the same
        // pass; for "Lunch, Meeting" and Meeting, the separator follows row 0 only and row 1 is
        // tapped. A code that is not listed taps nothing.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            codes.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(i < list.getCount() - 1 ? ", " : "");
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(code))
                list.performItemClick(row, i, i);
        }
        Button ok = prompt.getView().findViewById(R.id.ok);
        // OK must already be enabled here, so a prompt that needs a choice fails at this point
        // when the code was not found.
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        return codes.toString();
    }

    @Test
    public void standbyAsksWhyAndACallsCodesAreAskedAfterIt() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = availableAgent();

        // Standby: a reason must be chosen before OK.
        click(cc, R.id.standby);
        // Read straight after click(), which ran the main looper once the button was tapped.
        ListFragment prompt = (ListFragment) cc.getSupportFragmentManager().findFragmentByTag("reasoncodes");
        assertFalse(prompt.getView().findViewById(R.id.ok).isEnabled());
        // Lunch first, then Meeting: a reason stays chosen, so OK stays enabled.
        prompt.getListView().performItemClick(null, 0, 0);
        assertEquals("Lunch, Meeting", pick(cc, prompt, "Meeting"));
        waitFor(() -> ContactCenter.getWorkState(cc) == UserWorkState.Standby);
        assertEquals("Standby Meeting", carla(gk, "work_state") + " " + carla(gk, "reason"));

        // After a support call the queue's codes are asked; Support forces a choice, so OK waits for one.
        gk.ccCall("carla", "+4533001122", "q1");
        waitForState(cc, UserState.Busy);
        gk.ccHangUp("carla");
        // Hanging up starts the codes screen as an activity; its intent is taken from the started
        // ones, and the screen is built and set up here.
        ReasonCodeQueryActivity query = org.robolectric.Robolectric.buildActivity(ReasonCodeQueryActivity.class,
                awaitStarted(cc, ReasonCodeQueryActivity.class)).setup().get();
        ListFragment codes = (ListFragment) query.getSupportFragmentManager().findFragmentByTag("reasoncodes");
        assertFalse(codes.getView().findViewById(R.id.ok).isEnabled());
        assertEquals("Question, Complaint", pick(query, codes, "Complaint"));
        // The server stores the codes chosen for the call on the agent's record.
        waitFor(() -> carla(gk, "call_codes").equals("Complaint"));
        assertEquals("Complaint", carla(gk, "call_codes"));
        gk.stop();
    }
}
