/*
 * Checks that a ringing queue call shows its caller in a single banner overlay. ring broadcasts a
 * ringing phone state and reports which services the app started. info runs
 * CallListener.InfoService by hand and returns the intent it started for
 * PhoneOverlayServiceCallInfo. banners lists the on-screen PhoneOverlayViewCallInfo windows as
 * "name / queue". The test rings first while logged out and expects no info service. Logged in, it
 * rings for two calls in turn, feeds each new intent to the same banner service, and finally
 * destroys it.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.agentScreen;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.click;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import gatekeeper.GateKeeper;

/** The banner with the queue call's caller while the phone rings. */
@RunWith(RobolectricTestRunner.class)
public class CallerBannerTest extends App {

    /** The phone rings; returns the services that the app started on it. */
    static List<String> ring() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        List<String> started = new ArrayList<>();
        // Peeks first so an InfoService intent is left in the queue for info to take. Any other
        // service is removed and its class recorded. If InfoService is found, only its name is
        // returned, even when other services came before it.
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) {
            if (next.getComponent().getClassName().equals(CallListener.InfoService.class.getName()))
                return List.of(CallListener.InfoService.class.getName());
            started.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        }
        return started;
    }

    /** The caller banners on screen: name and queue of each. */
    static List<String> banners() throws ReflectiveOperationException {
        List<String> banners = new ArrayList<>();
        for (View root : windows())
            if (root instanceof PhoneOverlayViewCallInfo)
                banners.add(((TextView) root.findViewById(R.id.name)).getText() + " / "
                        + ((TextView) root.findViewById(R.id.queue)).getText());
        return banners;
    }

    /** The info service looks the call up and starts the banner. */
    static Intent info() {
        CallListener.InfoService info = Robolectric.buildIntentService(CallListener.InfoService.class,
                startedService(CallListener.InfoService.class)).create().get();
        // onHandleIntent is called directly, with null as its argument.
        info.onHandleIntent(null);
        return startedService(PhoneOverlayServiceCallInfo.class);
    }

    @Test
    public void aQueueCallRingingShowsItsCallerOnceOnly() throws Exception {
        GateKeeper gk = gateKeeper();
        // Overlay permission is granted so the banner service can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        ContactCenter cc = agentScreen("offline");
        // Not logged in to the contact center: no banner.
        assertTrue(!ring().contains(CallListener.InfoService.class.getName()));

        click(cc, R.id.available);
        waitForState(cc, UserState.Idle);
        gk.ccCall("carla", "+4533001122", "q1");
        ring();
        ServiceController<PhoneOverlayServiceCallInfo> banner = Robolectric.buildService(PhoneOverlayServiceCallInfo.class, info()).create();
        banner.startCommand(0, 1);
        idle();
        // For this call the name field is expected to show the caller's number.
        assertEquals(List.of("+4533001122 / Support"), banners());

        // The next caller replaces the banner.
        gk.ccHangUp("carla");
        gk.ccCall("carla", "+4533009988", "q2");
        ring();
        // The same service instance gets the second intent with start id 2, so the check below
        // expects one banner, with the new caller.
        banner.withIntent(info()).startCommand(0, 2);
        idle();
        assertEquals(List.of("+4533009988 / Sales"), banners());
        banner.destroy();
        // Destroying the service leaves no banner windows.
        assertEquals(List.of(), banners());
        gk.stop();
    }
}
