/*
 * Covers sign-in, a rejected password, token renewal, a request to an unknown action and logout.
 * Each test gets its own server, which startServer starts before it and stopServer stops after it.
 * A test signs in through signIn and, when that succeeds, reaches the own page through
 * downloadAndStart. It then checks the screen, the shared preferences and the server's session
 * counts.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;

import gatekeeper.GateKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Sign-in, re-authorisation and logout against the GateKeeper stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends App {

    GateKeeper gk;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test keeps sessions and expired tokens from carrying over between
        // tests.
        gk = gateKeeper();
    }

    @After
    public void stopServer() throws Exception {
        gk.stop();
    }

    static SharedPreferences prefs(android.content.Context c) {
        // Mode 0 is Context.MODE_PRIVATE; this file holds the token and the logo checksum checked
        // below.
        return c.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
    }

    @Test
    public void signInReachesTheStartScreenWithTheColleaguesAndTheLogo() {
        SelfPage self = downloadAndStart(signIn("anna", "anna123"));
        assertEquals("Anna Berg", ((TextView) self.findViewById(R.id.name)).getText().toString());
        // Four users are expected in the local database after the download.
        assertEquals(4, UserDbAdapter.getInstance(self).getUserCount());
        // The logo is fetched once after sign-in and kept with its checksum.
        assertTrue(new File(self.getFilesDir().getAbsolutePath() + "logo.jpg").exists());
        assertTrue(prefs(self).getString("LOGOMD5", "").length() > 0);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        Login login = signIn("anna", "wrong");
        assertEquals(login.getString(R.string.invalid_credentials),
                ((TextView) login.findViewById(R.id.error)).getText().toString());
        // No activity was started, so a failed sign-in leaves the Login screen in place.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Auth.getInstance(login).isAuthorized());
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndTheRequestResent() {
        SelfPage self = downloadAndStart(signIn("anna", "anna123"));
        String token = prefs(self).getString("gatekeeper_token", null);
        // The server reports how many of anna's tokens it expired, and exactly one is expected.
        assertEquals(1, gk.expireTokens("anna"));
        // The drawer's group refresh asks for the groups with the dead token.
        self.findViewById(R.id.left_drawer).getRootView().findViewById(R.id.refresh).performClick();
        // The old token is used as the default, so a missing key does not count as a change; the
        // wait ends only when a different token has been stored.
        waitFor(() -> !token.equals(prefs(self).getString("gatekeeper_token", token)));
        assertNotEquals(token, prefs(self).getString("gatekeeper_token", null));
        assertTrue(Auth.getInstance(self).isAuthorized());
        // One session afterwards shows that the renewal did not leave a second session open on the
        // server.
        assertEquals(1, gk.sessions("anna"));
    }

    @Test
    public void aStatusWithoutAnAnswerIsAnError() {
        SelfPage self = downloadAndStart(signIn("anna", "anna123"));
        com.ralvatia.zymo.tasks.RequestSender sender = new com.ralvatia.zymo.tasks.RequestSender();
        // The request goes to an action the server does not have; sendRequest must return null and
        // record UNKNOWN_ERROR rather than throw.
        assertNull(sender.sendRequest(self, new com.ralvatia.zymo.xml.GateKeeperRequest(), gk.url() + "/Missing.action", false));
        assertEquals(GKError.UNKNOWN_ERROR, sender.getError());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        SelfPage self = downloadAndStart(signIn("anna", "anna123"));
        self.findViewById(R.id.logout).performClick();
        // The wait is on the server's session count, and the screen checks follow only after it
        // reaches zero.
        waitFor(() -> gk.sessions("anna") == 0);
        assertFalse(Auth.getInstance(self).isAuthorized());
        started(self, Login.class);
        assertEquals(0, gk.sessions("anna"));
    }
}
