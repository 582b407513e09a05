/*
 * Checks the contact center screen's caller card and the agent's statistics for the day. Starting
 * offline, it reads the answered-call count and average duration, and checks that the person icon
 * opens nothing. Once the agent is available, a support call from a customer fills the caller
 * information and queue. After hanging up, a sales call from colleague Bert makes the icon open
 * his PeopleView with uid 1002.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.agentScreen;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.click;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleView;
import com.ralvatia.zymo.contactCenter.data.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gatekeeper.GateKeeper;

/** The talking call's card and the agent's statistics of the day. */
@RunWith(RobolectricTestRunner.class)
public class ActiveCallInformationTest extends App {

    static String text(ContactCenter cc, int id) {
        return ((TextView) cc.findViewById(id)).getText().toString();
    }

    @Test
    public void theCallersCardAndTheDaysStatistics() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = agentScreen("offline");
        waitFor(() -> text(cc, R.id.answeredCallsToday).equals("14"));
        assertEquals("14", text(cc, R.id.answeredCallsToday));
        assertEquals("03:05", text(cc, R.id.averageCallDuration));
        // No call yet: the picture leads nowhere.
        while (shadowOf(cc).getNextStartedActivity() != null)
            continue;
        cc.findViewById(R.id.personIcon).performClick();
        assertNull(shadowOf(cc).peekNextStartedActivity());

        click(cc, R.id.available);
        waitForState(cc, UserState.Idle);
        gk.ccCall("carla", "+4533001122", "q1");
        waitFor(() -> text(cc, R.id.caller_information).startsWith("Erik Dahl"));
        // The caller information is one text with lines for name, number, company, title and city.
        assertEquals("Erik Dahl\n+4533001122\nNordic Parts\nBuyer\nAarhus", text(cc, R.id.caller_information));
        assertEquals("Support", text(cc, R.id.queue));

        // Bert, a colleague, calls through the sales queue: his picture opens his page.
        gk.ccHangUp("carla");
        // After the hang-up the screen must reach WrapUp before the second call is placed.
        waitForState(cc, UserState.WrapUp);
        gk.ccCall("carla", "+4570001002", "q2");
        waitFor(() -> text(cc, R.id.caller_information).startsWith("Bert Olsen"));
        assertEquals("Sales", text(cc, R.id.queue));
        cc.findViewById(R.id.personIcon).performClick();
        assertEquals("1002", started(cc, PeopleView.class).getStringExtra("uid"));
        gk.stop();
    }
}
