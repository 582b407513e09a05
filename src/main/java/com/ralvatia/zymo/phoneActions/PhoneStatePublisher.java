package com.ralvatia.zymo.phoneActions;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralvatia.zymo.Auth;

/**
 * An {@link IntentService} that publishes the phone state on a separate
 * handler thread.
 */
public class PhoneStatePublisher extends IntentService {
	private static final String ACTION = "com.ralvatia.zymo.phoneActions.action.PUBLISH_STATE";

	private static final String STATE = "com.ralvatia.zymo.phoneActions.action.extra.STATE";

	public PhoneStatePublisher() {
		super("PhoneStatePublisher");
	}

	/**
	 * Only queues the work. The caller returns at once, and the IntentService worker handles
	 * queued states one at a time, in the order they were sent.
	 */
	public static void publish(Context context, String state) {
		// The call state that PhoneCallReceiver keeps, and Auth publishes after sign-in, is
		// TelephonyManager's (IDLE, OFFHOOK, RINGING); the server's words are idle, busy, alerting.
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
			state = "busy";
		else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
			state = "alerting";
		else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
			state = "idle";
		Intent intent = new Intent(context, PhoneStatePublisher.class);
		intent.setAction(ACTION);
		intent.putExtra(STATE, state);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents carrying any other action are ignored.
			if (ACTION.equals(action)) {
				final String state = intent.getStringExtra(STATE);
				handleActionState(state);
			}
		}
	}

	private void handleActionState(String state) {
		Auth mAuth = Auth.getInstance(this);
		Actions mActions = new Actions(mAuth);

		Log.d("AppLog", "Send phone state " + state + "...");
		// This is a blocking call, which is allowed here because onHandleIntent runs off the main
		// thread. A missing extra is passed on as a null state.
		mActions.setPresenceSync(state, null);
		Log.d("AppLog", "Send phone state " + state + "... Done");
	}
}
