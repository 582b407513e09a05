/*
 * Drives the signed-in own page through Robolectric against the server that gateKeeper() starts,
 * and checks each change both on screen and in the server state read back through gk.query XPath
 * lookups. DeviceCalendar is registered under the "com.android.calendar" authority in the first
 * test only, so there the page can merge the single device event with the server's entries. The
 * second test registers no provider and still expects server entries. The appointments and text
 * helpers turn the page's views into plain strings for the assertions. In the long test the order
 * matters: the permission dialog comes before the calendar checks, and each change is awaited on
 * screen before the server state is queried.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.calendar.user.activity.PickActivity;
import com.ralvatia.zymo.calendar.user.activity.SetActivity;
import com.ralvatia.zymo.phone.DataPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelfPageTest extends App {

    /** The device calendar: one event from ten minutes ago for half an hour. */
    public static class DeviceCalendar extends DeviceProvider {
        /**
         * Answers every query with the same single row, whatever the uri, selection or order. The
         * start is 600000 ms before now and the end 1200000 ms after it, so the event is in
         * progress whenever the page asks.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes its columns from the caller's projection, and addRow throws if
            // that projection does not have exactly eight columns to match the row below.
            MatrixCursor cursor = new MatrixCursor(projection);
            long now = System.currentTimeMillis();
            cursor.addRow(new Object[] {1, 7, "Dentist", now - 600000, now + 1200000, 0, null, null});
            return cursor;
        }
    }

    /**
     * Collects the text of each direct child, which must be a TextView, and drops everything up to
     * the last tab on a line, so a row reading "10:00\tDentist" yields "Dentist".
     */
    static List<String> appointments(View list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++)
            texts.add(((TextView) ((ViewGroup) list).getChildAt(i)).getText().toString().replaceAll(".*\t", ""));
        return texts;
    }

    static String text(SelfPage page, int id) {
        // The id is searched only inside statusList, so an id outside that container gives null
        // and a NullPointerException here.
        return ((TextView) page.findViewById(R.id.statusList).findViewById(id)).getText().toString();
    }

    @Test
    public void togglesDndForwardsToAColleagueChangesTheActivityAndShowsBothCalendars() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // The provider is created before the page starts, so the page's calendar queries reach
        // DeviceCalendar.
        Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.calendar");
        // The user turned the calendar permission down once, so the page explains why it asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        SelfPage page = downloadAndStart(signIn("anna", "anna123"));
        // This first wait covers the downloaded status; the forward and activity checks that
        // follow rely on the same load having finished.
        waitFor(() -> text(page, R.id.dnd).equals("Do not disturb is on"));
        assertEquals("Forwarded to +4520001001", text(page, R.id.forward));
        assertTrue(text(page, R.id.activity).startsWith("In a meeting until "));

        // The calendar: server entries today and tomorrow, the device's after the permission.
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the rationale makes the page request READ_CALENDAR, which Robolectric only
        // records; the request is read back below and answered by hand.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        // The permission is granted before the result is delivered, so any permission check the
        // page makes in its callback also sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Today is checked with containsAll, so further entries are allowed. Tomorrow must hold
        // exactly these two titles in any order, because both sides are compared as sets.
        assertTrue(appointments(page.findViewById(R.id.appointmentsToday)).containsAll(List.of("Sales meeting", "Dentist")));
        assertEquals(java.util.Set.of("Budget review", "Team lunch"), new java.util.HashSet<>(appointments(page.findViewById(R.id.appointmentsTomorrow))));
        // Condensed: what has not ended yet, kept for the next visit.
        page.onOptionsItemSelected(new RoboMenuItem(30));
        assertEquals(View.VISIBLE, page.findViewById(R.id.upcomingCalendarContainer).getVisibility());
        assertTrue(appointments(page.findViewById(R.id.upcomingAppointmentsToday)).contains("Sales meeting"));
        // The getBoolean default is true, so this passes only if the page actually wrote false
        // under self_expand_calendar.
        assertEquals(false, page.getSharedPreferences("com.ralvatia.zymo_preferences", 0).getBoolean("self_expand_calendar", true));

        // DND off.
        page.findViewById(R.id.dnd).performClick();
        waitFor(() -> text(page, R.id.dnd).equals("Do not disturb is off"));
        // After the toggle, the server's do_not_disturb attribute for user 1001 reads "0".
        assertEquals("0", gk.query("/*/phone[@user_id='1001']/@do_not_disturb"));

        // Forward all: an empty number is refused, then a colleague's number.
        page.findViewById(R.id.forward).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText number = dialog.findViewById(R.id.phonenumber);
        number.setText("");
        // Setting with an empty field must produce the toast below; the forward dialog is then
        // opened again for the real attempt.
        dialog.findViewById(R.id.set).performClick();
        assertEquals("Please enter a number to forward to.", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.forward).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.pick).performClick();
        // The pick button offers a list, and its first entry starts the colleague picker for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        DataPicker picker = Robolectric.buildActivity(DataPicker.class, pick).setup().get();
        ListView colleagues = picker.findViewById(android.R.id.list);
        // Rows are built through the adapter rather than read from the ListView's children, so
        // Bert is found even if his row is not laid out; bert stays -1 if no row matches.
        int bert = -1;
        for (int i = 0; i < colleagues.getAdapter().getCount(); i++)
            if (((TextView) colleagues.getAdapter().getView(i, null, colleagues).findViewById(R.id.name)).getText().toString().equals("Bert Olsen"))
                bert = i;
        shadowOf(colleagues).performItemClick(bert);
        // Bert has a mobile and an office number: the office one.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Robolectric does not pass the picker's result back to the page by itself, so the result
        // code and intent are handed over here. The dialog opened second then shows the chosen
        // number in its field.
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+4570001002", ((EditText) dialog.findViewById(R.id.phonenumber)).getText().toString());
        dialog.findViewById(R.id.set).performClick();
        waitFor(() -> text(page, R.id.forward).equals("Forwarded to +4570001002"));
        // The target of the normal forward on the server must match the number shown.
        assertEquals("+4570001002", gk.query("/*/phone[@user_id='1001']/forward[@type='normal']/@target"));

        // The activity: removed, then picked from the templates and set.
        page.findViewById(R.id.activity_delete).performClick();
        waitFor(() -> text(page, R.id.activity).equals("Set activity"));
        // With the activity removed, the server's template_id reads as an empty string.
        assertEquals("", gk.query("/*/activity[@user_id='1001']/@template_id"));
        page.findViewById(R.id.activity).performClick();
        Intent pickActivity = shadowOf(page).getNextStartedActivityForResult().intent;
        PickActivity templates = Robolectric.buildActivity(PickActivity.class, pickActivity).setup().get();
        RecyclerView list = templates.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View lunch = null;
        // Only the RecyclerView's laid-out children are searched, so lunch stays null if the "At
        // lunch" row is not among them.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.activity_name)).getText().toString().equals("At lunch"))
                lunch = list.getChildAt(i);
        lunch.performClick();
        shadowOf(page).receiveResult(pickActivity, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
        // After the template result reaches the page, open fetches the SetActivity that the page
        // started, and menu item 10 saves it.
        SetActivity set = open(page, SetActivity.class);
        set.onOptionsItemSelected(new RoboMenuItem(10)); // Save
        waitFor(set::isFinishing);
        assertEquals("2", gk.query("/*/activity[@user_id='1001']/@template_id"));
        // Back on the page.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        waitFor(() -> text(page, R.id.activity).startsWith("At lunch"));
        gk.stop();
    }

    @Test
    public void showsTheServerCalendarOnADeviceWithoutACalendar() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        // The permission is granted, but no calendar provider answers on the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Unlike the first test, no DeviceCalendar is registered and the permission is granted up
        // front, so today's list must fill from the server alone.
        SelfPage page = downloadAndStart(signIn("anna", "anna123"));
        waitFor(() -> appointments(page.findViewById(R.id.appointmentsToday)).contains("Sales meeting"));
        gk.stop();
    }
}
