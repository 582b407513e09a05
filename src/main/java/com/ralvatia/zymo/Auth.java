/*
 * Keeps the app's login state in one process-wide instance and runs authorization and request
 * signing against the server. getInstance loads the credentials, uid and token from the app
 * preferences. getToken and getTokenSynchronous run an authorization, and getTokenCallback stores
 * what it returns (uid, token, capabilities, categories, config and templates) before broadcasting
 * LOGGED_IN. Each outgoing request URL from prepareUrl carries a SHA-256 digest and a strictly
 * increasing timestamp, and a request that fails comes back to OnRequestError, which can authorize
 * again and resend once. waitAuthorizeLock with isAuthorizing lets one thread authorize while the
 * others wait, and pushed persistent-connection messages are split into an action and content and
 * passed on.
 */
package com.ralvatia.zymo;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvatia.zymo.calendar.data.AbsenceTemplate;
import com.ralvatia.zymo.calendar.persistance.AbsenceTemplateDbAdapter;
import com.ralvatia.zymo.calendar.persistance.ActivityTemplateDbAdapter;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.dataprovider.C2DMProvider;
import com.ralvatia.zymo.dataprovider.MessageDistributor;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.phoneActions.PhoneStatePublisher;
import com.ralvatia.zymo.tasks.AuthorizationTask;
import com.ralvatia.zymo.tasks.Authorizer;
import com.ralvatia.zymo.tasks.Authorizer.Result;
import com.ralvatia.zymo.tasks.Callback;
import com.ralvatia.zymo.tasks.DeauthTask;
import com.ralvatia.zymo.tasks.ErrorCallback;
import com.ralvatia.zymo.tasks.GetGateKeeperPathTask;
import com.ralvatia.zymo.tasks.PersistentConnectionHandler;
import com.ralvatia.zymo.tasks.RequestSender;
import com.ralvatia.zymo.tasks.SendRequestTask;
import com.ralvatia.zymo.xml.GateKeeperRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

public class Auth {
	/**
	 * Preference key for the server base URL; logout and prepareUrl append endpoint paths to the
	 * stored value, which defaults to an empty string.
	 */
	public final static String SERVER_URL = "serverUrl";
	/**
	 * Broadcast by getTokenCallback when an authorization leaves the instance authorized.
	 */
	public static final String LOGGED_IN = "com.ralvatia.zymo.LOGGED_IN";
	/**
	 * Broadcast by logout, but only when a deauth URL could be signed.
	 */
	public static final String LOGGED_OUT = "com.ralvatia.zymo.LOGGED_OUT";
	/**
	 * Prepended to the token and timestamp before hashing in signRequest, so changing it changes
	 * every request digest.
	 */
	private static final String SECRET = "SHARED_SECRET_PLACEHOLDER";
	/**
	 * Preference file mapping category ids to display names; setCategories clears and rewrites it
	 * as a whole, and setDemo clears it.
	 */
	private static final String CATEGORY_PREFS = "auth_categories";
	/**
	 * Preference file with one true entry per granted capability; it is cleared before every
	 * rewrite, so absent capabilities read as false.
	 */
	private static final String CAPABILITY_PREFS = "auth_capabilites";
	/**
	 * Preference file whose keys are the config entries of the last authorization, each stored
	 * with an empty value.
	 */
	private static final String CONFIG_PREFS = "auth_config";
	/**
	 * Created lazily by getInstance without synchronization.
	 */
	static private Auth instance;

	/**
	 * Receives the outcome of getToken; success is isAuthorized() after the run, and error is
	 * GKError.NONE when no attempt was made because a logout is pending.
	 */
	public static interface AuthorizedCallback {
		public void authorized(GKError error, boolean success);
	}

	public static interface PersistentConnectionStateListener {
		public void persistentConnectionStateChanged(boolean connected);
	}

	/**
	 * Replaced on every getInstance call, so the context from the most recent caller is the one
	 * used for preferences, broadcasts and tasks.
	 */
	Context mContext;
	/**
	 * A non-null mUid (or demo mode) means logged in, and mToken is the key signRequest hashes.
	 * mPass is replaced by a fixed mask once the server returns a client key.
	 */
	String mUser, mPass, mUid = null, mToken, mClientKey;
	/**
	 * mLogoutRequested overrides isAuthorized and blocks new authorizations until beforeLogin or
	 * setDemo(true) clears it.
	 */
	boolean mCompressData = false, mDemo = false, mLogoutRequested = false;
	/**
	 * Guarded by waitAuthorizeLock; true while one thread holds the authorizing role.
	 */
	boolean isAuthorizing;

