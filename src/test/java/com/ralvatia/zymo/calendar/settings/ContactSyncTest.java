/*
 * Tests that choosing contact groups in settings asks for the contacts write permission, registers
 * a contacts sync under the app's account and, when the sync runs, writes one raw contact per
 * group member. Contacts replaces the device contacts provider and records every batch; sync plays
 * the system's sync manager and is also used by other tests; value reads what an operation writes.
 * The test sets up the provider first, then the settings screen, then runs the sync and inspects
 * the recorded operations.
 */
package com.ralvatia.zymo.calendar.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest extends App {

    /** The device's contacts as the sync uses them: no raw contacts yet; keeps the batches applied. */
    public static class Contacts extends DeviceProvider {
        /**
         * Operations from every batch are appended in order on the one registered instance.
         */
        final List<ContentProviderOperation> applied = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
            applied.addAll(operations);
            // Returns an empty array whatever the batch size.
            return new ContentProviderResult[0];
        }
    }

    /** As Android's sync manager: binds the sync service and runs one sync to its end. */
    public static void sync(Class<? extends Service> service, String authority, Account account) throws Exception {
        // Creates the service, binds it with the sync adapter action and wraps the binder in the
        // AIDL interface.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(service).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        // Counted down in onFinished; the wait below polls it until the sync has finished.
        CountDownLatch done = new CountDownLatch(1);
        // The adapter takes calls from the system only.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, authority, account, new Bundle());
        org.robolectric.shadows.ShadowBinder.reset();
        waitFor(() -> done.getCount() == 0);
    }

    /** A value an operation writes. */
    static Object value(ContentProviderOperation operation, String key) throws ReflectiveOperationException {
        // Reads the private mValues field by reflection; Map.get gives null for a key the
        // operation does not write.
        Field values = ContentProviderOperation.class.getDeclaredField("mValues");
        values.setAccessible(true);
        return ((Map<?, ?>) values.get(operation)).get(key);
    }

    @Test
    public void chosenGroupsAreSyncedAsContacts() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the stub under the contacts authority, so the sync's calls to the contacts
        // provider reach it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactSync sync = EditTemplateListTest.fromSettings(downloadAndStart(signIn("anna", "anna123")),
                "Sync contacts", ContactSync.class);

        // Signing in made the app's account (the calendar syncs under it); the user picks two of
        // the three groups.
        assertTrue(((RadioButton) sync.findViewById(R.id.radio_visible_sync)).isChecked());
        ListView groups = sync.findViewById(android.R.id.list);
        assertEquals(3, groups.getAdapter().getCount());
        // Row 0 is Everyone; rows 1 and 2, the other two groups, are clicked on freshly built row
        // views.
        assertEquals("Everyone", String.valueOf(((android.widget.TextView) groups.getAdapter().getView(0, null, groups)).getText()));
        groups.getAdapter().getView(1, null, groups).performClick();
        groups.getAdapter().getView(2, null, groups).performClick();
        sync.findViewById(R.id.ok).performClick();
        // Android asks for the permission to write contacts, and the user allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(sync).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_CONTACTS}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        sync.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(sync::isFinishing);
        Account account = new Account("anna", "com.ralvatia.zymo");
        assertArrayEquals(new Account[] {account}, AccountManager.get(app).getAccountsByType("com.ralvatia.zymo"));
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        // A positive request count shows that a sync was asked for.
        assertTrue(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests > 0);

        // Android runs the requested sync: a raw contact for each member of Sales and Support,
        // with a picture for those who have one (Dan has none).
        sync(SyncAdapterService.class, ContactsContract.AUTHORITY, account);
        List<Object> synced = new ArrayList<>();
        int pictures = 0;
        // An operation on the raw contacts URI counts as a contact, and its SYNC1 value is
        // collected; an operation whose mimetype is Photo counts as a picture. The two checks are
        // independent.
        for (ContentProviderOperation operation : contacts.applied) {
            if (operation.getUri().equals(ContactsContract.RawContacts.CONTENT_URI)) {
                assertEquals("anna", value(operation, ContactsContract.RawContacts.ACCOUNT_NAME));
                synced.add(value(operation, ContactsContract.RawContacts.SYNC1));
            }
            if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(value(operation, ContactsContract.Data.MIMETYPE)))
                pictures++;
        }
        // Four user ids, in the order the sync wrote them; three of the four have a picture.
        assertEquals("[1001, 1002, 1003, 1004]", synced.toString());
        assertEquals(3, pictures);
        gk.stop();
    }
}
