/*
 * Robolectric tests of the overlay call card. A seeded server call and a faked handset call state
 * lead the app to request PhoneOverlayCardService, and the test then builds and drives that
 * service itself. The card is found among the window roots by its R.id.colorbar view. The first
 * test follows one call from ringing to off-hook to idle. The second seeds a held call and a
 * talking call and checks that a new outgoing call makes the card offer bridge instead of
 * transfer.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class PhoneOverlayCardServiceTest extends App {

    /** The call card among the windows on screen, or null. */
    static View card() throws ReflectiveOperationException {
        // The first root holding a colorbar is returned, so only one card is ever inspected.
        for (View root : windows())
            if (root.findViewById(R.id.colorbar) != null)
                return root;
        // Null means no card is on screen, which the first test asserts after the service is
        // destroyed.
        return null;
    }

    static String name() throws ReflectiveOperationException {
        // The card is looked up afresh on every call rather than kept from an earlier lookup.
        return ((TextView) card().findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void theCardNamesTheRingingCallerAndOffersTransferAndCallOnceOffHook() throws Exception {
        GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        // Overlay drawing is allowed up front, so the service may add its window.
        ShadowSettings.setCanDrawOverlays(true);
        // An alerting call on the same number the handset will report ringing from.
        gk.seed("<call id='c1' user_id='1001' phone_number='+4570001002' direction='incoming' state='alerting'/>");
        signedIn("anna", "anna123");

        // Bert rings: the card shows his number, then his name from the phone system's calls.
        CallHelperTest.handset(TelephonyManager.EXTRA_STATE_RINGING, "+4570001002");
        // Robolectric only records a requested service start, so the test builds and drives the
        // service from that intent.
        Intent ringing = startedService(PhoneOverlayCardService.class);
        // Created and started in one go, as Android hands both on before the server can answer.
        ServiceController<PhoneOverlayCardService> service = Robolectric.buildService(PhoneOverlayCardService.class, ringing);
        service.get().onCreate();
        // Start id 1 for the ringing intent; the off-hook intent later uses start id 2 on the same
        // instance.
        service.get().onStartCommand(ringing, 0, 1);
        // The name arrives later, so it is polled; the checked reflection exception is rethrown as
        // an AssertionError because the lambda cannot throw it.
        waitFor(() -> {
            try {
                return name().equals("Bert Olsen");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Bert Olsen", name());
        // While ringing, the button row is invisible and transfer is disabled.
        assertEquals(View.INVISIBLE, card().findViewById(R.id.buttons).getVisibility());
        assertFalse(card().findViewById(R.id.transfer).isEnabled());

        // Answered: the buttons for one call, transfer and a new call.
        CallHelperTest.handset(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4570001002");
        // The off-hook start goes to the already running instance, as a second start of a live
        // service would.
        service.withIntent(startedService(PhoneOverlayCardService.class)).startCommand(0, 2);
        assertEquals(View.VISIBLE, card().findViewById(R.id.buttons).getVisibility());
        assertEquals(View.VISIBLE, card().findViewById(R.id.add_call).getVisibility());
        // With a single call there is nothing to bridge, so bridge is GONE.
        assertEquals(View.GONE, card().findViewById(R.id.bridge).getVisibility());
        card().findViewById(R.id.add_call).performClick();
        // add_call starts Phone through the application with FORCE_MODE set to FORCE_MODE_CALL.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Phone.class.getName(), call.getComponent().getClassName());
        assertEquals(Phone.FORCE_MODE_CALL, call.getStringExtra(Phone.FORCE_MODE));

        // The call ends: the card is stopped and leaves the screen.
        CallHelperTest.handset(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Going idle makes the app stop the service; Robolectric only records the stop, so destroy
        // is called by hand before the card is checked to be gone.
        assertEquals(PhoneOverlayCardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(card());
        gk.stop();
    }

    @Test
    public void aSecondCallMakesTheCardOfferToBridgeTheTwo() throws Exception {
        GateKeeper gk = gateKeeper();
        ShadowSettings.setCanDrawOverlays(true);
        // One call on hold and one talking make two calls at once for the same user.
        gk.seed("<call id='c1' user_id='1001' phone_number='+4570001002' direction='incoming' state='on_hold'/>"
                + "<call id='c2' user_id='1001' phone_number='+4570001003' direction='outgoing' state='talking'/>");
        signedIn("anna", "anna123");
        CallHelperTest.handset(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4570001002");
        startedService(PhoneOverlayCardService.class);
        // Anna dials Carla while in the call with Bert.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        idle();
        Intent second = startedService(PhoneOverlayCardService.class);
        ServiceController<PhoneOverlayCardService> service = Robolectric.buildService(PhoneOverlayCardService.class, second);
        service.get().onCreate();
        service.get().onStartCommand(second, 0, 1);
        // With two calls, bridge is shown and transfer is GONE.
        assertEquals(View.VISIBLE, card().findViewById(R.id.bridge).getVisibility());
        assertEquals(View.GONE, card().findViewById(R.id.transfer).getVisibility());
        card().findViewById(R.id.bridge).performClick();
        // After bridging, the server is expected to hold no calls; the count comes back as the
        // string 0.
        waitFor(() -> gk.query("count(/*/call)").equals("0"));
        assertEquals("0", gk.query("count(/*/call)"));
        service.destroy();
        gk.stop();
    }
}