	/**
	 * Each call reloads the preferences, so a username or password edited in the preferences is
	 * noticed on the next call, and the stored uid and token are dropped.
	 */
	public static Auth getInstance(Context context) {
		if (instance == null)
			instance = new Auth();
		instance.mContext = context;
		instance.loadSettings();
		return instance;
	}

	private Auth() {

	}

	public Context getContext() {
		return mContext;
	}

	public String getLoginUser() {
		// Only the returned name changes in demo mode; mUser itself is untouched and is still what
		// signRequest puts in the URL.
		if (isDemo()) {
			return "demo.user@company.example";
		}
		return mUser;
	}

	public String getLoginPassword() {
		return mPass;
	}

	public String getClientKey() {
		return mClientKey;
	}

	public boolean doCompressData() {
		return mCompressData;
	}

	/**
	 * Leaving demo mode writes to preferences only when the stored flag was set: the flag and
	 * stored uid are removed and mUid is cleared. Entering demo mode writes the flag and a fixed
	 * uid every time, empties the capabilities and categories, and refreshes own details with a
	 * callback that does nothing.
	 */
	public void setDemo(boolean demo) {
		mDemo = demo;
		SharedPreferences prefs = mContext.getSharedPreferences(
				"com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		if (prefs.getBoolean("demo", false) != demo) {
			Editor editor = prefs.edit();
			if (!demo) {
				Log.v("Ralvatia", "Leaving demo mode");
				editor.remove("demo");
				editor.remove("gatekeeper_uid");
				mUid = null;
				editor.commit();
			}
		}
		// Entering demo mode also cancels a pending logout, so isAuthorized becomes true through
		// isDemo even without a real uid.
		if (demo) {
			Editor editor = prefs.edit();
			Log.v("Ralvatia", "Entering demo mode");
			mLogoutRequested = false;
			editor.putBoolean("demo", demo);
			// Stored as an int, but loadSettings reads this key with getString; while the demo
			// flag is set, loadSettings returns before reading it.
			editor.putInt("gatekeeper_uid", 10003);
			mUid = "10003";
			Editor ce = mContext.getSharedPreferences(CAPABILITY_PREFS,
					Context.MODE_PRIVATE).edit();
			ce.clear();
			ce.commit();
			Editor pe = mContext.getSharedPreferences(CATEGORY_PREFS,
					Context.MODE_PRIVATE).edit();
			pe.clear();
			pe.commit();
			editor.commit();
			OwnDetailsProvider.update(mContext, new OwnDetailsProvider.Callback() {
				@Override
				public void ownDetailsUpdated() {
				}
			});
		}
	}

	public boolean isDemo() {
		return mDemo;
	}

	/**
	 * Defaults to false, so the boxed result is never null, and anything not granted by the last
	 * authorization reads as not allowed.
	 */
	public Boolean can(Capability cap) {
		return mContext.getSharedPreferences(CAPABILITY_PREFS,
				Context.MODE_PRIVATE).getBoolean(cap.toString(), false);
	}

	/**
	 * Turns the stored id/name pairs into KeyVals sorted by name, ignoring case; for example,
	 * names "beta" and "Alpha" come back as Alpha, beta. The cast to String holds because
	 * setCategories writes only strings.
	 */
	public Collection<KeyVal<String>> getCategories() {
		List<KeyVal<String>> result = new ArrayList<KeyVal<String>>();

		Map<String, ?> cats = mContext.getSharedPreferences(CATEGORY_PREFS,
				Context.MODE_PRIVATE).getAll();
		for (Entry<String, ?> entry : cats.entrySet()) {
			String key = entry.getKey();
			String name = (String) entry.getValue();
			KeyVal<String> keyVal = new KeyVal<String>(key, name);
			result.add(keyVal);
		}
		Collections.sort(result,
				new Comparator<KeyVal<String>>() {
					@Override
					public int compare(KeyVal<String> lhs,
							KeyVal<String> rhs) {
						return lhs.getVal().compareToIgnoreCase(rhs.getVal());
					}
				});
		return result;
	}

	/**
	 * A pending logout wins over both a stored uid and demo mode.
	 */
	public boolean isAuthorized() {
		return !mLogoutRequested && (mUid != null || isDemo());
	}

	@Nullable
	public String getUid() {
		return mUid;
	}

	@Nullable
	public String getUssdTransferCode() {
		return mContext.getSharedPreferences("com.ralvatia.zymo_preferences",
				Context.MODE_PRIVATE).getString("ussd_transfer_code", null);
	}

