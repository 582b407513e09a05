/*
 * Drives the active-call screen from calls seeded on the server while the handset is off-hook.
 * With two calls it checks each call's caller text and state, that a caller's row opens that
 * user's page, and that transfer clears the server's calls and returns to the start screen. With
 * one call, transfer and add call each open the Phone screen, in transfer mode or with a forced
 * call, and an idle handset sends the screen back to the start screen.
 */
package com.ralvatia.zymo.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.SelfPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallTest extends App {

    static String text(ActiveCallActivity screen, int info, int state) {
        // Joins the caller text and state text of one call row with " | ", so a held call reads as
        // its caller lines, " | " and the on-hold string.
        return ((TextView) screen.findViewById(info)).getText() + " | " + ((TextView) screen.findViewById(state)).getText();
    }

    @Test
    public void theCallsAreShownAndBridgedOrOneIsTransferredThroughThePhoneScreen() throws Exception {
        GateKeeper gk = gateKeeper();
        Application app = RuntimeEnvironment.getApplication();
        // The telephony feature is switched on before any screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Anna talks to Jens Kofoed and holds a call from Bert.
        gk.seed("<call id='c1' user_id='1001' phone_number='+4570001002' direction='incoming' state='on_hold'/>"
                + "<call id='c2' user_id='1001' phone_number='+4533445566' direction='outgoing' state='talking'/>");
        // The handset is off-hook on the talking call's number before sign-in.
        CallHelperTest.handset(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4533445566");
        SelfPage page = signedIn("anna", "anna123");

        ActiveCallActivity screen = section(page, Navigator.ACTIVE_CALL, ActiveCallActivity.class);
        // Waiting for the second call row means both seeded calls have loaded.
        waitFor(() -> screen.findViewById(R.id.callB).getVisibility() == View.VISIBLE);
        assertEquals("Bert Olsen\nAccount manager | " + app.getString(R.string.call_on_hold),
                text(screen, R.id.callACaller_information, R.id.callAState));
        assertEquals("Jens Kofoed | " + app.getString(R.string.call_talking), text(screen, R.id.callBCaller_information, R.id.callBState));
        // The add-call button is hidden while two calls are shown.
        assertEquals(View.GONE, screen.findViewById(R.id.call).getVisibility());
        // A colleague's row opens his page.
        screen.findViewById(R.id.callACaller_information).performClick();
        assertEquals("1002", started(screen, com.ralvatia.zymo.calendar.user.UserView.class).getStringExtra("uid"));
        // Transfer joins the two calls, and Anna is back on the start screen.
        screen.findViewById(R.id.transfer).performClick();
        awaitStarted(screen, SelfPage.class);
        // A count of "0" shows both calls left the server.
        assertEquals("0", gk.query("count(/*/call)"));

        // A single call: transfer opens the Phone screen to transfer it, add call to call another.
        gk.seed("<call id='c3' user_id='1001' phone_number='+4570001003' direction='incoming' state='talking'/>");
        ActiveCallActivity one = section(page, Navigator.ACTIVE_CALL, ActiveCallActivity.class);
        waitFor(() -> ((TextView) one.findViewById(R.id.callACaller_information)).getText().toString().startsWith("Carla"));
        // With one call, the second row stays hidden.
        assertEquals(View.GONE, one.findViewById(R.id.callB).getVisibility());
        one.findViewById(R.id.transfer).performClick();
        Intent transfer = started(one, Phone.class);
        assertEquals(Phone.FORCE_MODE_TRANSFER, transfer.getStringExtra(Phone.FORCE_MODE));
        one.findViewById(R.id.call).performClick();
        started(one, Phone.class);
        assertTrue(Phone.doForceCall(app));

        // The call ends on the handset, after a garbage collection: the screen gives way to the start screen.
        System.gc();
        // Going idle on the handset is what moves the screen on to the start screen.
        CallHelperTest.handset(TelephonyManager.EXTRA_STATE_IDLE, null);
        started(one, SelfPage.class);
        gk.stop();
    }
}
