package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class DialerTest extends App {

    /** The handset's contacts: one data table, its phones and e-mails by the last path segment. */
    public static class ContactsProvider extends DeviceProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, photo_id TEXT,"
                    + " lookup TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(uri.getLastPathSegment()));
            if (args != null)
                all.addAll(java.util.Arrays.asList(args));
            return db.query("data", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                    all.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("mimetype", uri.getLastPathSegment());
            return Uri.withAppendedPath(uri, Long.toString(db.insert("data", null, values)));
        }
    }

    /** A device contact with one phone number of this type. */
    public static void contact(int id, String name, String number, int type) {
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("display_name", name);
        phone.put("lookup", "lookup" + id);
        phone.put(CommonDataKinds.Phone.NUMBER, number);
        phone.put(CommonDataKinds.Phone.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CommonDataKinds.Phone.CONTENT_URI, phone);
    }

    /** Opens the Phone screen from the drawer and answers the dialer's contacts permission request. */
    public static Phone phone(Activity from) {
        Phone phone = section(from, Navigator.PHONE, Phone.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(phone).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        phone.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        return phone;
    }

    public static void keys(View dialer, int... keys) {
        for (int key : keys)
            dialer.findViewById(key).performClick();
    }

    /** Each row: the name, then the matched number when the name did not match. */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView status = row.findViewById(R.id.statusText);
            s.append(((TextView) row.findViewById(R.id.name)).getText())
                    .append(status.getVisibility() == View.VISIBLE ? " " + status.getText() : "").append("\n");
        }
        return s.toString();
    }

    /** The number of the next call the app started, skipping other activities. */
    public static String called(Activity from) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity())
            if (Intent.ACTION_CALL.equals(next.getAction()))
                return next.getData().toString();
        throw new AssertionError("no call");
    }

    @Test
    public void t9FindsColleaguesAndContactsByNameAndNumberAndTheyAreCalledFromTheList() throws Exception {
        GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contact(1, "Bertil Ek", "+4540112233", CommonDataKinds.Phone.TYPE_MOBILE);
        contact(2, "Kiosk", "+4512378000", CommonDataKinds.Phone.TYPE_WORK);
        contact(3, "Ole Hansen", "+4599887766", CommonDataKinds.Phone.TYPE_HOME);

        Phone phone = phone(signedIn("anna", "anna123"));
        View dialer = CallLogTest.page(phone, Dialer.class);
        // Nothing typed and nothing called before: there is nothing to dial.
        assertFalse(dialer.findViewById(R.id.call).isEnabled());

        // 2378: "bert" in a colleague's and a contact's name, the digits in a contact's number.
        ListView list = dialer.findViewById(android.R.id.list);
        keys(dialer, R.id.num_2, R.id.num_3, R.id.num_7, R.id.num_8);
        // The search of 237 (Anna Berg among its three) may still be shown for a moment.
        waitFor(() -> rows(list).equals("Bert Olsen\nBertil Ek\nKiosk +4512378000\n"));
        assertEquals("Bert Olsen\nBertil Ek\nKiosk +4512378000\n", rows(list));
        list.getAdapter().getView(2, null, list).findViewById(R.id.phoneActionCall).performClick();
        assertEquals("tel:+4512378000", called(phone));

        // Dial on an emptied entry only offers the last number called; a number typed on the pad
        // (a long 0 is +) is dialled from the phone and the entry cleared.
        TextView number = dialer.findViewById(R.id.number);
        dialer.findViewById(R.id.erase).performLongClick();
        dialer.findViewById(R.id.call).performClick();
        assertEquals("+4512378000", number.getText().toString());
        for (Intent next = shadowOf(phone).getNextStartedActivity(); next != null; next = shadowOf(phone).getNextStartedActivity())
            assertFalse(Intent.ACTION_CALL.equals(next.getAction()));
        dialer.findViewById(R.id.erase).performLongClick();
        dialer.findViewById(R.id.num_0).performLongClick();
        keys(dialer, R.id.num_4, R.id.num_5, R.id.num_3, R.id.num_3, R.id.num_4, R.id.num_4, R.id.num_5, R.id.num_5, R.id.num_6, R.id.num_6);
        dialer.findViewById(R.id.call).performClick();
        assertEquals("tel:+4533445566", called(phone));
        assertEquals("", number.getText().toString());
        gk.stop();
    }
}