	public int getDefaultPhoneType() {
		return mContext.getSharedPreferences("com.ralvatia.zymo_preferences",
				Context.MODE_PRIVATE).getInt("default_phone_type", 0);
	}

	/**
	 * The deauth URL is signed with the current token before the stored uid and token are removed.
	 * The in-memory token itself is not cleared here.
	 */
	public void logout() {
		Log.v("Ralvatia", "Log out");
		mLogoutRequested = true;
		SharedPreferences prefs = mContext.getSharedPreferences(
				"com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		String serverUrl = prefs.getString(SERVER_URL, "");
		String url = signRequest(serverUrl
				+ "/auth.deauth");
		Editor editor = prefs.edit();
		editor.remove("gatekeeper_uid");
		editor.remove("gatekeeper_token");
		editor.commit();
		mUid = null;
		// Clears demo mode; preferences change only if the stored demo flag was set.
		setDemo(false);
		// Without a token nothing is deauthorized, and the method returns before notifications are
		// cancelled and before LOGGED_OUT is broadcast.
		if (url == null)
			return;

		new DeauthTask(mContext).execute(url);

		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent i = new Intent(LOGGED_OUT);
		mContext.sendBroadcast(i);
	}

	/**
	 * Needed before a new login attempt; otherwise getToken and the synchronous paths refuse to
	 * authorize after a logout.
	 */
	public void beforeLogin() {
		Log.v("Ralvatia", "Before login");
		mLogoutRequested = false;
	}

	/**
	 * Reads the trimmed username, the decrypted password, the client key and the demo flag. In
	 * demo mode it returns before user, uid, token and compression are refreshed, so those keep
	 * their earlier values.
	 */
	private void loadSettings() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				"com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		String user = prefs.getString("ad_username", "").trim();
		String pass = prefs.getString("ad_password", null);

		if (pass != null) {
			pass = LocalEncryption.decryptString(mContext, pass);
		}
		mClientKey = prefs.getString("client_key", null);

		mDemo = prefs.getBoolean("demo", false);
		if (mDemo) {
			return;
		}
		// On the first load nothing is cached yet, so the stored credentials are taken as they
		// are.
		if (mUser == null || mPass == null) {
			mUser = user;
			mPass = pass;
		} else {
			// Any difference drops the stored uid and token, so the reads below return null and
			// the next request must authorize. For example, a missing stored password gives pass
			// == null, and mPass.equals(null) is false, so that counts as a change.
			if (!mUser.equals(user) || !mPass.equals(pass)) {
				Editor editor = prefs.edit();
				editor.remove("gatekeeper_uid");
				editor.remove("gatekeeper_token");
				editor.commit();
				mUser = user;
				mPass = pass;
			}
		}
		// getString throws ClassCastException when the key holds another type, such as the int
		// written by setDemo; that case is treated as not logged in.
		try {
			mUid = prefs.getString("gatekeeper_uid", null);
		} catch (ClassCastException ex) {
			Log.v("Ralvatia", "Could not load settings", ex);
			mUid = null;
		}
		mToken = prefs.getString("gatekeeper_token", null);
		mCompressData = prefs.getBoolean("compressData", false);
	}

	/**
	 * Replaces the whole capability set; a null list leaves it empty, so can() returns false for
	 * everything.
	 */
	void setCapabilities(List<Capability> capabilities) {
		Editor ce = mContext.getSharedPreferences(CAPABILITY_PREFS,
				Context.MODE_PRIVATE).edit();
		ce.clear();
		if (capabilities != null)
			for (Capability capability : capabilities) {
				ce.putBoolean(capability.toString(), true);
			}
		ce.commit();
	}

	/**
	 * Replaces all categories; if two entries share a key, the later value wins in the editor.
	 */
	void setCategories(List<KeyVal<String>> categories) {
		Editor ce = mContext.getSharedPreferences(CATEGORY_PREFS,
				Context.MODE_PRIVATE).edit();
		ce.clear();
		if (categories != null)
			for (KeyVal<String> cat : categories) {
				ce.putString(cat.getKey(), cat.getVal());
			}
		ce.commit();
	}

