/*
 * Follows the handset's call state from idle through ringing and off-hook back to idle. After each
 * change it checks the line status the app published for user 1001. handset() changes the state,
 * and publish() then runs the queued publisher intents synchronously, because Robolectric only
 * records started services. A "pick" push is ignored while nothing rings. While a call rings, the
 * same push sends two headset-hook broadcasts.
 */
package com.ralvatia.zymo.phoneActions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.phone.settings.PhoneForwardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class PhoneStatePublisherTest extends App {

    /** Runs the line-state publications the app queued, as Android runs the IntentService. */
    static void publish() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService takes intents off the queue one at a time. Intents for other
        // services are consumed without being run, so each call starts from an empty queue.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
            if (started.getComponent().getClassName().equals(PhoneStatePublisher.class.getName()))
                Robolectric.buildIntentService(PhoneStatePublisher.class, started).create().handleIntent();
    }

    /** The handset's call state changes: TelephonyManager and the PHONE_STATE broadcast. */
    static void handset(int callState, String state, String number) {
        Application app = RuntimeEnvironment.getApplication();
        // Both the TelephonyManager state and the PHONE_STATE broadcast are set, so any code
        // reading either source sees the same call.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    /** The headset-hook presses the app sent to answer a call. */
    static int headsetPresses() {
        int n = 0;
        // Counts headset-hook media-button broadcasts over every broadcast sent so far, so the
        // count is cumulative across the test.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())
                    && ((KeyEvent) sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)
                n++;
        return n;
    }

    static String lineState(GateKeeper gk) {
        // Returns the status attribute of user 1001's phone element, e.g. "idle" or "alerting".
        return PhoneForwardTest.element(gk, "phone", "user_id", "1001").getAttribute("status");
    }

    @Test
    public void lineStateIsPublishedAndARingingCallPickedUp() throws Exception {
        GateKeeper gk = gateKeeper();
        // The permission is granted before sign-in, ahead of anything that reads the handset's
        // call state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        signedIn("anna", "anna123");
        // Runs whatever publication the sign-in queued, so the first status check sees "idle".
        publish();
        assertEquals("idle", lineState(gk));
        // A pick while nothing rings does nothing.
        SubscriptionsTest.push("pick", "");
        // With no broadcasts yet, 0 means the pick sent nothing.
        assertEquals(0, headsetPresses());

        handset(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+4533445566");
        publish();
        assertEquals("alerting", lineState(gk));
        SubscriptionsTest.push("pick", "");
        // Pressed and released.
        assertEquals(2, headsetPresses());
        handset(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "+4533445566");
        publish();
        assertEquals("busy", lineState(gk));
        // An idle phone has no caller, so the number is null in both the TelephonyManager and the
        // broadcast.
        handset(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        publish();
        assertEquals("idle", lineState(gk));
        gk.stop();
    }
}
