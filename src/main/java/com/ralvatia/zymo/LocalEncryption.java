/*
 * Encrypts and decrypts strings with an AES key and IV that are created on first use and kept
 * Base64-encoded in the app's private preferences file. encryptString and decryptString both get
 * the key through getKey, which generates and stores a 128-bit key when none exists. encryptString
 * also stores the cipher's generated IV the first time it runs, and each later call reuses that
 * stored IV. decryptString needs both values to be present already, so it returns its input until
 * an encryption has stored an IV. When a step fails, both public methods log and return their
 * input unchanged, so the result alone does not show whether anything was transformed.
 */
package com.ralvatia.zymo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvatia.contrib.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalEncryption {
    /**
     * Preference key under which getKey stores and reads the Base64 AES key bytes.
     */
    private static final String ENCRYPTION_KEY = "_phone_id";
    /**
     * Preference key under which saveIV writes and loadIV reads the Base64 IV bytes.
     */
    private static final String IV = "_phone_enid";

    /**
     * Returns the Base64 of the ciphertext of data's UTF-8 bytes. Returns data itself when no key
     * can be obtained or the cipher throws.
     */
    public static String encryptString(Context context, String data) {
        SecretKey skey = getKey(context);
        if (skey == null)
            return data;

        // Encode the original data
        IvParameterSpec iv;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CFB/PKCS7Padding");
            try {
                // An IOException from decoding the stored IV is treated like a missing IV, so a
                // fresh IV is generated and overwrites the stored one.
                iv = loadIV(context);
            }
            catch (IOException e) {
                Log.w("Ralvatia", "Cannot load IV", e);
                iv = null;
            }

            // The first time we have to generate the IV first
            if (iv == null) {
                // Initialising without an IV lets the provider choose one. It is read back from
                // the cipher parameters and persisted, so later encryptions and decryptions use
                // the same value.
                cipher.init(Cipher.ENCRYPT_MODE, skey);
                saveIV(context, cipher.getParameters().getParameterSpec(IvParameterSpec.class));
            }
            else
                cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes("utf-8"));

            return Base64.encodeBytes(encrypted);
        } catch (InvalidParameterSpecException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException
                | InvalidKeyException | UnsupportedEncodingException
                | InvalidAlgorithmParameterException e) {
            Log.w("Ralvatia", "Cannot encrypt string", e);
            // Returning data unchanged matches the missing-key case at the top of the method.
            return data;
        }

    }

    /**
     * Stores the IV bytes Base64-encoded. commit writes synchronously, so the IV is persisted
     * before the ciphertext made with it is returned.
     */
    private static void saveIV(Context context, IvParameterSpec iv) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        // and save it back
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IV, Base64.encodeBytes(iv.getIV()));
        editor.commit();
    }

    /**
     * Returns null when no IV has been stored. A stored value that the decoder rejects surfaces as
     * an IOException.
     */
    private static IvParameterSpec loadIV(Context context) throws IOException {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        String encodedKey = prefs.getString(IV, null);
        if (encodedKey == null) {
            Log.v("Ralvatia", "No IV");
            return null;
        }
        byte[] iv = Base64.decode(encodedKey);
        return new IvParameterSpec(iv);
    }

    /**
     * Reverses encryptString: Base64-decodes crypted and decrypts it with the stored key and IV.
     * Returns crypted unchanged when either value is unavailable or any step throws. The bytes are
     * turned into a String with the platform default charset, which is UTF-8 on Android.
     */
    public static String decryptString(Context context, String crypted) {
        SecretKey skey = getKey(context);
        IvParameterSpec iv = null;
        try {
            iv = loadIV(context);
        }
        catch (IOException e) {
            Log.wtf("Ralvatia", "Cannot reinitialize IV", e);
        }
        // Unlike encryptString, this method never generates an IV, so a missing key or IV leaves
        // the input untouched.
        if (skey == null || iv == null)
            return crypted;

        // decrypt
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey, iv);
            byte[] crpyted = Base64.decode(crypted);
            byte[] decrypted = cipher.doFinal(crpyted);
            return new String(decrypted);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException
                 | IllegalBlockSizeException | BadPaddingException
                 | InvalidKeyException | IOException e) {
            Log.w("Ralvatia", "Cannot decrypt string", e);
            return crypted;
        }

    }

    /**
     * Loads the AES key from preferences, or on first use generates one and stores it. Returns
     * null only when generation throws NoSuchAlgorithmException or the stored value fails Base64
     * decoding, and both callers treat null as no encryption.
     */
    private static SecretKey getKey(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        String encodedKey = prefs
                .getString(ENCRYPTION_KEY, null);
        SecretKey skey = null;
        if (encodedKey == null) {
            try {
                skey = createSymmetricKey();
                String encoded = Base64.encodeBytes(skey.getEncoded());
                // and save it back.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ENCRYPTION_KEY, encoded);
                // commit is synchronous, so the new key is persisted before it is used to encrypt
                // anything.
                editor.commit();
            } catch (NoSuchAlgorithmException e) {
                Log.wtf("Ralvatia", "Cannot create an AES key! :(", e);
            }
        } else {
            try {
                byte[] rawSecretkey = Base64.decode(encodedKey);
                skey = new SecretKeySpec(rawSecretkey, "AES");
            } catch (IOException e) {
                Log.wtf("Ralvatia", "Cannot decode AES key! :(", e);
            }
        }
        return skey;

    }


    /**
     * Generates a fresh random 128-bit AES key, whose getEncoded form is 16 bytes.
     */
    private static SecretKey createSymmetricKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        return kgen.generateKey();
    }
}
