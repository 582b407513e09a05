/*
 * Robolectric test of choosing a forward's target number from a forward dialog on the PhoneForward
 * screen, either from colleagues through DataPicker or from the device phone book. pick taps the
 * dialog's pick button and then the chosen item in the latest alert dialog. shown maps an
 * on-screen row to its adapter position. On the colleague path, DataPicker's result is handed back
 * to the forward screen with receiveResult. On the phone book path, the test checks the
 * READ_CONTACTS request and then the ACTION_PICK intent.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.phone.settings.PhoneForward;
import com.ralvatia.zymo.phone.settings.PhoneForwardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class DataPickerTest extends App {

    /** The position of the row on screen whose R.id.name reads name. */
    static int shown(ListView list, String name) {
        // Only children that are laid out are scanned, so the name must be on screen; the child
        // index is offset by the first visible position, e.g. child 2 with first visible 5 gives
        // 7.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()))
                return list.getFirstVisiblePosition() + i;
        throw new AssertionError("not shown: " + name);
    }

    /** Clicks "pick" in a forward dialog and chooses a source: 0 colleague, 1 phone book. */
    static void pick(Dialog forward, int source) {
        forward.findViewById(R.id.pick).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        idle();
    }

    @Test
    public void numberPickedForAForward() throws Exception {
        GateKeeper gk = gateKeeper();
        PhoneForward forwards = PhoneForwardTest.fromSettings("phoneforward", PhoneForward.class);
        ListView rows = forwards.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        // Position 2 opens the dialog used as the busy forward, as the later check on type busy
        // bears out.
        rows.performItemClick(null, 2, 2);
        Dialog busy = ShadowDialog.getLatestDialog();

        // From a colleague: backing out changes nothing; Carla's office number is taken.
        pick(busy, 0);
        // A cancelled result with no data must leave the number field empty.
        shadowOf(forwards).receiveResult(started(forwards, DataPicker.class), Activity.RESULT_CANCELED, null);
        assertEquals("", ((EditText) busy.findViewById(R.id.phonenumber)).getText().toString());
        pick(busy, 0);
        Intent picker = started(forwards, DataPicker.class);
        // The picker is built from the very intent the forward screen started, so the extras it
        // carries reach DataPicker.
        DataPicker colleagues = Robolectric.buildActivity(DataPicker.class, picker).setup().get();
        ListView users = colleagues.findViewById(android.R.id.list);
        idle();
        int carla = shown(users, "Carla Jensen");
        // The adapter position is also used as the child index, which matches only while the first
        // visible position is 0.
        users.performItemClick(users.getChildAt(carla), carla, carla);
        // Mobile, then office.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // DataPicker's result code and data are delivered under the intent that started it, as on
        // a real return.
        shadowOf(forwards).receiveResult(picker, shadowOf(colleagues).getResultCode(), shadowOf(colleagues).getResultIntent());
        assertEquals("+4570001003", ((EditText) busy.findViewById(R.id.phonenumber)).getText().toString());
        busy.findViewById(R.id.set).performClick();
        // The set click is saved on the server out of step with the test, so the forward element
        // is polled for.
        waitFor(() -> PhoneForwardTest.element(gk, "forward", "type", "busy") != null);
        assertEquals("+4570001003", PhoneForwardTest.element(gk, "forward", "type", "busy").getAttribute("target"));

        // From the phone book: the contacts permission is asked first.
        rows.performItemClick(null, 1, 1);
        pick(ShadowDialog.getLatestDialog(), 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(forwards).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is recorded before the callback runs, so permission checks made from
        // onRequestPermissionsResult see it granted.
        forwards.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent phoneBook = null;
        // Drains every recorded start, keeping the last ACTION_PICK intent and skipping the
        // others.
        for (Intent next = shadowOf(forwards).getNextStartedActivity(); next != null; next = shadowOf(forwards).getNextStartedActivity())
            if (Intent.ACTION_PICK.equals(next.getAction()))
                phoneBook = next;
        // Picking by Phone.CONTENT_TYPE asks the contacts app for a phone number rather than a
        // whole contact.
        assertEquals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, phoneBook.getType());
        gk.stop();
    }
}
