/*
 * Sends phone-state broadcasts as the handset would and checks the caller-id notification that
 * follows a ringing call. phone() drains the services the broadcast started and runs any caller-id
 * service through create and start, returning its controller, or null when none was started.
 * callerId() reads the notification by id, so null means nothing is shown. The test goes through
 * ringing, off-hook and idle for a known caller, then a caller known only by company, then an
 * unknown number.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralvatia.zymo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest extends App {

    /** The phone's state broadcast; for a ringing call, runs the caller id service it starts. */
    static ServiceController<IDService> phone(String state, String number) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
        // Each getNextStartedService() removes the intent it returns, so the loop also consumes
        // services left from earlier broadcasts and stops at the first caller-id service.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
            if (IDService.class.getName().equals(started.getComponent().getClassName()))
                return Robolectric.buildService(IDService.class, started).create().startCommand(0, 1);
        return null;
    }

    static Notification callerId() {
        // Null while no notification with id 15 is posted, which the waits below read as not shown
        // yet and the asserts as cleared.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(15);
    }

    @Test
    public void aRingingCallShowsTheCallersIdUntilThePhoneIsIdle() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        downloadAndStart(signIn("anna", "anna123"));
        Application app = RuntimeEnvironment.getApplication();

        phone(TelephonyManager.EXTRA_STATE_RINGING, "+4533001122");
        waitFor(() -> callerId() != null);
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, PhoneCallReceiver.getCallState(app));
        assertEquals("Erik Dahl is calling", callerId().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Erik Dahl\n+4533001122\nNordic Parts\nBuyer", callerId().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4533001122");
        assertTrue(PhoneCallReceiver.isInCall(app));
        // The idle state carries no number, so null goes in as the extra.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(PhoneCallReceiver.isInCall(app));
        assertNull(callerId());

        // A caller known only by company is shown by it; a number nobody knows shows nothing.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+4533009988");
        waitFor(() -> callerId() != null);
        assertEquals("Fjord Logistics is calling", callerId().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // This ringing call must start the caller-id service, since the wait below dereferences
        // the returned controller.
        ServiceController<IDService> unknown = phone(TelephonyManager.EXTRA_STATE_RINGING, "+4599999999");
        // The service stopping itself marks the unknown number as handled; no notification is
        // expected after it.
        waitFor(() -> shadowOf(unknown.get()).isStoppedBySelf());
        assertTrue(shadowOf(unknown.get()).isStoppedBySelf());
        assertNull(callerId());
        gk.stop();
    }
}
