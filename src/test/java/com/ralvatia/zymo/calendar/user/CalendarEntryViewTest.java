/*
 * Seeds the server with a meeting for tomorrow, opens it from the own page's tomorrow list, and
 * checks its details, the participant rows, the full participant list and the opening of a
 * participant. clickEntry searches the calendar's view tree for the entry and is retried by
 * waitFor until the list has loaded.
 */
package com.ralvatia.zymo.calendar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarEntryViewTest extends App {

    /** Clicks the entry with this subject in a list under the view. */
    static boolean clickEntry(View v, String subject) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof CalendarEntry
                        && subject.equals(((CalendarEntry) list.getAdapter().getItem(i)).getSubject()))
                    return list.performItemClick(null, i, i);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickEntry(((ViewGroup) v).getChildAt(i), subject))
                    return true;
        }
        return false;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void meetingShowsItsDetailsAndParticipants() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // Tomorrow's kick-off of Anna with the four colleagues and two newcomers.
        gk.seed(com.ralvatia.zymo.calendar.user.activity.SetActivityTest.ERIK
                + "<user user_id='1006' name='Freja Dahl' title='Trainee' mobile='+4520001006' has_image='0'/>"
                + "<entry id='kickoff' users='1001 1002 1003 1004 1005 1006' day='1' start='10:00' end='11:30'"
                + " subject='Sales kick-off' location='Room 1' category='Meeting'/>");
        com.ralvatia.zymo.SelfPage self = downloadAndStart(signIn("anna", "anna123"));
        self.findViewById(R.id.appointmentsTomorrow).performClick();
        UserView calendar = open(self, UserView.class);
        // Runs work posted on the main looper up to one second ahead before the entry is looked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> clickEntry(calendar.findViewById(R.id.container), "Sales kick-off"));
        CalendarEntryView entry = open(calendar, CalendarEntryView.class);
        // The participant rows are filled later, so the test waits for the first row to become
        // visible.
        waitFor(() -> entry.findViewById(R.id.user1).getVisibility() == View.VISIBLE);

        assertEquals("Sales kick-off", text(entry, R.id.subject));
        assertEquals("Room 1", text(entry, R.id.locationText));
        assertEquals("Meeting", text(entry, R.id.categoryName));
        assertEquals("Anna Berg will be", text(entry, R.id.user_will_be));
        assertEquals("Busy", text(entry, R.id.availability));
        // The five participants besides the owner, and the way to all six.
        List<String> names = new ArrayList<>();
        // Reads the name of each of the five participant views; the owner is not among them.
        for (int id : new int[] {R.id.user1, R.id.user2, R.id.user3, R.id.user4, R.id.user5})
            names.add(((TextView) entry.findViewById(id).findViewById(R.id.name)).getText().toString());
        assertEquals("[Bert Olsen, Carla Jensen, Dan Holm, Erik Lund, Freja Dahl]", names.toString());
        entry.findViewById(R.id.expand).performClick();
        CalendarEntryParticipantsView participants = open(entry, CalendarEntryParticipantsView.class);
        assertEquals("Sales kick-off", participants.getSupportActionBar().getTitle().toString());
        ListView list = participants.findViewById(android.R.id.list);
        // The full list holds all six participants.
        assertEquals(6, list.getAdapter().getCount());

        // A participant's row opens that colleague.
        entry.findViewById(R.id.user2).performClick();
        // The second participant row starts a user view with uid 1003.
        assertEquals("1003", started(entry, UserView.class).getStringExtra("uid"));
        gk.stop();
    }
}
