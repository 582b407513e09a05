/*
 * Registers the device with Google Cloud Messaging and keeps the resulting registration ID in
 * private preferences, tagged with the app's version code. The single shared instance is rebound
 * to the latest Context on every getInstance call, so publish must come after it. publish either
 * reuses a stored ID or starts a background registration. The result of that registration flows
 * through registered, which stores it, reports it to the server through Actions and hands it once
 * to the pending callback.
 */
package com.ralvatia.zymo.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.phoneActions.Actions;

import java.io.IOException;

public class C2DMProvider implements Actions.RegisterC2DMCallback {
	
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
		
	private static C2DMProvider instance = null;

	private static final String APP_VERSION = "app_version";
	/**
	 * Receives the registration ID, or null when registration failed.
	 */
	public interface RegisterCallback {
		public void deviceRegistered(Context context, String regid);
	}
	
	/**
	 * Every call replaces the stored Context and GCM handle, so later background work uses the
	 * last caller's Context.
	 */
	public static C2DMProvider getInstance(Context context) {
		if (instance == null) {
			instance = new C2DMProvider();
		}
		
		instance.init(context);
		
		return instance;
	}
	
	private C2DMProvider() {
		
	}

	/**
	 * Token used to identify the phone, which must be stored on the server and
	 * also in preferences to be able to send messages.
	 */
	private static final String REGISTRATION_ID = "registration_id";

	private Context mContext;
	private RegisterCallback mCallback;
	private GoogleCloudMessaging mGcm;	

	/**
	 * Runs on the AsyncTask's background thread. The ID is stored before sendToServer because that
	 * method reads it back from preferences. A null ID clears the stored key, so the next publish
	 * registers again. The callback is dropped after one use so a later registration does not call
	 * it again.
	 */
	public void registered(String registrationID) {
		
		Log.v("Ralvatia", "Registered with id: " + registrationID);
		
		storeRegistrationID(mContext, registrationID);
		if (registrationID != null) {
			sendToServer();
		}
		
		if (mCallback != null) {
			mCallback.deviceRegistered(mContext, registrationID);
			mCallback = null;
		}
	}

	/**
	 * Returns null when no ID is stored or when the stored version code differs from the running
	 * one. For example, stored 7 and installed 8 makes publish register afresh after an upgrade.
	 */
	private String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(C2DMProvider.class.getSimpleName(), Context.MODE_PRIVATE);
		String regID = prefs.getString(REGISTRATION_ID, null);

		if (regID == null || regID.length() == 0) {
			return null;
		}

		int oldVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (oldVersion != currentVersion) {
			return null;
		}
		
		return regID;
	}

	private void storeRegistrationID(Context context, String regID) {
		final SharedPreferences prefs = context.getSharedPreferences(C2DMProvider.class.getSimpleName(), Context.MODE_PRIVATE);
		int currentVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REGISTRATION_ID, regID);
		editor.putInt(APP_VERSION, currentVersion);
		editor.commit();
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
	        Log.e("ERR", e.getStackTrace().toString());
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void unregistered() {
		doRegister();
	}

	private void init(Context context) {
		this.mContext = context;
		mGcm = GoogleCloudMessaging.getInstance(mContext.getApplicationContext());
	}

	/**
	 * Only the path that registers keeps the callback; with a valid stored ID the callback runs at
	 * once on the caller's thread. Any exception is logged and not thrown.
	 */
	public void publish(RegisterCallback callback, boolean forceReregister) {
		try {
			String regId = getRegistrationID(mContext);
			if (regId == null || forceReregister) {
				mCallback = callback;
				doRegister();
			} else {
				if (callback != null) {
					callback.deviceRegistered(mContext, regId);
				}
				sendToServer();
			}
		}
		catch (Exception e) {
			Log.w("Ralvatia", "Could not register for GCM", e);
	        Log.e("ERR", e.getStackTrace().toString());
		}
	}

	private void sendToServer() {
		Auth auth = Auth.getInstance(mContext);
		new Actions(auth).registerC2DMAsync(this, getRegistrationID(mContext), false);		
	}

	private void doRegister() {
		registerInBackground();
	}

	private void registerInBackground() {
    	@SuppressWarnings("unchecked")
		AsyncTask<Integer, Integer, Integer> initTask = new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					String regId = mGcm.register(SENDER_ID);
					registered(regId);
					return null;
				} catch (IOException e) {
					Log.w("Ralvatia", "Could not get GCM registration ID", e);
			        Log.e("ERR", e.getStackTrace().toString());
				}
				
				registered(null);
				return null;
			}	
		};
		
		initTask.execute(null, null, null);
	}

	@Override
	public void c2dmRegistered() {
	}
	
}
