/*
 * Sends the shutdown broadcast while a user is signed in and checks that both the server session
 * and the local authorisation end.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.ralvatia.zymo.App;
import com.ralvatia.zymo.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShutdownReceiverTest extends App {

    @Test
    public void shuttingDownLogsOut() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        downloadAndStart(signIn("anna", "anna123"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        waitFor(() -> !gk.signedIn("anna"));
        // Repeats the wait's condition, so the test fails if the wait returns with the user still
        // signed in.
        assertFalse(gk.signedIn("anna"));
        assertFalse(Auth.getInstance(RuntimeEnvironment.getApplication()).isAuthorized());
        gk.stop();
    }
}
