/*
 * Signs a user in and checks that the push registration id stored in the "C2DMProvider"
 * preferences reaches the server's c2android record for user 1001. That record is waited for
 * rather than read at once, and exactly one such record must exist.
 */
package com.ralvatia.zymo.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ralvatia.zymo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMProviderTest extends App {

    @Test
    public void signingInRegistersTheDeviceForPushes() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        downloadAndStart(signIn("anna", "anna123"));
        String id = RuntimeEnvironment.getApplication().getSharedPreferences("C2DMProvider", Context.MODE_PRIVATE)
                .getString("registration_id", null);
        assertNotNull(id);
        waitFor(() -> id.equals(gk.query("//c2android[@user_id='1001']/@registration_id")));
        assertEquals(id, gk.query("//c2android[@user_id='1001']/@registration_id"));
        assertEquals("1", gk.query("count(//c2android)"));
        gk.stop();
    }
}
