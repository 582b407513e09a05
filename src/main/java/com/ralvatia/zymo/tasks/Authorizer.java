package com.ralvatia.zymo.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.squareup.okhttp.Response;
import com.ralvatia.contrib.Base64;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.Config;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Login;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;
import com.ralvatia.zymo.calendar.user.activity.ActivityTemplate;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.settings.Tools;
import com.ralvatia.zymo.web.HttpTools;
import com.ralvatia.zymo.xml.AuthorizationParser;
import com.ralvatia.zymo.xml.ConfigurationParser;
import com.ralvatia.zymo.xml.GateKeeperRequest;
import com.ralvatia.zymo.xml.PublicKeyParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class that authenticates this user against GateKeeper.
 */
public class Authorizer {

	public static final String AUTOCONF_URL = "https://autoconf.example:8451/Autoconf/";

	/** If the server has changed <code>true</code> is returned. */
	public boolean newServer=false;

	public boolean abort=false;

	public static class Result {
		public Result() {
			error = GKError.NONE;
			uid = null;
			logomd5 = null;
			compressionSupported = false;
		}
		public GKError error;

		public String token;
		public String clientKey;
		public String uid;
		public String updatePath;
		public List<Capability> capabilities;
		public List<KeyVal<String>> categories;
		public boolean newServer;
		public boolean authSkipped;
		public List<AbsenceTemplate> absenceTemplates;
		public List<ActivityTemplate> activityTemplates;
		public List<Config> configs;

		public String logomd5;
		public boolean compressionSupported;
		public String ussdTransferCode;

		public int defaultPhoneType;
	}

	/** Mark this authorization as aborted. */
	public void abort() {
		abort = true;
	}

	/**
	 * Fetch the GateKeeper configuration and store it in the preferences.
	 *
	 * @param context The application context.
	 * @param username The user name.
	 * @param version The application version.
	 * @return <code>true</code> if a server url was received, <code>false</code> if
	 * no url was received or the configuration could not be fetched.
	 */
	public static boolean getGateKeeperPath(Context context, String username, String version) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        String currentURL = prefs.getString("serverUrl", null);
        try {
			ConfigurationParser parser = getGateKeeperConfig(prefs.getString("autoconf_url", AUTOCONF_URL), username,
                    version,
                    Tools.getAndroidVersion(),
                    Tools.getDeviceModel());
			String url = parser.getUrl();
            String newVersion = parser.getNewVersion();
            SharedPreferences.Editor edit = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit();
            try {
                if (newVersion != null)
                    edit.putString("newVersion",newVersion);
                else
                    edit.remove("newVersion");
                if (url != null) {
                    if (!url.equals(currentURL)) {
                        edit.putString("serverUrl", url);
                    }
                    String modulus = parser.getModulus();
                    if (modulus != null) {
                        edit.putString("serverModulus", modulus);
                        edit.putString("serverExponent", parser.getExponent());
                    } else {
                        edit.remove("serverModulus");
                        edit.remove("serverExponent");
                    }
                } else {
                    return false;
                }
            } finally {
                edit.commit();
            }
            return true;
        } catch (IOException | ParserConfigurationException | SAXException e) {
			Log.w("Acme", "Error retrieving server url from configuration server", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
        }

        return false;
	}