	/**
	 * The template databases are replaced only when the result carries those lists; a null list
	 * keeps what is stored. Config keys are always cleared and rewritten, so getConfig returns ""
	 * for a present key and null for an absent one.
	 */
	private void setConfig(Result result) {
		if (result.absenceTemplates != null) {
			List<AbsenceTemplate> filteredTemplates = filterTemplates(
					result.absenceTemplates, Locale.getDefault().getLanguage());
			AbsenceTemplateDbAdapter templateDbAdapter = new AbsenceTemplateDbAdapter(
					mContext).open();
			templateDbAdapter.setAdminItems(filteredTemplates);
			templateDbAdapter.close();
		}
		if (result.activityTemplates != null)
		{
			ActivityTemplateDbAdapter activityTemplateDbAdapter =
					new ActivityTemplateDbAdapter(mContext).open();
			activityTemplateDbAdapter.setTemplates(result.activityTemplates);
			activityTemplateDbAdapter.close();
		}
		Editor ce = mContext.getSharedPreferences(CONFIG_PREFS,
				Context.MODE_PRIVATE).edit();
		ce.clear();
		if (result.configs != null)
			for (Config cfg : result.configs) {
				ce.putString(cfg.toString(), "");
			}
		ce.commit();
	}

	/**
	 * A template with an empty language is kept for every locale; any other is kept only when its
	 * language matches, ignoring case. With device language "de", templates tagged "", "DE" and
	 * "en" keep the first two.
	 */
	private List<AbsenceTemplate> filterTemplates(
			List<AbsenceTemplate> allTemplates, String language) {
		List<AbsenceTemplate> result = new ArrayList<AbsenceTemplate>();
		for (AbsenceTemplate template : allTemplates) {
			if (!template.getLanguage().isEmpty()) {
				if (!template.getLanguage().equalsIgnoreCase(language)) {
					continue;
				}
			}
			result.add(template);
		}
		return result;
	}

	public String getConfig(Config key) {
		return mContext.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
				.getString(key.toString(), null);
	}

