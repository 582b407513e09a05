/*
 * Two tests of the absence form: one signed in against the gatekeeper server, one in demo mode.
 * createAbsence opens the form from the user card's menu, tap sends a touch-up that opens the
 * pickers, and openEntry finds an entry on the day shown in the calendar tab and opens its
 * details. Each test creates an absence, waits until the tab shows it, opens it and deletes it.
 */
package com.ralvatia.zymo.calendar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Creating an absence from the user card and removing it from the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAbsenceTest extends App {

    /**
     * Sends only an ACTION_UP at (1, 1) and then idles, so any dialog it opens exists afterwards.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        App.idle();
    }

    /** Create absence in the card's menu; returns the form and the intent it was started with. */
    static CreateAbsence createAbsence(UserView card) {
        // Picks the card's create-absence menu item and opens the form that was started.
        shadowOf(card).clickMenuItem(UserView.CREATE_ABSENCE);
        return App.open(card, CreateAbsence.class);
    }

    /** Clicks the day's entry with this subject and opens it. */
    static CalendarEntryView openEntry(UserView card, UserCalendarFragment tab, String subject) {
        // Only the child CalendarFragment whose id argument equals the indicator's current
        // position, the day shown, is searched; the first entry with the subject is clicked and
        // its details opened. No match throws an AssertionError.
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (f instanceof CalendarFragment && f.getArguments().getInt("id") == tab.mIndicator.getCurrentPosition()) {
                ListView list = ((CalendarFragment) f).getListView();
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++)
                    if (adapter.getItem(i) instanceof CalendarEntry && ((CalendarEntry) adapter.getItem(i)).getSubject().equals(subject)) {
                        list.performItemClick(null, i, i);
                        return App.open(card, CalendarEntryView.class);
                    }
            }
        throw new AssertionError("no entry " + subject);
    }

    @Test
    public void createsAnAbsenceFromATemplateAndRemovesIt() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        UserView card = UserViewTest.loaded(UserViewTest.card(App.downloadAndStart(App.signIn("anna", "anna123")), "Anna Berg"));
        CreateAbsence form = createAbsence(card);
        assertEquals("Create absence for Anna Berg", form.getTitle().toString());

        // An end before the start becomes a one-minute absence, which it asks about: cancelled.
        tap(form.findViewById(R.id.end_time));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(0, 0);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        form.findViewById(R.id.set).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The absence lasts only one minute. Are you sure you want to create it?", shadowOf(sure).getMessage().toString());
        sure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();

        // The Lunch template (11:30 for 45 minutes), a category and a forward number.
        shadowOf(form).clickMenuItem(80);
        ListView templates = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < templates.getAdapter().getCount(); i++)
            if ("Lunch".equals(((AbsenceTemplate) templates.getAdapter().getItem(i)).getSubject()))
                templates.performItemClick(null, i, i);
        App.idle();
        assertEquals("Lunch", ((EditText) form.findViewById(R.id.subject)).getText().toString());
        Spinner category = form.findViewById(R.id.category);
        // Selects the category by its label, not by index.
        for (int i = 0; i < category.getCount(); i++)
            if (category.getItemAtPosition(i).toString().equals("Holiday"))
                category.setSelection(i);
        ((EditText) form.findViewById(R.id.forward)).setText("+4520001002");
        form.findViewById(R.id.set).performClick();
        App.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The XPath joins the subject, the is_absence flag, the category and the first category
        // child of user 1001's entry, with spaces between; "1" marks an absence.
        assertEquals("Lunch 1 Holiday absence_forward:+4520001002", UserViewTest.state(gk, "concat(//entry[@user_id='1001']/@subject,"
                + " ' ', //entry[@user_id='1001']/@is_absence, ' ', //entry[@user_id='1001']/@category, ' ', //entry[@user_id='1001']//category[1])"));

        // The stand-in's calendar shows it; removed from its details.
        UserCalendarFragment tab = UserCalendarFragmentTest.calendarTab(card);
        // Waits until the tab's shown day lists the new entry.
        App.waitFor(() -> UserCalendarFragmentTest.shownDay(tab).contains("Lunch"));
        assertTrue(UserCalendarFragmentTest.shownDay(tab).contains("Lunch"));
        CalendarEntryView entry = openEntry(card, tab, "Lunch");
        // Its details name the category as the sign-in's categories do.
        assertEquals("Holiday", ((android.widget.TextView) entry.findViewById(R.id.categoryName)).getText().toString());
        // Menu item 91 and the positive button of its dialog remove the entry; the count of 1001's
        // entries on the server then drops to 0.
        shadowOf(entry).clickMenuItem(91);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals("0", UserViewTest.state(gk, "count(//entry[@user_id='1001'])"));
        gk.stop();
    }

    @Test
    public void demoUserCreatesAndRemovesAnAbsence() {
        // Demo mode runs without the gatekeeper, so only the screens' results are checked.
        UserView card = UserViewTest.loaded(UserViewTest.card(App.demo(), "Jordan Lee"));
        CreateAbsence form = createAbsence(card);
        // Demo calendars are empty at weekends: then the next Monday.
        int days = UserCalendarFragmentTest.toWeekday();
        if (days > 0) {
            tap(form.findViewById(R.id.date));
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, days);
            android.app.Dialog picker = ShadowDialog.getLatestDialog();
            ((DatePicker) picker.findViewById(R.id.picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.findViewById(R.id.set).performClick();
            App.idle();
        }
        // Each pair is a view and an hour: the start is set to 9:00 and then the end to 10:00.
        for (int[] at : new int[][] {{R.id.start_time, 9}, {R.id.end_time, 10}}) {
            tap(form.findViewById(at[0]));
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(at[1], 0);
            time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
            App.idle();
        }
        ((EditText) form.findViewById(R.id.subject)).setText("Doctor");
        form.findViewById(R.id.set).performClick();
        App.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        UserCalendarFragment tab = UserCalendarFragmentTest.calendarTab(card);
        // Steps the tab forward the same number of days, so it shows the absence's day.
        for (int i = 0; i < days; i++)
            UserCalendarFragmentTest.nextDay(tab);
        App.waitFor(() -> UserCalendarFragmentTest.shownDay(tab).contains("Doctor"));
        // The shown day's text is the failure message.
        assertTrue(UserCalendarFragmentTest.shownDay(tab).toString(), UserCalendarFragmentTest.shownDay(tab).contains("Doctor"));
        CalendarEntryView entry = openEntry(card, tab, "Doctor");
        shadowOf(entry).clickMenuItem(91);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
    }
}
