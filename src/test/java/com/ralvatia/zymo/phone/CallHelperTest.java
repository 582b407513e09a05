/*
 * Places calls from the dialer, from another app's tel: intent and through the offline fallback,
 * and checks where each ends up: as a call on the server, read back with XPath queries, or as a
 * number dialled on the device. handset() plays the phone-state broadcast and network() sets Wi-Fi
 * and mobile connectivity together. The first test ends with an off-hook call that the dial button
 * transfers; the second shows that forced new-call mode dials from the device instead and leaves
 * the server's call alone.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest extends App {

    /** The phone's state broadcast, as the handset sends it. */
    public static void handset(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // idle() after the broadcast lets receivers run before the caller checks anything.
        idle();
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types get the same state, so with connected false the app sees no network whichever
        // type it asks for.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    @Test
    public void callsGoThroughThePhoneSystemOrTheDeviceAndACallIsTransferred() throws Exception {
        GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SelfPage start = signedIn("anna", "anna123");
        // Settings: place calls through the office phone system.
        app.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit().putBoolean("callfrombroadworks", true).commit();
        Phone phone = DialerTest.phone(start);
        View dialer = CallLogTest.page(phone, Dialer.class);

        // Bert's short number: the server places the call.
        DialerTest.keys(dialer, R.id.num_1, R.id.num_0, R.id.num_0, R.id.num_2);
        dialer.findViewById(R.id.call).performClick();
        // The dial must leave exactly one server call for user 1001.
        waitFor(() -> gk.query("count(/*/call[@user_id='1001'])").equals("1"));
        assertEquals("1002 outgoing", gk.query("concat(/*/call[@user_id='1001']/@phone_number, ' ', /*/call[@user_id='1001']/@direction)"));
        assertEquals(app.getString(R.string.wait_for_call), ShadowToast.getTextOfLatestToast());

        // Another app's tel: call now goes to the invoker that the navigation enabled, and on through the server.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+4533445566"));
        // The tel: intent resolves to PhoneCallInvoker, which the earlier navigation enabled.
        assertEquals(PhoneCallInvoker.class.getName(), app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        PhoneCallInvoker invoker = Robolectric.buildActivity(PhoneCallInvoker.class, call).setup().get();
        // The invoker finishes during setup and hands the number on, so a second server call for
        // user 1001 is awaited.
        assertTrue(invoker.isFinishing());
        waitFor(() -> gk.query("count(/*/call[@user_id='1001'])").equals("2"));
        // [2] picks the second call element for user 1001 in document order.
        assertEquals("+4533445566", gk.query("/*/call[@user_id='1001'][2]/@phone_number"));

        // Offline, the server cannot place it: the phone may call instead.
        network(false);
        DialerTest.keys(dialer, R.id.num_1, R.id.num_0, R.id.num_0, R.id.num_4);
        dialer.findViewById(R.id.call).performClick();
        waitFor(() -> dialog(R.string.offline) != null);
        dialog(R.string.offline).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("tel:1004", DialerTest.called(phone));
        // Connectivity is restored so the last part goes through the server again.
        network(true);

        // A caller gets through while both still ring: in that call the dial button transfers
        // it, not the call to Bert, to Carla, and the start screen follows.
        gk.seed("<call id='c9' user_id='1001' phone_number='+4533001122' direction='incoming' state='talking'/>");
        // The seeded talking call c9 and this off-hook broadcast together put the user in a call.
        handset(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4533001122");
        DialerTest.keys(dialer, R.id.num_1, R.id.num_0, R.id.num_0, R.id.num_3);
        dialer.findViewById(R.id.call).performClick();
        awaitStarted(phone, SelfPage.class);
        // c9 is now with user 1003 and alerting, while the first call in document order is still
        // user 1001's.
        assertEquals("1003 alerting, 1001", gk.query("concat(/*/call[@id='c9']/@user_id, ' ', /*/call[@id='c9']/@state, ', ', /*/call[1]/@user_id)"));
        gk.stop();
    }

    @Test
    public void inACallTheNewCallModeDialsFromTheDeviceInsteadOfTransferring() throws Exception {
        GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        // READ_CONTACTS is granted up front so the dialer does not stop to ask for it.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        app.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit().putBoolean("callfrombroadworks", true).commit();
        gk.seed("<call id='c1' user_id='1001' phone_number='1002' direction='incoming' state='talking'/>");
        signedIn("anna", "anna123");
        handset(TelephonyManager.EXTRA_STATE_OFFHOOK, "1002");
        // The Phone screen as the current call screen's and the call card's add call open it.
        Phone phone = Robolectric.buildActivity(Phone.class, new Intent(app, Phone.class)
                .putExtra(Phone.FORCE_MODE, Phone.FORCE_MODE_CALL)).setup().get();
        View dialer = CallLogTest.page(phone, Dialer.class);
        DialerTest.keys(dialer, R.id.num_1, R.id.num_0, R.id.num_0, R.id.num_3);
        dialer.findViewById(R.id.call).performClick();
        assertEquals("tel:1003", DialerTest.called(phone));
        // c1 still belongs to user 1001, so nothing was transferred.
        assertEquals("1001", gk.query("/*/call[@id='c1']/@user_id"));
        gk.stop();
    }
}
