/*
 * Encodes outgoing GateKeeper requests and decodes replies with a symmetric key kept in shared
 * preferences. prepare() turns the request into UTF-8 bytes, gzips them when asked, and encrypts
 * them with the stored Base64 key, cipher name and optional IV, returning Base64 text. It records
 * the key, cipher and IV in the caller's Options so parseResponse() can reverse the steps on the
 * reply. A missing key or a failed encryption yields null rather than an exception.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvatia.contrib.Base64;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.xml.GateKeeperRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerRequest {
    /**
     * options is written in place: compressed, spec, cipherType, ivSpec and, when the key fails,
     * error.
     */
    static String prepare(final Context context, final GateKeeperRequest request, boolean compressData, final Options options) {
        String xmlString = null;
        xmlString = request.toString();
        if (xmlString == null) {
            return null;
        }

        byte[] xmlContent = null;
        try {
            if (compressData) {
                final ByteArrayOutputStream bas = new ByteArrayOutputStream();
                try {
                    final GZIPOutputStream gos = new GZIPOutputStream(bas);
                    gos.write(xmlString.getBytes("utf-8"));
                    gos.close();
                    xmlContent = bas.toByteArray();
                    options.compressed = true;
                } catch (IOException e) {
                    Log.e("Ralvatia", "Could not compress request", e);
                    Log.e("ERR", e.getStackTrace().toString());
                    // If gzip fails, the plain UTF-8 bytes are sent instead and compressed is
                    // reset to false.
                    xmlContent = xmlString.getBytes("UTF-8");
                    options.compressed = false;
                }
            } else {
                xmlContent = xmlString.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Ralvatia", "Could not compress request", e);
            Log.e("ERR", e.getStackTrace().toString());
        }
        final SharedPreferences settings = context.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        final String secretKeyString = settings.getString("secretKey", null);
        // The cipher transformation comes from the cipher preference, with AES/ECB/PKCS5Padding as
        // the default; the key is always built as AES.
        final String cipherType = settings.getString("cipher", "AES/ECB/PKCS5Padding");

        if (secretKeyString == null) {
            options.error = GKError.COULD_NOT_AUTHORIZE;
            return null;
        }
        SecretKeySpec spec;
        try {
            spec = new SecretKeySpec(Base64.decode(secretKeyString), "AES");
        } catch (IOException e) {
            Log.e("ERR", e.getStackTrace().toString());
            options.error = GKError.COULD_NOT_AUTHORIZE;
            return null;
        }
        options.spec = spec;
        options.cipherType = cipherType;
        try {
            // A missing IV yields null. A failure to decode it is only logged and leaves ivSpec as
            // it was. Without an IV, the cipher runs on the key alone.
            options.ivSpec = loadIV(context);
        } catch (IOException e) {
            Log.e("Ralvatia", "Could not load IV spec", e);
            Log.e("ERR", e.getStackTrace().toString());
        }

        return encryptRequest(xmlContent, spec, options.ivSpec, cipherType);
    }

    /**
     * Changes the text only when contentEncrypted is true: the reply is Base64-decoded and
     * decrypted, gunzipped if encryptedCompressed is set, and read as UTF-8. An unencrypted reply
     * is returned as given, even when compression is flagged.
     */
    static String parseResponse(final String response, final Options options, final boolean contentEncrypted, final boolean encryptedCompressed) throws UnsupportedEncodingException, IOException {
        String xmlResponse = response;
        if (contentEncrypted) {
            final byte[] decryptedBuffer = decryptResponse(response, options.spec, options.cipherType, options.ivSpec);
            // When decryption fails, Options.error becomes UNKNOWN_ERROR and the encrypted input
            // is returned unchanged.
            if (decryptedBuffer == null) {
                options.error = GKError.UNKNOWN_ERROR;
            } else {
                if (encryptedCompressed) {
                    final ByteArrayInputStream bai = new ByteArrayInputStream(decryptedBuffer);
                    final GZIPInputStream gin = new GZIPInputStream(bai);
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len = 0;
                    // Reads the gzip stream in 1 KB chunks until the end of the stream.
                    while ((len = gin.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    gin.close();
                    bai.close();
                    xmlResponse = new String(baos.toByteArray(), "utf-8");
                } else {
                    xmlResponse = new String(decryptedBuffer, "utf-8");
                }
            }
        }
        return xmlResponse;
    }

    /**
     * Returns null on any cipher, key, padding or Base64 failure; parseResponse reports that as
     * UNKNOWN_ERROR.
     */
    static byte[] decryptResponse(final String response, final SecretKeySpec spec, final String cipherType, final IvParameterSpec ivSpec) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(cipherType);
            // Without a stored IV the cipher is initialised with the key alone, the same way
            // encryptRequest does, so both directions agree.
            if (ivSpec == null) {
                cipher.init(Cipher.DECRYPT_MODE, spec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, spec, ivSpec);
            }
            final byte[] enc = Base64.decode(response);
            return cipher.doFinal(enc);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | IOException e) {
            Log.e("Ralvatia", "Error decrypting response xml, " + response, e);
            Log.e("ERR", e.getStackTrace().toString());
            return null;
        }
    }

    /**
     * Returns the ciphertext as Base64 text, or null if cipher setup or encryption fails.
     */
    static String encryptRequest(final byte[] xmlContent, final SecretKeySpec spec, final IvParameterSpec ivSpec, final String cipherType) {
        Cipher cipher = null;
        byte[] encBytes = null;
        try {
            cipher = Cipher.getInstance(cipherType);
            if (ivSpec == null) {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
            }
            encBytes = cipher.doFinal(xmlContent);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            Log.e("Ralvatia", "Error encrypting request", e);
            Log.e("ERR", e.getStackTrace().toString());
            return null;
        }

        return Base64.encodeBytes(encBytes);
    }

    /**
     * Reads the initializationVector preference. Returns null when it is absent and throws
     * IOException when its Base64 cannot be decoded.
     */
    private static IvParameterSpec loadIV(final Context context) throws IOException {
        final SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
        final String iv = prefs.getString("initializationVector", null);
        if (iv == null) {
            return null;
        }
        return new IvParameterSpec(Base64.decode(iv));
    }

    /**
     * Per-request crypto state shared between prepare() and parseResponse(). error is set only on
     * failure, so it stays null after success.
     */
    static class Options {
        IvParameterSpec ivSpec;
        SecretKeySpec spec;
        String cipherType;
        boolean compressed;
        GKError error;
    }
}
