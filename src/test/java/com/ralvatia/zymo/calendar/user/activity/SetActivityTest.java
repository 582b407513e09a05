/*
 * Robolectric test that sets the signed-in user's activity and removes it again. The server is
 * seeded with an extra user and two activity templates before sign-in. The templates are chosen
 * through PickActivity, saved from SetActivity, and removed from ActivityDetails, which is reached
 * through the user's own card. pick builds the picker from the intent its caller started and
 * clicks the named row. It then hands the picker's result back with receiveResult, which
 * Robolectric does not deliver by itself. Each step is checked first in the views and then in the
 * server with XPath queries.
 */
package com.ralvatia.zymo.calendar.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;
import com.ralvatia.zymo.calendar.user.UserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest extends App {

    /** Erik, whom the tests add to the stand-in: manager Anna, alternative contact Bert. */
    public static final String ERIK = "<user login='erik' password='erik123' user_id='1005' name='Erik Lund'"
            + " forename='Erik' surname='Lund' title='Sales assistant' department='Sales' mobile='+4520001005'"
            + " office_broadworks='+4570001005' short_number='1005' manager_id='1001' alternative_id='1002' has_image='0'/>";

    /** Picks the template shown under this name in the PickActivity that `from` started. */
    static void pick(Activity from, String name) {
        Intent intent = started(from, PickActivity.class);
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, intent).setup().get();
        RecyclerView list = pick.findViewById(android.R.id.list);
        // Measured and laid out in a 1000 by 2000 box so the rows exist as children. Only rows
        // laid out within that height are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Every child whose name matches is clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.activity_name)).getText().toString()))
                list.getChildAt(i).performClick();
        // Delivers the picker's result code and intent to the caller as if the picker had returned
        // to it.
        shadowOf(from).receiveResult(intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** The row of the user card whose description is this text. */
    static View cardRow(RecyclerView cards, String description) {
        cards.measure(0, 0);
        // Laid out 5000 high so the card's rows become children. A null result means the row is
        // not there yet, which lets waitFor poll on it.
        cards.layout(0, 0, 1000, 5000);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView text = cards.getChildAt(i).findViewById(R.id.statusDescription);
            if (text != null && description.equals(text.getText().toString()))
                return cards.getChildAt(i);
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void activityIsPickedSetShownAndRemoved() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        gk.seed(ERIK);
        // Seeded before signIn and downloadAndStart, so the user and templates exist on the server
        // when the session starts.
        gk.seed("activity_templates", "<template template_id='3' description='Holiday' icon='vacation' status='away'"
                + " forward_type='activity_users_alternative_contact_mobileno' duration_minutes='0' display_name='On holiday'/>"
                + "<template template_id='4' description='Business trip' icon='business' status='busy'"
                + " forward_type='activity_users_manager_homeno' duration_minutes='240' display_name='Travelling'/>");
        SelfPage self = downloadAndStart(signIn("erik", "erik123"));

        // Travelling forwards to the manager's home number, which Anna has not got; the user
        // then changes to a holiday, forwarded to the alternative contact's mobile.
        self.findViewById(R.id.activity).performClick();
        pick(self, "Travelling");
        SetActivity set = open(self, SetActivity.class);
        assertEquals("Your activity", text(set, R.id.activity_title));
        assertTrue(text(set, R.id.summaryForwarding).endsWith("(Number not defined)"));
        set.findViewById(R.id.activity_group).performClick();
        pick(set, "On holiday");
        assertEquals("On holiday", text(set, R.id.activity_name));
        assertTrue(text(set, R.id.summaryForwarding).endsWith("(Bert Olsen, +4520001002)"));
        // The holiday template has duration_minutes 0, shown as "Does not expire" and stored as
        // minutes 0.
        assertEquals("Does not expire", text(set, R.id.duration));
        set.onOptionsItemSelected(new RoboMenuItem(10));
        // The save from menu item 10 happens asynchronously, so the test waits for the activity to
        // finish before querying the server.
        waitFor(set::isFinishing);
        assertTrue(set.isFinishing());
        // Template 3 is the holiday one, forwarded to the alternative contact's mobile.
        assertEquals("3", gk.query("//activity[@user_id='1005']/@template_id"));
        assertEquals("+4520001002", gk.query("//activity[@user_id='1005']/@forward"));
        assertEquals("0", gk.query("//activity[@user_id='1005']/@minutes"));

        // The own card shows it; its details offer the removal.
        self.findViewById(R.id.name).performClick();
        UserView user = open(self, UserView.class);
        // Moves the main looper on one second to release the card's delayed first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView cards = user.findViewById(android.R.id.list);
        waitFor(() -> cardRow(cards, "Activity") != null);
        cardRow(cards, "Activity").performClick();
        ActivityDetails details = open(user, ActivityDetails.class);
        assertEquals("Erik Lund", text(details, R.id.name));
        assertEquals("On holiday", text(details, R.id.activity_name));
        assertEquals("Away", text(details, R.id.status));
        details.findViewById(R.id.remove).performClick();
        waitFor(details::isFinishing);
        assertTrue(details.isFinishing());
        // Removing deletes the user's activity element, leaving a count of 0.
        assertEquals("0", gk.query("count(//activity[@user_id='1005'])"));
        gk.stop();
    }
}
