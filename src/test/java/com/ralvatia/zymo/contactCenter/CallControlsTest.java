/*
 * Tests hold, resume, toggle and bridge on the contact center screen against the GateKeeper's call
 * records. calls sums up agent 1003's calls as counts of talking and on_hold, so each step is
 * compared with one string. The first test holds and resumes a call, holds it again, takes a
 * second call, toggles, and then bridges them. The second removes network info before hold is
 * pressed and expects the call to stay talking. The third drives hold and resume from the active
 * call screen, with telephony reported and the handset off hook.
 */
package com.ralvatia.zymo.contactCenter;

import static com.ralvatia.zymo.contactCenter.ContactCenterTest.click;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.availableAgent;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.line;
import static com.ralvatia.zymo.contactCenter.ContactCenterTest.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gatekeeper.GateKeeper;

/** Hold, resume, toggle and bridge of the agent's calls. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest extends App {

    static String calls(GateKeeper gk) {
        // Two XPath counts joined into one string; for example, one held call and no talking ones
        // gives "0 talking, 1 held".
        return gk.query("count(//call[@agent='1003' and @state='talking'])") + " talking, "
                + gk.query("count(//call[@agent='1003' and @state='on_hold'])") + " held";
    }

    @Test
    public void holdResumeToggleAndBridge() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = availableAgent();
        gk.ccCall("carla", "+4533001122", "q1");
        waitFor(() -> cc.findViewById(R.id.holdResumeView).getVisibility() == View.VISIBLE);
        Button holdResume = cc.findViewById(R.id.holdResume);
        assertEquals(cc.getString(R.string.contact_center_hold), holdResume.getText());

        click(cc, R.id.holdResume);
        // The button label is checked only once canResume reports the hold.
        waitFor(() -> ContactCenter.canResume(cc));
        assertEquals("0 talking, 1 held", calls(gk));
        assertEquals(cc.getString(R.string.contact_center_resume), holdResume.getText());
        click(cc, R.id.holdResume);
        waitFor(() -> ContactCenter.canHoldTransfer(cc));
        assertEquals("1 talking, 0 held", calls(gk));

        // Hold the caller, take a second call: the two can be toggled or bridged.
        click(cc, R.id.holdResume);
        waitFor(() -> ContactCenter.canResume(cc));
        gk.ccCall("carla", "+4533445566", "q1");
        // The second call arrives while the first is on hold, and the off-hook line brings up the
        // transfer and toggle controls.
        line(TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor(() -> cc.findViewById(R.id.transferToggle).getVisibility() == View.VISIBLE);
        assertTrue(ContactCenter.canBridgeToggle(cc));
        // After the toggle a wait_for_call toast is shown, and the talking call is the first
        // caller's number.
        click(cc, R.id.toggle);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(cc.getString(R.string.wait_for_call), ShadowToast.getTextOfLatestToast());
        assertEquals("+4533001122", gk.query("//call[@agent='1003' and @state='talking']/@phone_number"));
        click(cc, R.id.transfer);
        // After transfer, agent 1003 is left with no talking and no held calls.
        waitFor(() -> calls(gk).equals("0 talking, 0 held"));
        assertEquals("0 talking, 0 held", calls(gk));
        gk.stop();
    }

    @Test
    public void holdWithoutNetworkLeavesTheCallTalking() throws Exception {
        GateKeeper gk = gateKeeper();
        ContactCenter cc = availableAgent();
        gk.ccCall("carla", "+4533001122", "q1");
        waitFor(() -> cc.findViewById(R.id.holdResumeView).getVisibility() == View.VISIBLE);
        // The network drops just as she presses hold.
        android.net.ConnectivityManager cm = cc.getSystemService(android.net.ConnectivityManager.class);
        // Setting null info for both Wi-Fi and mobile leaves no network when hold is pressed.
        for (int type : new int[] {android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE})
            org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(type, null);
        click(cc, R.id.holdResume);
        // Checked right after the press, without waiting: the screen still offers hold and the
        // GateKeeper still has the call talking.
        assertTrue(ContactCenter.canHoldTransfer(cc));
        assertEquals(cc.getString(R.string.contact_center_hold), ((Button) cc.findViewById(R.id.holdResume)).getText());
        assertEquals("1 talking, 0 held", calls(gk));
        gk.stop();
    }

    /** The current call screen follows the status that the stand-in streams after its own hold and resume. */
    @Test
    public void theCurrentCallScreenHoldsAndResumes() throws Exception {
        GateKeeper gk = gateKeeper();
        // Telephony is reported as present and the handset off hook with the first caller's number
        // before the agent screen opens.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        com.ralvatia.zymo.phone.CallHelperTest.handset(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4533001122");
        ContactCenter cc = availableAgent();
        gk.ccCall("carla", "+4533001122", "q1");
        waitFor(() -> ContactCenter.canHoldTransfer(cc));
        com.ralvatia.zymo.phone.ActiveCallActivity screen = section(cc, com.ralvatia.zymo.Navigator.ACTIVE_CALL, com.ralvatia.zymo.phone.ActiveCallActivity.class);
        Button holdResume = screen.findViewById(R.id.holdResume);
        int[] texts = {R.string.contact_center_hold, R.string.contact_center_resume, R.string.contact_center_hold};
        String[] held = {"1 talking, 0 held", "0 talking, 1 held", "1 talking, 0 held"};
        // At each step the expected label and counts are checked before clicking: hold with 1
        // talking, then resume with 1 held, then hold with 1 talking again. Only the first two
        // steps click, so the last state is checked without another press.
        for (int i = 0; i < 3; i++) {
            String text = cc.getString(texts[i]);
            // The button must be enabled as well as showing the expected label before it is
            // checked or clicked.
            waitFor(() -> holdResume.isEnabled() && holdResume.getText().equals(text));
            assertEquals(text, holdResume.getText());
            assertEquals(held[i], calls(gk));
            if (i < 2)
                holdResume.performClick();
        }
        // After the last resume the screen shows the call as talking.
        assertEquals(cc.getString(R.string.call_talking), ((android.widget.TextView) screen.findViewById(R.id.callAState)).getText());
        gk.stop();
    }
}