    /**
     * Perform authentication against the GateKeeper Server.
     *
     * @param context The application context
     * @param callback The authorization state holder.
     * @param username The user name.
     * @param password The password.
     * @param clientKey The client key.
     * @return The result, with its error set if anything went wrong.
     */
	public Result Authorize(Context context, Auth callback, String username, String password, String clientKey) {
        Log.v("Acme", "Authorizing");
        Result ret = new Result();

        if (callback.isAuthorized()) {
            Log.v("Acme", "Already authorized, skipping.");
            ret.authSkipped = true;
            return ret;
        }

        // Refresh the server configuration
        String version = Tools.getVersion(context, Login.class);
        Authorizer.getGateKeeperPath(context, username, version);

		SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		String serverUrl = prefs.getString("serverUrl", null);

		if (serverUrl == null) {
			Log.w("Acme", "No URL to GateKeeper available, bailing out!");
			ret.error = GKError.AUTH_INVALID_ID;
			return ret;
		} else {
			Log.v("Acme", "GateKeeper configured: " + serverUrl);
		}
		try {
			String getKeyPath = serverUrl + "/Auth.getKey";
			String authPath = serverUrl + "/Auth.action";

			// Get public key from public key infrastructure or from the server.
            boolean newProtocol;
			PublicKeyRes cipher = readPublicKeyFromPKI(prefs);

			if (cipher == null) {
				cipher = getPublicKeyFromGateKeeper(getKeyPath);
				newProtocol = false;
			} else {
				newProtocol = true;
			}

			if (cipher == null) {
				ret.error = GKError.COULD_NOT_AUTHORIZE;
				return ret;
			} else if (cipher.error != GKError.NONE) {
				ret.error = cipher.error;
				return ret;
			}
			PublicKey key = cipher.pk;

			if (key != null) {

				javax.crypto.Cipher rsaCipher =	javax.crypto.Cipher
						.getInstance("RSA/ECB/PKCS1Padding");
				rsaCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
                // Create symmetric key for communication with the server.
				SecretKey sk = createSymmetricKey();

                byte[] iv = getIv(sk, newProtocol);

				// Encrypt that key (asymmetrically) with the server-key
				boolean largeBlock = rsaCipher.getBlockSize() > 256;
				byte[] skc = rsaCipher.doFinal(createLoginString(context, sk, iv, username, password, clientKey, cipher.cipherMode, largeBlock, newProtocol)
						.getBytes());
				// Authorize against the server. The reply is encrypted with
				// 'sk'
                String authResponse = "" + Base64.encodeBytes(skc);
                Response response = HttpTools.openHttpConnection(authPath, authResponse, HttpTools.Method.POST, false);
				final String token = decipherToken(response.body().byteStream(),
                        newProtocol,
                        sk,
                        iv);
				if (token == null) {
                    ret.error = GKError.AUTH_INVALID_ID;
                } else {
					// Read the reply from the server.
					ret = parseAuthResponse(token);
                    ret.compressionSupported = cipher.compressionSupported;
					SharedPreferences.Editor editor = context
							.getSharedPreferences("com.ralvatia.zymo_preferences", 0).edit();
					editor.putString("serverUrl", serverUrl);
					// Base64-encode the secret key for storage.
					editor.putString("secretKey", Base64
							.encodeBytes(sk.getEncoded()));
                    if (iv == null)
                        editor.remove("initializationVector");
                    else
                        editor.putString("initializationVector", Base64.encodeBytes(iv));
                    editor.putString("cipher", cipher.cipher);
					editor.commit();
				}
			}
		} catch (Exception e) {
			Log.w("Acme", "Error getting authentication token", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
            ret.error = GKError.PARSE_ERROR;
		}
        return ret;
	}

    private byte[] getIv(SecretKey sk, boolean newProtocol) {
        SecretKeySpec keySpec = new SecretKeySpec(sk.getEncoded(), "AES");
        byte[] iv;
        try {
            if (newProtocol) {
                Cipher cipher1 = Cipher.getInstance("AES/GCM/NoPadding");
                cipher1.init(Cipher.ENCRYPT_MODE, keySpec);
                iv = cipher1.getIV();
            } else {
                iv = null;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            Log.e("Acme","Cannot extract IV from secret key", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
            return null;
        }
        return iv;
    }

    private PublicKeyRes readPublicKeyFromPKI(SharedPreferences prefs) {
		String serverModulus = prefs.getString("serverModulus", null);
		String serverExponent = prefs.getString("serverExponent", null);
        if (serverModulus != null && serverExponent != null) {
            BigInteger mod = new BigInteger(serverModulus);
            BigInteger exp = new BigInteger(serverExponent);

            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
                PublicKeyRes ret = new PublicKeyRes();
                ret.pk = factory.generatePublic(spec);
                ret.compressionSupported = true;
                ret.cipher = "AES/GCM/NoPadding";
                ret.cipherMode = "GCM";
                return ret;
            } catch (NoSuchAlgorithmException e) {
                Log.e("Acme", "RSA algorithm unknown!", e);
                Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
            } catch (InvalidKeySpecException e) {
                Log.e("Acme", "Could not parse public key", e);
                Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
            }
        }
        return null;
    }

    private class PublicKeyRes {
        PublicKey pk;
        boolean compressionSupported;
        String cipher;
        String cipherMode;
        GKError error = GKError.NONE;
    }

    /**
     * Fetch the public key from the GateKeeper server, and whether the server
     * supports request compression.
     *
     * @param url The URL to the GateKeeper server.
     * @throws IOException if we cannot send to the server.
     * @throws ParserConfigurationException If there is an internal parser error.
     * @throws SAXException If we cannot understand the reply from the server.
     * @return A PublicKeyRes, or null if anything went wrong.
     */
    protected PublicKeyRes getPublicKeyFromGateKeeper(String url) throws IOException, ParserConfigurationException, SAXException {
        boolean compressionSupported = false;
        Response response = HttpTools.openHttpConnection(url, null, HttpTools.Method.GET, false);

        if (response.isSuccessful()) {
            InputStream inputStream = response.body().byteStream();
            String encoding = response.header("Accept-Encoding");
            if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
                compressionSupported = true;
            }
            try {
				PublicKeyRes res = new PublicKeyRes();
				res.pk = readPublicKey(inputStream);
                res.compressionSupported = compressionSupported;
				res.cipher = "AES/ECB/PKCS5Padding";
				res.cipherMode = "ECB";
                return res;
            } catch (IOException e) {
                Log.e("Acme", "Error reading public key from server", e);
                Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
            } finally {
                inputStream.close();
            }
        } else {
			String responseBody = response.body().string();
            Log.w("Acme", "Response while getting public key not OK: " + response.code() + "(" + responseBody + ")");
			if ("Keypair has not been initialized, no operation is available".equals(responseBody)) {
				PublicKeyRes ret = new PublicKeyRes();
				ret.error = GKError.AUTH_NOT_INITIALIZED;
				return ret;
			} else if ("The server is still starting up, please come back later.".equals(responseBody)) {
				PublicKeyRes ret = new PublicKeyRes();
				ret.error = GKError.AUTH_NOT_ACTIVATED;
				return ret;
			}
        }
        return null;
    }

    /**
     * Read the configuration XML from the autoconf server.
     *
     * @param autoconfUrl The autoconf server URL
     * @param username The user name
     * @param version The client version
     * @param os The Android version
     * @param device The device name
     * @throws IOException if we cannot send to the server.
     * @throws ParserConfigurationException If there is an internal parser error.
     * @throws SAXException If we cannot understand the reply from the server.
     * @return the parsed configuration
     */
    protected static ConfigurationParser getGateKeeperConfig(String autoconfUrl, String username, String version,
                                                             String os, String device) throws IOException, ParserConfigurationException, SAXException {
            username = URLEncoder.encode(username, "UTF-8");
        // Append all other parameters
        String params = "clientType=android&";
		params += "clientVersion="+version+"&";
		params += "os=" + URLEncoder.encode(os,"UTF-8")+"&";
        params += "device=" + URLEncoder.encode(device,"UTF-8");
        String path = autoconfUrl + "zymo?username=" + username + "&" + params;
        Response response = HttpTools.openHttpConnection(path, null, HttpTools.Method.GET, false);
        InputStream inputStream = response.body().byteStream();
        String s = readInputStream(inputStream);
        inputStream.close();

        ConfigurationParser res = new ConfigurationParser();
        XmlParserHelper.parseXml(s, res);

        return res;
    }

    protected String[] split(String s, int splitlen)
    {
        String[] a = new String[(int)Math.ceil((float)s.length()/splitlen)];
        for(int i=0;i<a.length;i++)
            a[i] = s.substring(i*splitlen, Math.min(s.length(), splitlen*(i+1)));
        return a;
    }

    /**
     * Read the encrypted token from the reply from our service.
     *
     * @param inputStream Token cipher block.
     * @param newProtocol <code>true</code> if the new AES GCM protocol should be used.
     * @param sk The secret key.
     * @param iv Initialization vector for the GCM protocol.
     * @throws IOException If we cannot read the input stream.
     * @return The decrypted token
     */
    @SuppressLint("GetInstance")
    protected String decipherToken(InputStream inputStream, boolean newProtocol, SecretKey sk, byte[] iv) throws IOException {
		// Read the data
		String data = readInputStream(inputStream);
        inputStream.close();

		// Decode the token
		SecretKeySpec skSpec = new SecretKeySpec(sk.getEncoded(), "AES");
		try {
            Cipher symCipher;
            if (newProtocol) {
                symCipher = Cipher.getInstance("AES/GCM/NoPadding");
                symCipher.init(Cipher.DECRYPT_MODE, skSpec, new IvParameterSpec(iv));
            } else {
                symCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                symCipher.init(Cipher.DECRYPT_MODE, skSpec);
            }
			byte[] toDecrypt = Base64.decode(data);
			byte[] decrypted = symCipher.doFinal(toDecrypt);

            return new String(decrypted);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
			Log.e("Acme", "Cannot instantiate AES", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
        } catch (InvalidKeyException | BadPaddingException | IOException | IllegalBlockSizeException e) {
			Log.e("Acme", "Cannot decrypt token", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
        }

		return null;
	}

    /**
     * Create the login string.
     *
     * @param context The application context
     * @param sk The symmetric key
     * @param iv Initialization vector
     * @param username The user name.
     * @param password The password.
     * @param largeBlock <code>true</code> if the RSA cipher block size exceeds 256 bytes
     * @param newProtocol <code>true</code> if this is the GCM protocol.
     * @return A login xml.
     */
    protected String createLoginString(Context context, SecretKey sk, byte[] iv, String username,
                                       String password, String clientKey, String cipherMode, boolean largeBlock, boolean newProtocol) {
        GateKeeperRequest doc = new GateKeeperRequest();
        Element auth = doc.createElement("auth");
        auth.setAttribute("username", username);
        if (clientKey == null)
            auth.setAttribute("password", password);
        else {
            auth.setAttribute("client_key", clientKey);
        }
        if (largeBlock) {
            auth.setAttribute("device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        auth.setAttribute("clientSystem", "Android");
        auth.setAttribute("clientVersion", Tools.getVersion(context, Login.class));
        auth.setAttribute("symmetricKey", Base64.encodeBytes(sk.getEncoded()));
        if (iv != null) {
            auth.setAttribute("initializationVector", Base64.encodeBytes(iv));
        }
        auth.setAttribute("cipherMode", cipherMode);
        auth.setAttribute("language", Locale.getDefault().getLanguage());
        doc.addElement(auth);
        return doc.toString();
    }

    /**
     * Generates the symmetric key used for encryption.
     *
     * @throws NoSuchAlgorithmException If the algorithm for creating the key is not found.
     * @return A secret key to encypher the connection.
     */
    protected SecretKey createSymmetricKey() throws NoSuchAlgorithmException {
        KeyGenerator symKeyGen = KeyGenerator.getInstance("AES");
        symKeyGen.init(128);
        return symKeyGen.generateKey();
    }

    /**
     * Parse the XML reply that contains the modulus and the exponent of the
     * public key to be used to encrypt the aes key. We rebuild the public key
     * on the encoded modulus and exponent values.
     *
     * @param is The input stream with the XML.
     * @throws IOException If we cannot read the input stream.
     * @throws ParserConfigurationException If there is an internal parser error.
     * @throws SAXException If we cannot understand the reply from the server.
     * @return A public key used for encryption.
     */
    protected PublicKey readPublicKey(InputStream is) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader xr = parser.getXMLReader();
        // Do not resolve external entities from the server reply.
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        PublicKeyParser publicKeyParser = new PublicKeyParser();
        xr.setContentHandler(publicKeyParser);
        xr.parse(new InputSource(is));
        BigInteger mod = new BigInteger(publicKeyParser.getModulus());
        BigInteger exp = new BigInteger(publicKeyParser.getExponent());
        try {
            KeyFactory factory1 = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
            return factory1.generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            Log.e("Acme", "RSA algorithm unknown!", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
        } catch (InvalidKeySpecException e) {
            Log.e("Acme", "Could not parse public key", e);
            Log.e("ERR", String.valueOf(e.getStackTrace().toString()));
        }

        return null;
    }

    /**
     * Read an entire InputStream and return a String with the contents of the stream.
     *
     * @param inputStream an <code>InputStream</code> object.
     * @throws IOException if there is a low-level I/O difficulties
     * @return a <code>String</code> object containing all data in <code>stream</code>
     */
    protected static String readInputStream(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (inputStream != null) {
            // Use UTF8 instead of default encoding
    		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("utf8"));
			BufferedReader reader = new BufferedReader(inputStreamReader);
			char[] buf = new char[1024];
			int nr;
			while ((nr=reader.read(buf))!=-1) {
				sb.append(buf,0,nr);
			}
			reader.close();
			inputStreamReader.close();
		}
        return sb.toString();
    }

    protected Result parseAuthResponse(String body) throws ParserConfigurationException, SAXException, IOException {
        Result ret = new Result();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader xr = parser.getXMLReader();
        // Do not resolve external entities from the server reply.
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        AuthorizationParser authorizationParser = new AuthorizationParser();
        xr.setContentHandler(authorizationParser);
        xr.parse(new InputSource(new StringReader(body)));

        ret.token = authorizationParser.getToken();
        ret.clientKey = authorizationParser.getClientKey();
        ret.uid = authorizationParser.getUid();
        ret.updatePath = authorizationParser.getUpdatePath();
        ret.logomd5 = authorizationParser.getLogoMd5();
        ret.capabilities = authorizationParser.getCapabilities();
        ret.categories = authorizationParser.getCategories();
        ret.ussdTransferCode = authorizationParser.getUssdTransferCode();
        ret.defaultPhoneType = authorizationParser.getDefaultPhoneType();
        ret.newServer = newServer;
        ret.authSkipped = false;
        ret.absenceTemplates = authorizationParser.getAbsenceTemplates();
        ret.activityTemplates = authorizationParser.getActivityTemplates();
        ret.configs = authorizationParser.getConfigs();

        return ret;
    }

}
