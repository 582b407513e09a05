/*
 * Redirects a colleague's ringing call to the signed-in user through the ringing dialog, and
 * checks that a second redirect of the same call fails. The server is seeded with the alerting
 * call c1 before sign-in, a redirect number is stored in the default preferences, and the ringing
 * subscription and push message come from PhoneSubscriptionManagerTest.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.invocations.RingingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gatekeeper.GateKeeper;

@RunWith(RobolectricTestRunner.class)
public class RingingRedirectTest extends App {

    /** Opens the ringing dialog of the call and redirects it; returns the toast. */
    static String redirect(Intent ringing) {
        // Each call builds a fresh dialog from the same intent, so the second redirect repeats the
        // request for the same call.
        RingingDialog dialog = Robolectric.buildActivity(RingingDialog.class, ringing).setup().get();
        dialog.findViewById(R.id.redirect).performClick();
        // The toast is read only after the dialog finishes, so it is the redirect's own answer.
        waitFor(dialog::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aColleaguesRingingCallIsRedirectedToMeOnce() throws Exception {
        GateKeeper gk = gateKeeper();
        gk.seed("<call id='c1' user_id='1002' phone_number='+4533001122' direction='incoming' state='alerting'/>");
        downloadAndStart(signIn("anna", "anna123"));
        Application app = RuntimeEnvironment.getApplication();
        // Settings: redirect calls to the mobile phone.
        app.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit().putString("phoneredirect", "+4520001001").commit();
        assertEquals(GKError.NONE, PhoneSubscriptionManagerTest.change(done -> PhoneSubscriptionManager.subscribeToRinging(app, done,
                "1002", StatusType.OfficePhoneBroadWorks, PhoneSubscriptionManagerTest.BERT, false)));

        PhoneSubscriptionManagerTest.phone("alerting", "c1");
        Intent ringing = MessageDistributorTest.opens(MessageDistributorTest.notification(PhoneSubscriptionManagerTest.BERT, 1));
        assertEquals(app.getString(R.string.call_has_been_redirect), redirect(ringing));
        // After the redirect the call belongs to user 1001 and is still alerting.
        assertEquals("1001 alerting", gk.query("concat(/*/call[@id='c1']/@user_id, ' ', /*/call[@id='c1']/@state)"));
        // A second try finds the call no longer Bert's.
        assertEquals(app.getString(R.string.could_not_redirect_call), redirect(ringing));
        gk.stop();
    }
}