	/**
	 * When already authorized, the callback runs at once on the caller's thread. Otherwise an
	 * AuthorizationTask runs on the serial executor, so queued authorizations run one at a time,
	 * and it is tracked in runningTasks so cancelAll can stop it.
	 */
	@SuppressLint("NewApi")
	public void getToken(boolean freshToken, final AuthorizedCallback callback) {
		if (isAuthorized()) {
			callback.authorized(GKError.NONE, true);
		} else {
			if (mLogoutRequested) {
				Log.v("Ralvatia", "Not logging in, user requested to log out.");
				callback.authorized(GKError.NONE, false);
				return;
			}
			Log.v("Ralvatia", "authorizing.");
			String androidId = Secure.getString(mContext.getContentResolver(),
					Secure.ANDROID_ID);
			AuthorizationTask authorizationTask = new AuthorizationTask(
					mContext, this, freshToken, mUser, mPass, mClientKey,
					callback, androidId);
			runningTasks.put(authorizationTask, true);
			authorizationTask.executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, new String[] {});
		}
	}

	/**
	 * Blocking variant that runs the Authorizer on the calling thread. It holds this instance's
	 * monitor throughout, which is also the lock of both signRequest overloads, so signing waits
	 * until it finishes.
	 */
	public void getTokenSynchronous() {
		synchronized (this) {
			if (!isAuthorized() && !mLogoutRequested) {
				// Only the thread that takes the authorizing role gets true; the others build a
				// skipped result, which getTokenCallback just logs.
				if (waitDoAuthorize()) {
					// A logout during the wait aborts the run, and the waiters are released.
					if (mLogoutRequested) {
						stoppedAuthorizing();
						return;
					}
					Authorizer authorizer = new Authorizer();
					Result authorizerResult = authorizer.Authorize(mContext,
							this, mUser, mPass, mClientKey);
					getTokenCallback(authorizerResult, null);
				} else {
					Result authorizerResult = new Result();
					authorizerResult.authSkipped = true;
					getTokenCallback(authorizerResult, null);
				}
			}
		}
	}

	/**
	 * Monitor for isAuthorizing and for the wait/notify between the authorizing thread and the
	 * threads waiting on it.
	 */
	final Object waitAuthorizeLock = new Object();

	/**
	 * Returns false when already authorized. If another thread is authorizing, it waits up to
	 * 10000 ms or until stoppedAuthorizing notifies, then resets the flag and returns false, so
	 * after a timeout the next caller can take over. An interrupt is treated like a timeout.
	 */
	public boolean waitDoAuthorize() {
		synchronized (waitAuthorizeLock) {
			if (isAuthorized()) {
				return false;
			}
			if (isAuthorizing) {
				try {
					Log.v("Ralvatia",
							"Someone is authorizing... Waiting for them to finish");
					waitAuthorizeLock.wait(10000);
				} catch (InterruptedException e) {
				}
				isAuthorizing = false;
				Log.v("Ralvatia", "Stopped waiting for authorization");
				return false;
			} else {
				isAuthorizing = true;
			}
		}
		return true;
	}

	/**
	 * On success, waiting threads are released and callback is invoked later by
	 * OwnDetailsCallback, once own details are loaded. On failure they are released here and the
	 * callback gets the result's error; a skipped run changes no state.
	 */
	public void getTokenCallback(Result result, AuthorizedCallback callback) {
		if (!result.authSkipped) {
			mToken = result.token;
			mUid = result.uid;
			setCapabilities(result.capabilities);
			setCategories(result.categories);
			setConfig(result);
			SharedPreferences prefs = mContext.getSharedPreferences(
					"com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("gatekeeper_uid", result.uid);
			editor.putBoolean("compressData", result.compressionSupported);
			editor.putString("ussd_transfer_code",
					result.ussdTransferCode);
			editor.putInt("default_phone_type",
					result.defaultPhoneType);
			mCompressData = result.compressionSupported;
			// The token and client key are persisted only when the server returned a uid.
			if (result.uid != null) {
				editor.putString("gatekeeper_token", result.token);
				if (result.clientKey != null) {
					mClientKey = result.clientKey;
					editor.putString("client_key", mClientKey);
					// Once a client key exists, the real password is replaced in memory by a fixed
					// mask, and that mask is what gets encrypted into preferences just below.
					mPass = "##########";
				}
			}
			editor.putString("ad_password",
					LocalEncryption.encryptString(mContext, mPass));
			editor.commit();
			// The success path returns here; the callback is left to OwnDetailsCallback so it runs
			// after own details have loaded.
			if (isAuthorized()) {
				OwnDetailsProvider.update(mContext, new OwnDetailsCallback(callback,
						result.error));
				Intent i = new Intent(LOGGED_IN);
				mContext.sendBroadcast(i);
				return;
			} else {
				stoppedAuthorizing();
				Log.v("Ralvatia", "Authorization run completed. Success? "
						+ isAuthorized());
			}
		} else {
			Log.v("Ralvatia", "Skipped authorization. We are authorized: "
					+ isAuthorized());
		}
		// Reached by failed and skipped runs; the success path returned above.
		if (callback != null)
			callback.authorized(result.error, isAuthorized());
	}

	/**
	 * Must run after every authorization attempt, or other threads stay in waitDoAuthorize until
	 * their 10 second wait ends.
	 */
	void stoppedAuthorizing() {
		synchronized (waitAuthorizeLock) {
			isAuthorizing = false;
			Log.v("Ralvatia", "Releasing all threads waiting for auth.");
			waitAuthorizeLock.notifyAll();
		}
	}

	public synchronized String signRequest(String url) {
		return signRequest(url, mToken);
	}

	/**
	 * Signs with the given token, e.g. the one that a running authorization has just received.
	 */
	public synchronized String signRequest(String url, String token) {
		// Returns null when there is no token, which callers treat as not authorized. Otherwise it
		// appends "?device=…&time=…&user=…&digest=…", so url must not already have a query string.
		if (token == null)
			return null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Timestamps of signed requests must be strictly increasing
			long time = System.currentTimeMillis();
			// For example, two calls in the same millisecond 1000 get times 1000 and 1001.
			// lastRequestTime is shared, and both overloads are synchronized on this instance.
			if (time <= lastRequestTime)
				time = lastRequestTime + 1;
			lastRequestTime = time;
			String timeString = Long.toString(time);
			Log.d("Ralvatia", "Time: " + timeString);
			String androidId = Secure.getString(mContext.getContentResolver(),
					Secure.ANDROID_ID);
			// The bytes use the platform default charset.
			byte[] hash = md.digest((SECRET + token + timeString).getBytes());
			// The 32-byte digest becomes 64 uppercase hex characters, which URL encoding leaves as
			// they are.
			String hashString = asHex(hash);
			hashString = URLEncoder.encode(hashString, "UTF-8");

			String auth = "?device=" + androidId + "&time=" + timeString
					+ "&user=" + URLEncoder.encode(mUser, "iso8859-1")
					+ "&digest=" + hashString;

			return url + auth;
		} catch (NoSuchAlgorithmException ex) {
			Log.e("Ralvatia", "Invalid algorithm chosen.", ex);
		} catch (UnsupportedEncodingException ex) {
			Log.e("Ralvatia", "Invalid encoding chosen.", ex);
		}
		return null;
	}

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Masking with 0xFF is needed because Java bytes are signed. For example, byte -81 becomes
	 * 175, which gives hexArray[10] = 'A' and hexArray[15] = 'F'; without the mask, -81 >>> 4
	 * would be a huge index.
	 */
	public static String asHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Last timestamp used by signRequest; read and written only inside its synchronized body.
	 */
	long lastRequestTime = 0;

	/**
	 * Builds the signed URL of the request endpoint; it returns null under the same condition as
	 * signRequest.
	 */
	public String prepareUrl() {
		String serverUrl = mContext.getSharedPreferences(
				"com.ralvatia.zymo_preferences", Context.MODE_PRIVATE).getString(
				SERVER_URL, "");
		serverUrl += "/Do.action";
		return signRequest(serverUrl);
	}

	PersistentConnectionHandler mPersistentConnectionHandler;
	WeakReference<PersistentConnectionStateListener> mPersistentConnectionStateListener;

	/**
	 * Weak keys let finished tasks be garbage-collected without explicit removal; the Boolean
	 * values are never read.
	 */
	final WeakHashMap<AsyncTask<?, ?, ?>, Boolean> runningTasks = new WeakHashMap<AsyncTask<?, ?, ?>, Boolean>();

	/**
	 * Checks run in order: offline, no uid, then unsigned URL. commitTokenAndRetry becomes
	 * OnRequestError's one retry permission; the public overloads pass true and resends pass
	 * false. trackTask decides whether cancelAll may cancel the task.
	 */
	@SuppressLint("NewApi")
	private void sendRequest(final int requestId, final GateKeeperRequest cmd,
			final String descriptor, final Callback callback,
			final boolean blocking, final boolean commitTokenAndRetry,
			final boolean trackTask) {
		if (isOffline()) {
			callback.handleResult(requestId, GKError.OFFLINE, null);
		} else if (mUid == null) {
			callback.handleResult(requestId, GKError.OFFLINE, null);
		} else {
			String url = prepareUrl();
			if (url == null) {
				callback.handleResult(requestId, GKError.COULD_NOT_AUTHORIZE,
						null);
				Navigator.loggedOut(mContext);
			} else {
				OnRequestError onRequestError = new OnRequestError(cmd,
						blocking, descriptor, commitTokenAndRetry);
				SendRequestTask sendRequestTask = new SendRequestTask(mContext, url,
						cmd, mCompressData, callback, onRequestError,
						requestId, descriptor, blocking);
				if (trackTask)
					runningTasks.put(sendRequestTask, true);
				// executeOnExecutor exists from API 11; the thread pool runs requests in parallel,
				// unlike the serial executor used for authorization.
				if (Build.VERSION.SDK_INT >= 11) {
					sendRequestTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] {});
				} else {
					sendRequestTask.execute(new Boolean[] {});
				}
			}
		}
	}

	/**
	 * The request is dropped without notice when no connection is open.
	 */
	public void requestViaPersistentConnection(GateKeeperRequest cmd) {
		if (mPersistentConnectionHandler == null || !mPersistentConnectionHandler.isConnected())
			return;
		mPersistentConnectionHandler.sendMessage(mContext, cmd);
	}

	public void sendRequest(int requestId, GateKeeperRequest cmd,
			int descriptorId, Callback callback, boolean blocking) {
		String descriptor = mContext.getString(descriptorId);
		sendRequest(requestId, cmd, descriptor, callback, blocking, true, true);
	}

	public void sendRequest(int requestId, GateKeeperRequest cmd,
			String descriptor, Callback callback, boolean blocking) {
		sendRequest(requestId, cmd, descriptor, callback, blocking, true, true);
	}

	/**
	 * Same as sendRequest, but the task is not put in runningTasks, so cancelAll leaves it
	 * running.
	 */
	public void sendRequestNoAbort(int requestId, GateKeeperRequest cmd,
			int descriptorId, Callback callback, boolean blocking) {
		String descriptor = mContext.getString(descriptorId);
		sendRequest(requestId, cmd, descriptor, callback, blocking, true, false);
	}

	/**
	 * One instance per request. It is the task's error callback, the AuthorizedCallback for a
	 * re-authorization, and the GetGateKeeperPathTask callback, carrying what is needed to resend
	 * the same command.
	 */
	class OnRequestError implements ErrorCallback, AuthorizedCallback,
			GetGateKeeperPathTask.Callback {
		Callback mCallback;
		String mUrl, mDescription;
		GateKeeperRequest mCommand;
		int mRequestId;
		boolean mBlocking, doRetry;

		public OnRequestError(GateKeeperRequest cmd, boolean blocking,
				String descriptor, boolean retry) {
			mCommand = cmd;
			mBlocking = blocking;
			mDescription = descriptor;
			doRetry = retry;
		}

		@Override
		public void OnSendRequestError(String url, Callback callback,
				int requestId, GKError error) {
			mCallback = callback;
			mRequestId = requestId;
			mUrl = url;
			String oldToken = mToken;
			synchronized (OnRequestError.class) {
				if (oldToken != mToken) {
					Log.v("Ralvatia",
							"Authentication token has changed, resending with new token.");
					sendRequest(mRequestId, mCommand, mDescription, mCallback,
							mBlocking, false, true);
				} else {
					// An authorization error clears uid and token. The first time, it asks for a
					// fresh token with itself as the callback; after the retry has been used, it
					// reports the error and navigates to the logged-out state.
					if (error == GKError.COULD_NOT_AUTHORIZE) {
						Log.v("Ralvatia", "Not authorized, authorizing now...");
						mUid = null;
						mToken = null;
						if (doRetry) {
							doRetry = false;
							getToken(true, this);
						} else {
							Log.v("Ralvatia",
									"Could not authorize, bailing.");
							mCallback
									.handleResult(mRequestId, error, null);
							Navigator.loggedOut(mContext);
						}
					} else if (error == GKError.COULD_NOT_REACH_SERVER) {
						if (doRetry) {
							Log.v("Ralvatia",
									"Server could not be reached, retrying.");
							sendRequest(mRequestId, mCommand, mDescription,
									mCallback, mBlocking, false, true);
						} else {
							Log.v("Ralvatia",
									"Server could not be reached, bailing.");
							mCallback
									.handleResult(mRequestId, error, null);
						}
					} else {
						Log.v("Ralvatia",
								"Request failed (" + error.toString() + ").");
						mCallback.handleResult(mRequestId, error, null);
					}
				}
			}
		}

		@Override
		public void authorized(GKError error, boolean authorized) {
			if (authorized) {
				loadSettings();
				sendRequest(mRequestId, mCommand, mDescription, mCallback,
						mBlocking, false, true);
			} else {
				Log.v("Ralvatia", "Authentication failed.");
				if (error == GKError.NONE) {
					mCallback.handleResult(mRequestId, GKError.OFFLINE, null);
				} else {
					Log.v("Ralvatia", "Not authorized");
					mUid = null;
					mToken = null;
					mCallback.handleResult(mRequestId,
							GKError.COULD_NOT_AUTHORIZE, null);
					Navigator.loggedOut(mContext);
				}
			}
		}

		@Override
		public void gateKeeperPathResult(boolean result) {
			if (result) {
				Log.v("Ralvatia", "GateKeeper path updated.");
				mUid = null;
				mToken = null;
				getToken(true, this);
			} else {
				Log.v("Ralvatia",
						"Could not get path to GateKeeper, we are probably offline.");
				mCallback.handleResult(mRequestId,
						GKError.COULD_NOT_REACH_SERVER, null);
			}
		}

	}

	/**
	 * Messages that start with "<?xml" are ignored. Others are split at the first space into
	 * action and content: "call 12 34" gives action "call" and content "12 34". A message with no
	 * space is logged and dropped.
	 */
	public void establishPersistentConnection(String... requestItems) {
		mPersistentConnectionHandler = new PersistentConnectionHandler(new PersistentConnectionHandler.MessageHandler() {
			@Override
			public void onMessage(String message) {
				if (message.startsWith("<?xml"))
					return;
				int p = message.indexOf(' ');
				String action, content;
				if (p == -1) {
					Log.w("Ralvatia",
							"No action detected, ignoring push from persistent connection: "
									+ message);
					return;
				} else {
					action = message.substring(0, p);
					content = message.substring(p + 1);
				}
				MessageDistributor.distributeMessage(mContext, action, content);
			}

			@Override
			public void onConnectionChanged(boolean isConnected) {
				Log.v("Ralvatia", "Persistent connection state changed (" + (isConnected ? "connected" : "offline") + ")");
				// The listener is held only weakly, so a collected listener simply stops being
				// notified.
				if (mPersistentConnectionStateListener != null) {
					PersistentConnectionStateListener listener = mPersistentConnectionStateListener.get();
					if (listener != null) {
						listener.persistentConnectionStateChanged(isConnected);
					}
				}
			}
		}, this);
		try {
			mPersistentConnectionHandler.connect(mContext, createPersistentConnectionRequest(requestItems), mCompressData);
		} catch (MalformedURLException e) {
			Log.w("Ralvatia", "Could not establish persistent connection", e);
		} 
	}

	public void setPersistentConnectionStateListener(
			PersistentConnectionStateListener listener) {
		mPersistentConnectionStateListener = new WeakReference<PersistentConnectionStateListener>(
				listener);
	}

	/**
	 * Builds one "set" element with a persistentconnectionsubscription child per item; no items
	 * give an empty set.
	 */
	private GateKeeperRequest createPersistentConnectionRequest(String... requestItems)  {
		GateKeeperRequest request = new GateKeeperRequest();
		Element element = request.createElement("set");
		for (String item : requestItems) {
			Element subscriptionItem = request.createElement("persistentconnectionsubscription");
			subscriptionItem.setAttribute("type", item);
			element.appendChild(subscriptionItem);
		}
		request.addElement(element);
		return request;
	}

	/**
	 * Completes a successful authorization once own details are loaded, then passes the result to
	 * the original callback.
	 */
	private class OwnDetailsCallback implements
			OwnDetailsProvider.Callback {
		AuthorizedCallback callback;
		GKError error;

		OwnDetailsCallback(AuthorizedCallback callback, GKError error) {
			this.callback = callback;
			this.error = error;
		}

		/**
		 * Releases threads waiting for authorization only after own details are loaded, then
		 * publishes line state if that capability was granted, and has an agent's contact center
		 * state fetched.
		 */
		@Override
		public void ownDetailsUpdated() {
			synchronized (waitAuthorizeLock) {
				stoppedAuthorizing();
			}
			C2DMProvider.getInstance(getContext()).publish(null, false);
			if (can(Capability.publishLinestate)) {
				String normalizedNumber = PhoneCallReceiver.getCallState(getContext());
				PhoneStatePublisher.publish(getContext(), normalizedNumber);
			}
			ContactCenter.refreshState(getContext());
			if (callback != null)
				callback.authorized(error, isAuthorized());
		}
	}

	public void disconnectPersistentConnection() {
		if (mPersistentConnectionHandler != null) {
			mPersistentConnectionHandler.disconnect();
		}
	}

	/**
	 * cancel(true) may interrupt running tasks; the map is cleared afterwards, so each task is
	 * cancelled only once.
	 */
	public void cancelAll() {
		for (AsyncTask<?, ?, ?> task : runningTasks.keySet()) {
			task.cancel(true);
		}
		runningTasks.clear();
	}

	/**
	 * Connecting counts as online, and only Wi-Fi and mobile networks are checked, so a device on
	 * another network type reports offline.
	 */
	public boolean isOffline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = wifiNetwork != null ? wifiNetwork
				.isConnectedOrConnecting() : false;
		NetworkInfo mobileNetwork = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = mobileNetwork != null ? mobileNetwork
				.isConnectedOrConnecting() : false;
		return !isWifiConn && !isMobileConn;
	}

	/**
	 * Sends on the calling thread, at most twice. An authorization error triggers a synchronous
	 * re-authorization and a newly signed URL; any other error is resent once with the same URL.
	 * The returned error is the one from the last send.
	 */
	public ResultBundle<String> sendRequestSynchronous(GateKeeperRequest cmd) {
		if (isOffline() || mLogoutRequested) {
			return new ResultBundle<String>(null, GKError.OFFLINE);
		}
		String url = prepareUrl();
		// A missing uid or an unsigned URL means a synchronous authorization is needed before the
		// first send.
		if (mUid == null || url == null) {
			Log.v("Ralvatia", "UID: " + mUid + ", URL: " + url);
			getTokenSynchronous();
			// A logout requested during the authorization is reported as OFFLINE, not as an
			// authorization failure.
			if (mLogoutRequested) {
				return new ResultBundle<String>(null, GKError.OFFLINE);
			}
			url = prepareUrl();
			if (url == null) {
				return new ResultBundle<String>(null,
						GKError.COULD_NOT_AUTHORIZE);
			}
		}
		RequestSender sender = new RequestSender();
		String xml = sender.sendRequest(mContext, cmd, url, mCompressData);
		if (sender.getError() != GKError.NONE) {
			if (sender.getError() == GKError.COULD_NOT_AUTHORIZE) {
				Log.v("Ralvatia", "Could no authorize");
				mUid = null;
				mToken = null;
				getTokenSynchronous();
				if (mLogoutRequested) {
					return new ResultBundle<String>(null, GKError.OFFLINE);
				}
				url = prepareUrl();
				if (url == null) {
					return new ResultBundle<String>(null,
							GKError.COULD_NOT_AUTHORIZE);
				}
			}
			xml = sender.sendRequest(mContext, cmd, url, mCompressData);
		}
		return new ResultBundle<String>(xml, sender.getError());
	}
}
