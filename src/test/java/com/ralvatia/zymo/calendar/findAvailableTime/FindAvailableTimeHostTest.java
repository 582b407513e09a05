/*
 * Runs the find-available-time screen end to end against the gatekeeper test server: the test
 * signs in, builds the list of people to meet, sets a period, reads the free time ranges and
 * creates a meeting from the first one. The helpers turn list rows into one string (texts) and
 * fake touches and swipes with hand-made MotionEvents. The server is started before the try block
 * and stopped in finally, so it also shuts down when an assertion fails. The steps must run in
 * order, because each screen step only exists after the previous button press and an idle of the
 * looper.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.DatePickerDialog;
import com.ralvatia.zymo.calendar.UserSelectorHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FindAvailableTimeHostTest extends App {

    /**
     * Builds a fresh view for every adapter position with a null convertView, so rows scrolled out
     * of sight are read too, and appends each row's text followed by ';'. An empty adapter gives
     * "". For example, two participant rows give "A;B;", with a trailing separator that the
     * assertions include.
     */
    static String texts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The first id present in the row is used: a name field, else a section header, else
            // the platform's text1. This lets one helper read participant rows, day headers and
            // plain slot rows.
            TextView text = row.findViewById(row.findViewById(R.id.name) != null ? R.id.name
                    : row.findViewById(R.id.section) != null ? R.id.section : android.R.id.text1);
            texts.append(text.getText()).append(';');
        }
        return texts.toString();
    }

    /**
     * Sends a single event to the view at x, halfway down its height, with down time and event
     * time both now and no meta state; x is in the view's own coordinates.
     */
    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
    }

    /** A finger drawn from the left across a row of the list, to its right edge. */
    static void swipe(ListView list, int position) {
        // getChildAt counts only the rows that are laid out, so the adapter position is shifted by
        // the first visible position; a row off screen gives null here.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Down 10 px from the left, a short move to 60, a move to 10 px short of the right edge,
        // then up there; each event shares one timestamp and the row's vertical middle in list
        // coordinates.
        for (float[] move : new float[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, list.getWidth() - 10}, {MotionEvent.ACTION_UP, list.getWidth() - 10}})
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) move[0], move[1], y, 0));
    }

    @Test
    public void freeTimeOfThePickedColleaguesBecomesAMeeting() throws Exception {
        // Kept outside the try so that finally can stop it.
        gatekeeper.GateKeeper gk = App.gateKeeper();
        try {
            FindAvailableTimeHost host = App.section(App.downloadAndStart(App.signIn("anna", "anna123")),
                    Navigator.AVAILABLE_TIME, FindAvailableTimeHost.class);
            ListView chosen = host.findViewById(android.R.id.list);
            // Before any picking, the list holds only the signed-in user.
            assertEquals("Anna Berg;", texts(chosen));

            // Carla by type-ahead, Dan through Browse; Dan then swiped away again.
            AutoCompleteTextView search = host.findViewById(R.id.search);
            search.setText("Car");
            // Waits until filtering of "Car" leaves exactly one suggestion, then picks position 0;
            // the null parent and view mean only the position is passed.
            App.waitFor(() -> search.getAdapter().getCount() == 1);
            search.getOnItemClickListener().onItemClick(null, null, 0, 0);
            host.findViewById(R.id.browse).performClick();
            // The started intent is kept so the selector's answer can be delivered back with the
            // same request.
            Intent browse = shadowOf(host).getNextStartedActivityForResult().intent;
            UserSelectorHost selector = App.open(host, UserSelectorHost.class);
            ListView everyone = selector.findViewById(R.id.allList);
            // The selector lists five people; position 4 is the last of them.
            App.waitFor(() -> everyone.getAdapter().getCount() == 5);
            everyone.performItemClick(null, 4, 0);
            // Hands the selector's result code and intent to the host as the answer to the browse
            // request.
            shadowOf(host).receiveResult(browse, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
            App.idle();
            assertEquals("Anna Berg;Carla Jensen;Dan Holm;", texts(chosen));
            assertEquals("3 colleagues selected", ((TextView) host.findViewById(R.id.selected_count)).getText().toString());
            // Swipes the third row (position 2); the wait below confirms the count drops from 3 to
            // 2.
            swipe(chosen, 2);
            App.waitFor(() -> chosen.getAdapter().getCount() == 2);
            assertEquals("Anna Berg;Carla Jensen;", texts(chosen));

            // The period: today to tomorrow, weekends included, 08:00-18:00, one hour.
            host.findViewById(R.id.next).performClick();
            App.idle();
            host.findViewById(R.id.weekends).performClick();
            // The "to" field reacts to a down and up touch rather than to a click; that opens the
            // app's date picker dialog.
            touch(host.findViewById(R.id.to), MotionEvent.ACTION_DOWN, 5);
            touch(host.findViewById(R.id.to), MotionEvent.ACTION_UP, 5);
            App.idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Tomorrow is taken from the current clock, so the period is always today and
            // tomorrow.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            ((DatePicker) picker.findViewById(R.id.picker)).updateDate(tomorrow.get(Calendar.YEAR),
                    tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            picker.findViewById(R.id.set).performClick();
            host.findViewById(R.id.search).performClick();
            // The search is finished once a meeting_time view exists.
            App.waitFor(() -> host.findViewById(R.id.meeting_time) != null);

            // Anna's meeting today and the team lunch tomorrow are left out.
            String[] days = texts(host.findViewById(android.R.id.list)).split(";");
            // split drops the trailing empty string, so "a;b;c;d;e;f;" gives 6 entries; only
            // entries 1, 2, 4 and 5 are compared below.
            assertEquals(6, days.length);
            // Each day's 08:00–18:00 window is cut by one busy hour: 15:00–16:00 on the first day
            // and 12:00–13:00 on the second, which gives two ranges per day.
            assertEquals("8:00 AM - 3:00 PM,4:00 PM - 6:00 PM,8:00 AM - 12:00 PM,1:00 PM - 6:00 PM",
                    String.join(",", days[1], days[2], days[4], days[5]));

            // The first hour becomes a meeting; without a subject it is called Meeting.
            host.findViewById(R.id.create).performClick();
            App.idle();
            assertEquals("Meeting", ((TextView) host.findViewById(R.id.summarySubject)).getText().toString());
            // Turned: the screen is made again from its saved state and keeps the chosen hour.
            String start = ((TextView) host.findViewById(R.id.summaryStartTime)).getText().toString();
            // Saves the activity's state into a bundle and builds a new instance from the same
            // intent and that bundle, as the system does after a rotation.
            Bundle state = new Bundle();
            new Instrumentation().callActivityOnSaveInstanceState(host, state);
            FindAvailableTimeHost turned = Robolectric.buildActivity(FindAvailableTimeHost.class, host.getIntent()).setup(state).get();
            App.idle();
            assertEquals(start, ((TextView) turned.findViewById(R.id.summaryStartTime)).getText().toString());
            turned.findViewById(R.id.create).performClick();
            // The toast appears only after the server call returns, so the test polls for it.
            App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Meeting created.", ShadowToast.getTextOfLatestToast());
            // Two user ids must now have a Meeting entry on the server, and 1004 must not.
            assertTrue(gk.subjects("1003").contains("Meeting"));
            assertTrue(gk.subjects("1001").contains("Meeting"));
            assertEquals(false, gk.subjects("1004").contains("Meeting"));
        } finally {
            // Stops the test server whatever the outcome.
            gk.stop();
        }
    }
}
