/*
 * Wraps the platform fingerprint API for login, but only on API 23 and above with fingerprint
 * hardware and enrolled fingerprints. Only then does the constructor obtain the AndroidKeyStore,
 * an AES/CBC/PKCS7 cipher and an AES key generator. Any failure there is logged and leaves fields
 * null, and isFingerprintAuthAvailable then reports false. A key made by createKey must exist
 * before initCipher can load it, and startListening passes that initialized cipher to
 * authenticate. Results reach the caller through Callback, and errors caused by stopListening are
 * suppressed.
 */
package com.ralvatia.zymo.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper {
    /** The Android Keystore key name */
    private static final String KEY_NAME = "ralvatia_login_key";

    private KeyGenerator mKeyGenerator;

    private KeyStore mKeyStore;
    private Cipher mCipher;

    private CancellationSignal mCancellationSignal;
    /**
     * Set by stopListening so the error that cancellation triggers is not reported as a real
     * failure.
     */
    private boolean mSelfCancelled;
    public FingerprintManager mFingerPrintManager;
    private CallbackHandler mCallbackHandler;
    private Callback mCallback;

    public FingerprintHelper(Context context, Callback callback) {
        mCallback = callback;

        // Field initializers run before the constructor body, so the false set where the field is
        // declared does not overwrite this.
        hasRequiredAPI = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (hasRequiredAPI) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mFingerPrintManager = context.getSystemService(FingerprintManager.class);
            }

            // Fingerprint stuff
            if (mFingerPrintManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && mFingerPrintManager.isHardwareDetected() && mFingerPrintManager.hasEnrolledFingerprints()) {

                // Each create step wraps checked exceptions in RuntimeException. A failure here
                // stops the later steps, so, for example, a keystore failure leaves the cipher and
                // generator null.
                try {
                    mCallbackHandler = new CallbackHandler();

                    createKeyStore();
                    createCipher();
                    createKeyGenerator();

                    mFingerPrintManager = context.getSystemService(FingerprintManager.class);
                } catch (RuntimeException e) {
                    Log.e("ERR", e.getStackTrace().toString());
                    Log.w("Ralvatia", "Error setting up fingerprint stuff", e);
                }
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public interface Callback {

        void onFingerprintAuthenticated();

        void onFingerprintError(int i, CharSequence s);

        void onFingerprintHelp(int i, CharSequence s);
    }

    private void createKeyStore() {
        // Get the Android Keystore and store it in mKeyStore
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            Log.e("ERR", e.getStackTrace().toString());
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createKeyGenerator() {
        // Create a new KeyGenerator
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.e("ERR", e.getStackTrace().toString());
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createCipher() {
        // Create a new Cipher
        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e("ERR", e.getStackTrace().toString());
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }

    private boolean hasRequiredAPI = false;

    /**
     * True only when the API level, hardware, enrolled fingerprints, keystore and cipher are all
     * present.
     */
    public boolean isFingerprintAuthAvailable() {
        if (mFingerPrintManager != null) {
            return hasRequiredAPI
                    && mFingerPrintManager.isHardwareDetected()
                    && mFingerPrintManager.hasEnrolledFingerprints()
                    && mKeyStore != null
                    && mCipher != null;

        } else {
            return false;
        }
    }

    /**
     * Loads the keystore and prepares the cipher to encrypt with the stored key. A permanently
     * invalidated key yields false rather than an exception; the other keystore and key errors are
     * rethrown unchecked.
     */
    public boolean initCipher() {
        if (mCipher != null) {
            try {
                mKeyStore.load(null);
                SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
                mCipher.init(Cipher.ENCRYPT_MODE, key);

                return true;
            } catch (KeyPermanentlyInvalidatedException e) {
                Log.e("ERR", e.getStackTrace().toString());
                return false;
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException e) {
                Log.e("ERR", e.getStackTrace().toString());
                throw new RuntimeException("Failed to init Cipher", e);
            }
        } else {
            return false;
        }
    }

    /**
     * Encrypts the secret's default-charset bytes with the cipher from initCipher, returning null
     * on padding or block-size failure.
     */
    public byte[] tryEncrypt(String secret) {
        byte[] encrypted;
        try {
            encrypted = mCipher.doFinal(secret.getBytes());
            return encrypted;
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Log.e("Ralvatia", "Failed to encrypt the data with the generated key.", e);
            Log.e("ERR", e.getStackTrace().toString());
            return null;
        }
    }

    /**
     * Generates an AES key under KEY_NAME for encrypt and decrypt with CBC and PKCS7, replacing
     * any entry with that alias. An IllegalStateException from generation yields false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean createKey(Context context) {
        // Generate the fingerprint-protected key in the Android KeyStore
        if (!isFingerprintAuthAvailable()) {
            return false;
        }

        try {
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with  a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            mKeyGenerator.generateKey();

            return true;
        } catch (IllegalStateException e) {
            Log.e("ERR", e.getStackTrace().toString());
            return false;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            Log.e("ERR", exc.getStackTrace().toString());
            throw new RuntimeException(exc);
        }
    }

    /**
     * Each session gets a fresh CancellationSignal and clears the self-cancel flag before
     * authenticating with the cipher as the CryptoObject.
     */
    public void startListening() {
        if (!isFingerprintAuthAvailable()) {
            return;
        }

        if (mCipher != null) {
            mCancellationSignal = new CancellationSignal();
            mSelfCancelled = false;

            mFingerPrintManager.authenticate(new FingerprintManager.CryptoObject(mCipher), mCancellationSignal, 0 /* flags */, mCallbackHandler, null);
        }
    }

    /**
     * Does nothing if no session is active, so repeated calls are harmless.
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * Forwards events to Callback. A rejected finger is reported as error code -1 with a null
     * message, so implementers must accept a null CharSequence.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private class CallbackHandler extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            if (!mSelfCancelled) {
                mCallback.onFingerprintError(errMsgId, errString);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            mCallback.onFingerprintHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationFailed() {
            mCallback.onFingerprintError(-1, null);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            mCallback.onFingerprintAuthenticated();
        }

    }

}
