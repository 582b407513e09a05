/*
 * Robolectric tests that open a colleague's card, switch to its calendar tab and read the day page
 * shown, once against a signed-in server session and once in demo mode. calendarTab returns the
 * tab's fragment by tag. nextDay moves the day indicator forward with a synthetic touch. shownDay
 * reads only the child CalendarFragment whose id argument matches the indicator's position. Pages
 * load asynchronously, so assertions go through waitForDay or App.waitFor, which poll until the
 * expected lines appear.
 */
package com.ralvatia.zymo.calendar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calendar tab of the user card: day pages from the server, and from the cache when
 * the server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCalendarFragmentTest extends App {

    /** Opens the calendar tab of a card. */
    static UserCalendarFragment calendarTab(UserView card) {
        card.findViewById(R.id.calendar_tab).performClick();
        // Runs pending main-thread work so the transaction that shows the tab has completed before
        // the fragment is looked up by tag.
        App.idle();
        return (UserCalendarFragment) card.getSupportFragmentManager().findFragmentByTag("CALENDAR");
    }

    /** Taps the next-day arrow, the right third of the day indicator. */
    static void nextDay(UserCalendarFragment tab) {
        View indicator = tab.getView().findViewById(R.id.indicator);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at x = width - 1, y = 1 lands in the right third; for a 300-pixel-wide
        // indicator that is x = 299, past the 200 boundary.
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, indicator.getWidth() - 1, 1, 0));
        App.idle();
    }

    /** The lines of the page shown: entry subjects, or the message shown instead. */
    static List<String> shownDay(UserCalendarFragment tab) {
        int page = tab.mIndicator.getCurrentPosition();
        List<String> lines = new ArrayList<>();
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (f instanceof CalendarFragment && f.getArguments().getInt("id") == page && f.getView() != null) {
                CalendarFragment day = (CalendarFragment) f;
                ListAdapter adapter = day.getListAdapter();
                // The null check in the loop condition makes a page whose list has no adapter yet
                // give no lines rather than throw.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    View row = adapter.getView(i, null, day.getListView());
                    TextView text = row.findViewById(android.R.id.summary);
                    // Rows without a summary view fall back to text1, and rows with neither add
                    // nothing.
                    if (text == null)
                        text = row.findViewById(android.R.id.text1);
                    if (text != null)
                        lines.add(text.getText().toString());
                }
            }
        return lines;
    }

    static List<String> waitForDay(UserCalendarFragment tab, List<String> expected) {
        // Polls until the lines match, then reads them again so the caller's assertEquals shows
        // the actual lines.
        App.waitFor(() -> shownDay(tab).equals(expected));
        return shownDay(tab);
    }

    /** Days from today to the next day demo users have entries on (Monday to Friday). */
    static int toWeekday() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Saturday gives 2 and Sunday 1, the days to the next Monday; any weekday gives 0.
        return day == Calendar.SATURDAY ? 2 : day == Calendar.SUNDAY ? 1 : 0;
    }

    @Test
    public void showsDaysFromTheServerAndHidesAPrivateCalendar() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        UserView bert = UserViewTest.card(App.downloadAndStart(App.signIn("anna", "anna123")), "Bert Olsen");
        UserCalendarFragment tab = calendarTab(bert);
        List<String> today = Arrays.asList("Customer visit", "Sales meeting");
        assertEquals(today, waitForDay(tab, today));
        nextDay(tab);
        assertEquals(Arrays.asList("Budget review"), waitForDay(tab, Arrays.asList("Budget review")));

        // A calendar its owner keeps private.
        UserCalendarFragment dan = calendarTab(UserViewTest.card(bert, "Dan Holm"));
        List<String> hidden = Arrays.asList("This calendar is hidden.");
        assertEquals(hidden, waitForDay(dan, hidden));
        gk.stop();
    }

    @Test
    public void demoColleagueHasAppointments() throws Exception {
        UserCalendarFragment tab = calendarTab(UserViewTest.card(App.demo(), "Anna Berg"));
        for (int i = 0; i < toWeekday(); i++)
            nextDay(tab);
        // How many entries the demo day has is not fixed here, so the wait is only for something
        // other than the loading line.
        App.waitFor(() -> !shownDay(tab).isEmpty() && !shownDay(tab).contains("Loading..."));
        // Anna's demo appointments (demoEntries.znc, user 10001, first field of each entry).
        String demo = new String(Files.readAllBytes(Paths.get("src/main/assets/demoEntries.znc")));
        // The indexOf for the next "user:" starts one character past the first marker so it does
        // not find that marker again.
        String anna = demo.substring(demo.indexOf("user: 10001"), demo.indexOf("user:", demo.indexOf("user: 10001") + 1));
        assertFalse(shownDay(tab).isEmpty());
        for (String subject : shownDay(tab))
            assertTrue(subject, anna.contains("entry: " + subject + ":::"));
    }
}
