/*
 * Fills a device call log kept in an in-memory SQLite table and checks the Phone screen's call-log
 * page, the details screen of a log entry and the number lookup. CallLogProvider is registered
 * under the call_log authority and serves both the inserts made by call() and the queries the page
 * runs. page() picks the pager page for a fragment class and rows() renders each adapter row to
 * text. The call-log page asks for READ_CALL_LOG, and the test answers that request itself before
 * the list fills.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest extends App {

    /** The handset's call log: a table the queries run on as they come. */
    public static class CallLogProvider extends DeviceProvider {
        /**
         * Set in onCreate and used by every query and insert of this provider instance.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null creates an in-memory database, so each run starts with an empty log.
            db = SQLiteDatabase.create(null);
            // Column names match the CallLog.Calls constants that call() uses as keys, e.g.
            // Calls.NUMBER is "number".
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored; projection, selection, arguments and sort order go to the one
            // table unchanged, with no grouping.
            return db.query("calls", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI; SQLiteDatabase.insert returns -1 on failure,
            // which would then end the URI.
            return Uri.withAppendedPath(uri, Long.toString(db.insert("calls", null, values)));
        }
    }

    static void call(String number, int type, long minutesAgo, long seconds) {
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, number);
        call.put(Calls.TYPE, type);
        // Dates count back from now: minutesAgo 5 gives the current time minus 300000 ms.
        call.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000);
        call.put(Calls.DURATION, seconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, call);
    }

    static String rows(ListView list, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so every position gets its own view.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : ids)
                s.append(((TextView) row.findViewById(id)).getText()).append(id == ids[ids.length - 1] ? "\n" : " | ");
        }
        return s.toString();
    }

    /** The Phone screen's page showing this fragment class. */
    public static View page(Phone phone, Class<?> fragment) {
        ViewPager pager = phone.findViewById(R.id.pager);
        android.support.v4.app.FragmentPagerAdapter adapter = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.support.v4.app.Fragment page = adapter.getItem(i);
            // The first page whose fragment is an instance of the class is chosen.
            if (fragment.isInstance(page)) {
                pager.setCurrentItem(i);
                // idle() lets the pager show the selected page before its view is returned.
                idle();
                return page.getView();
            }
        }
        // Reached only when no page matches.
        throw new AssertionError("no page " + fragment.getSimpleName());
    }

    @Test
    public void callLogWithDetailsAndIdLookup() throws Exception {
        GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The provider is registered before any call is inserted, so call() writes into it.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        call("+4570001002", Calls.OUTGOING_TYPE, 5, 90);
        call("+4570001002", Calls.OUTGOING_TYPE, 30, 20);
        call("+4533445566", Calls.MISSED_TYPE, 60, 0);
        // The entries are two outgoing calls to one number 5 and 30 minutes ago, a missed call 60
        // minutes ago and an incoming call with number "-1" 90 minutes ago.
        call("-1", Calls.INCOMING_TYPE, 90, 45);

        // The dialer's permission is granted, so that only the call log asks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Phone phone = section(signedIn("anna", "anna123"), Navigator.PHONE, Phone.class);
        View log = page(phone, CallLog.class);
        // The call log asks for its permission first.
        ShadowActivity.PermissionsRequest asked = shadowOf(phone).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALL_LOG, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The test answers the request itself by calling onRequestPermissionsResult with a grant.
        phone.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ListView list = log.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Bert's two calls folded into one row, the missed caller by number, the hidden one.
        assertEquals("Bert Olsen | 2 \n+4533445566 | \nUnknown caller | \n", rows(list, R.id.number, R.id.callState));

        // Details of the missed caller, with the server's caller id.
        list.performItemClick(null, 1, 1);
        CallLogDetails details = open(phone, CallLogDetails.class);
        // The wait ends once the details text no longer shows the loading string.
        waitFor(() -> !((TextView) details.findViewById(R.id.details)).getText().toString().equals(details.getString(R.string.loading)));
        // The title shows the number in grouped form, the details the server's caller id, and the
        // list the one call from that number.
        assertEquals("+45 33 44 55 66", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("Jens Kofoed\n+4533445566\nKofoed ApS\nAarhus",
                ((TextView) details.findViewById(R.id.details)).getText().toString());
        assertEquals(1, ((ListView) details.findViewById(android.R.id.list)).getAdapter().getCount());

        // Lookup: nothing for an empty number; a colleague's number; a number the server does not know.
        EditText number = log.findViewById(R.id.lookupNumber);
        log.findViewById(R.id.lookupButton).performClick();
        // With an empty number the lookup button must start no IdPopup; every started activity is
        // drained and checked.
        for (Intent next = shadowOf(phone).getNextStartedActivity(); next != null; next = shadowOf(phone).getNextStartedActivity())
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(IdPopup.class.getName()));
        // Typed with spaces, yet the result below lists the number without them.
        number.setText("+45 70 00 10 03");
        log.findViewById(R.id.lookupButton).performClick();
        IdPopup carla = open(phone, IdPopup.class);
        TextView id = carla.findViewById(R.id.id);
        waitFor(() -> !id.getText().toString().equals(carla.getString(R.string.looking_up)));
        assertEquals("Carla Jensen\n+4570001003\nRalvatia\nSupport lead", id.getText().toString());
        number.setText("+4511223344");
        log.findViewById(R.id.lookupButton).performClick();
        IdPopup unknown = open(phone, IdPopup.class);
        waitFor(() -> !((TextView) unknown.findViewById(R.id.id)).getText().toString().equals(unknown.getString(R.string.looking_up)));
        // An unknown number ends with the id_unavailable text.
        assertEquals(unknown.getString(R.string.id_unavailable), ((TextView) unknown.findViewById(R.id.id)).getText().toString());
        gk.stop();
    }
}
