/*
 * Checks that local encryption round-trips a string and does not give back the plain text. A
 * second value is then encrypted and decrypted as well, after the first round trip.
 */
package com.ralvatia.zymo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalEncryptionTest {

    @Test
    public void passwordSurvivesTheRoundTripAndIsNotStoredPlain() {
        Context context = RuntimeEnvironment.getApplication();
        String crypted = LocalEncryption.encryptString(context, "s3cret password");
        // The stored form must differ from the input.
        assertNotEquals("s3cret password", crypted);
        assertEquals("s3cret password", LocalEncryption.decryptString(context, crypted));
        // The key and IV are kept, so a second value uses the same ones.
        assertEquals("other", LocalEncryption.decryptString(context, LocalEncryption.encryptString(context, "other")));
    }
}
