/*
 * When the phone starts ringing and the contact-center state isn't Offline, starts InfoService,
 * which fetches the current call ids synchronously on its worker thread. If exactly one call comes
 * back, it starts PhoneOverlayServiceCallInfo with the caller's name, or number, and the queue
 * name.
 */
package com.ralvatia.zymo.contactCenter;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.contactCenter.data.UserState;

import java.util.List;

public class CallListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Broadcasts without a state extra are ignored, and among the rest only RINGING acts.
		if (state == null) {
			return;
		}

		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			UserState userState = ContactCenter.getState(context);
			if (userState != UserState.Offline) {
				Intent service = new Intent(context, InfoService.class);
				context.startService(service);
			}
		}
	}

	public static class InfoService extends IntentService {

		public InfoService() {
			super("Contact Center InfoService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			Auth auth = Auth.getInstance(this);
			Actions actions = new Actions(auth);
			// A synchronous request works here because IntentService runs onHandleIntent on a
			// worker thread.
			ResultBundle callIDs = actions.getCallIDSync();
			if (callIDs.error != GKError.NONE) {
				return;
			}
			List calls = (List)callIDs.result;
			if (calls.size() != 1) {
				// Only show info when there is exactly one call
				return;
			}
			CCCallInfo call = (CCCallInfo)calls.get(0);

			String name = call.getCallerID();

			String queueName = call.getQueueName();

			// When the caller id is null or empty, the phone number is shown instead.
			if (name == null || name.length() == 0) {
				name = call.getCallerPhoneNumber();
			}

			Intent service = new Intent(this, PhoneOverlayServiceCallInfo.class);
			service.putExtra("NAME", name);
			service.putExtra("QUEUE", queueName);
			startService(service);
		}
	}
}
