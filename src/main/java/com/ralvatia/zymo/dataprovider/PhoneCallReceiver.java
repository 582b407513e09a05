/*
 * Tracks the device's call state from telephony broadcasts and turns each change into app-side
 * effects. onReceive stores the latest state and number in the "phone" preferences. For an
 * authorized user it then shows or hides the call overlay card, refreshes the dock and
 * contact-center state, starts caller identification on ringing, and pushes the state to
 * registered listeners and to the line-state publisher. The static getters read those stored
 * values, so getCallState, isInCall and publishState report the last broadcast received rather
 * than querying telephony. Dial broadcasts, which carry no state, only mark a second call when the
 * phone is already off hook.
 */
package com.ralvatia.zymo.dataprovider;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DockNotification;
import com.ralvatia.zymo.contactCenter.CallbackWrapup;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.phone.ActiveCallActivity;
import com.ralvatia.zymo.phone.Phone;
import com.ralvatia.zymo.phone.PhoneOverlayCardService;
import com.ralvatia.zymo.phoneActions.PhoneStatePublisher;

import java.util.Timer;
import java.util.WeakHashMap;

public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Keys in the "phone" preferences for the last broadcast state and number; other classes read
	 * them through getCallState and getPhoneNumber.
	 */
	public static final String PHONE_STATE = "phone_state";
	public static final String PHONE_NUMBER = "phone_number";
	/**
	 * Kept in its own preferences file, named after this class, and holds a time in milliseconds
	 * rather than a flag.
	 */
	private static final String AUTOPICK_CALL = "autopick_call";

	public interface PhoneCallListener {
		void phoneRinging(String number);

		void phoneIdle();

		void phoneBusy(String number);
	}

	public static final String CC_WRAPUP_WHEN_IDLE = "cc_wrapup_when_idle";

	/**
	 * Listeners are keyed by class name, so at most one listener per class is held: registering a
	 * second instance of the same class replaces the first, and removeListener drops whichever
	 * instance of that class is stored.
	 */
	static WeakHashMap<String, PhoneCallListener> listeners = new WeakHashMap<String, PhoneCallListener>();

	public static void setListener(PhoneCallListener phoneCallListener) {
		listeners.put(phoneCallListener.getClass().getName(), phoneCallListener);
	}

	public static void removeListener(PhoneCallListener phoneCallListener) {
		listeners.remove(phoneCallListener.getClass().getName());
	}

	private static void publishRinging(String number) {
		for (PhoneCallListener listener : listeners.values()) {
			if (listener != null) {
				listener.phoneRinging(number);
			}
		}
	}

	private static void publishIdle() {
		for (PhoneCallListener listener : listeners.values()) {
			if (listener != null) {
				listener.phoneIdle();
			}
		}
	}

	private static void publishBusy(String number) {
		for (PhoneCallListener listener : listeners.values()) {
			if (listener != null) {
				listener.phoneBusy(number);
			}
		}
	}

	/**
	 * The flag is cleared again by onReceive on the next idle broadcast.
	 */
	public static void scheduleContactCenterWrapup(Context context, boolean flag) {
		SharedPreferences.Editor edit = context.getSharedPreferences("phone", Context.MODE_PRIVATE).edit();
		edit.putBoolean(CC_WRAPUP_WHEN_IDLE, flag);
		edit.commit();
	}

	/**
	 * Stamps the current time; a ringing broadcast that arrives within the next 10 seconds answers
	 * the call automatically.
	 */
	public static void setAutopickCall(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PhoneCallReceiver.class.getCanonicalName(), Context.MODE_PRIVATE).edit();
		edit.putLong(AUTOPICK_CALL, System.currentTimeMillis());
		edit.commit();
	}

	private static void autopickCall(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PhoneCallReceiver.class.getCanonicalName(), Context.MODE_PRIVATE);
		long last = sharedPreferences.getLong(AUTOPICK_CALL, 0);
		// The call is answered only if the stamp is less than 10000 ms old: stamped at t and
		// ringing at t+4000 picks up, ringing at t+12000 does not, and the default of 0 never
		// qualifies.
		if ((System.currentTimeMillis() - last) < 10000) {
			Phone.pickCall(context);
		}

	}

	Timer presenceTimer;
	long lastPresenceSent = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Auth auth = Auth.getInstance(context);
		String state = intent.getStringExtra("state");
		if (state == null) {
			// No state: a number is being dialed
			handleDialEvent(auth, context);
		} else {
			// The state and number are saved before the authorization check, so the stored call
			// state stays current even while no user is logged in.
			String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			SharedPreferences sharedPreferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString(PHONE_STATE, state);
			edit.putString(PHONE_NUMBER, phoneNumber);
			// Any idle broadcast ends a second call that handleDialEvent marked.
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				edit.putBoolean(SECOND_CALL, false);
			}
			edit.commit();
			if (!auth.isAuthorized()) {
				return;
			}
			Phone.setForceCall(context, false);
			setPhoneOverlay(context, phoneNumber, state);
			DockNotification.updateDock(context);

			// Ringing skips the contact-center refresh; every other state triggers it.
			if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				ContactCenter.refreshState(context);
			}
			getId(context, state, phoneNumber);
			// If a listener or the publisher throws, the error is logged and the remaining steps
			// for this broadcast are skipped; the preferences written above are kept.
			try {
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					Log.v("Ralvatia", "Phone is idle");
					publishIdle();
					if (sharedPreferences.getBoolean(CC_WRAPUP_WHEN_IDLE, false)) {
						edit = sharedPreferences.edit();
						edit.putBoolean(CC_WRAPUP_WHEN_IDLE, false);
						edit.commit();

					}
					sendPresence(auth, "idle");
				} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
					Log.v("Ralvatia", "Phone is talking");
					publishBusy(phoneNumber);
					sendPresence(auth, "busy");
				} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
					Log.v("Ralvatia", "Phone is ringing");
					publishRinging(phoneNumber);
					sendPresence(auth, "alerting");

					// Runs after the ringing listeners and presence, and answers only within the
					// setAutopickCall window.
					autopickCall(context);

				}
			} catch (Exception e) {
				android.util.Log.e("Ralvatia", "Unexpected error when publishing status", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	/**
	 * States are dropped silently unless the user has the publishLinestate capability.
	 */
	private static void sendPresence(Auth auth, String phoneState) {
		if (auth.can(Capability.publishLinestate)) {
			PhoneStatePublisher.publish(auth.getContext(), phoneState);
		}
	}


	private void ccShowCalls(Context context) {

		if (ContactCenter.hasCallOnHold(context)) {
			Intent intent = new Intent(context, ActiveCallActivity.class);
			context.startActivity(intent);
		}
	}

	private void ccWrapup(Context context) {

		// also check if there is (still) a call on hold if so don't wrapup.
		if (!CallbackWrapup.showing && !ContactCenter.hasCallOnHold(context)) {
			CallbackWrapup.showing = true;
			Intent intent = new Intent(context, CallbackWrapup.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	/**
	 * Applies only with a transfer capability, and relies on the state stored by an earlier
	 * broadcast, because a dial broadcast has no state of its own.
	 */
	private void handleDialEvent(Auth auth, Context context) {
		if (auth.can(Capability.callTransfer) || auth.can(Capability.USSDTransfer)) {
			// Dialing while already off hook is treated as a second call
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(getCallState(context))) {
				SharedPreferences.Editor edit = context.getSharedPreferences("phone", Context.MODE_PRIVATE).edit();
				edit.putBoolean(PhoneCallReceiver.SECOND_CALL, true);
				edit.commit();
				if (auth.isAuthorized()) {
					if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
						context.startService(new Intent(context, PhoneOverlayCardService.class));
					}
				}
			}
		}
	}

	/**
	 * Off hook always starts the overlay card and ringing starts it only with the
	 * idAlertingCCCalls capability; every other state, idle included, stops it, and the stop is
	 * sent twice, the second time 500 ms later on the main thread.
	 */
	public static void setPhoneOverlay(Context context, String phoneNumber, String state) {
		/* Overlay permission is not needed below API 23; API 26 is let through even without it. */
		if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context) || (!Settings.canDrawOverlays(context) && Build.VERSION.SDK_INT == 26)) {
			Intent psIntent = new Intent(context, PhoneOverlayCardService.class);
			psIntent.putExtra("number", phoneNumber);
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) || TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				Log.v("Ralvatia", "Publish phone overlay");
				Auth auth = Auth.getInstance(context);
				if (auth.can(Capability.idAlertingCCCalls) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
					context.startService(psIntent);
				}
			} else {
				Log.v("Ralvatia", "Hide phone overlay");
				context.stopService(psIntent);
				new Handler(Looper.getMainLooper()).postDelayed(() -> context.stopService(psIntent), 500);
			}
		}
	}

	public static void publishState(Auth authInstance) {
		/*
		 * There is no intent to read the state from here, so read it from local storage instead.
		 */
		Context context = authInstance.getContext();
		// Before any broadcast has been stored, getCallState defaults to idle, so idle is what
		// gets sent.
		sendPresence(authInstance, getCallState(context));
	}

	public static String getCallState(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return sharedPreferences.getString(PHONE_STATE, TelephonyManager.EXTRA_STATE_IDLE);
	}

	public static String getPhoneNumber(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		// Returns null until a state broadcast has been stored, and also when the last broadcast
		// carried no number.
		return sharedPreferences.getString(PHONE_NUMBER, null);
	}

	public static boolean isInCall(Context context) {
		return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(getCallState(context));
	}

	public static final String SECOND_CALL = "second_call";

	public static boolean hasSecondCall(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PhoneCallReceiver.SECOND_CALL, false);
	}

	/**
	 * On idle, cancels notification 15 and clears the cached caller-id name and number. On ringing
	 * with a known number, caches the number and starts IDService to look it up. Off hook changes
	 * nothing here.
	 */
	private void getId(Context context, String state, String phoneNumber) {
		NotificationManager nm;
		Intent intent;
		SharedPreferences.Editor edit;
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(15);
			edit = context.getSharedPreferences("phone", Context.MODE_PRIVATE).edit();
			edit.remove("call_id_name");
			edit.remove("call_id_number");
			edit.commit();

		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			if (phoneNumber != null) {
				edit = context.getSharedPreferences("phone", Context.MODE_PRIVATE).edit();
				edit.putString("call_id_number", phoneNumber);
				edit.commit();
				intent = new Intent(context, IDService.class);
				intent.putExtra("number", phoneNumber);
				context.startService(intent);
			}
		}
	}
}
