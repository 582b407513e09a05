/*
 * Dispatches contact-center push bodies of the form command:arg:arg, matching the command
 * case-insensitively. Depending on the command, it answers a ping, records a logout or a new agent
 * state in ContactCenter, toggles follow-me, or opens a callback, wrap-up or reason-code screen as
 * a new task. Two callback sub-commands are only rebroadcast as intents. A logout raises a
 * notification under tag cc, which cancelCCNotification removes. Screen launches are guarded by
 * static showing flags or a ContactCenter check, so a repeated push does not stack the same
 * screen.
 */
package com.ralvatia.zymo.invocations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.Actions;
import com.ralvatia.zymo.contactCenter.CallbackPopup;
import com.ralvatia.zymo.contactCenter.CallbackWrapup;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.ReasonCodeQueryActivity;
import com.ralvatia.zymo.contactCenter.ReasonCodesQuery;
import com.ralvatia.zymo.contactCenter.StateRefresher;
import com.ralvatia.zymo.contactCenter.data.UserState;

public class ContactCenterHandler {
	private static final String CC_TAG = "cc";

	String queueID;

	public static void handle(Context context, String body) {
		// split drops trailing empty fields, so a:b: gives two parts. Commands that read split[1]
		// or later without a length check throw ArrayIndexOutOfBoundsException when those parts
		// are missing. The exception is state, which catches it.
		String[] split = body.split(":");
		String command = split[0];

		if ("ping".equalsIgnoreCase(command)) {
			Actions actions = new Actions(Auth.getInstance(context));
			actions.pong();
		} else if ("logged_out".equalsIgnoreCase(command)
				|| "exit".equalsIgnoreCase(command)) {
			// Logged out - check if we already had a logged out push
			if (!ContactCenter.didLogOut(context)) {
				// Notify if not
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				String title = context
						.getString(R.string.contact_center);
				String content = context
						.getString(R.string.contact_center_you_have_been_logged_out);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentTitle(title);
				builder.setContentText(content);
				builder.setTicker(title);
				builder.setLargeIcon(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon));
				builder.setSmallIcon(R.drawable.icon_notification);

				Intent intent = new Intent(context, ContactCenter.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent, 0);
				builder.setContentIntent(pendingIntent);

				Notification notification = builder.build();

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE;
				nm.notify(CC_TAG, 0, notification);
			}

			// The state and the logged-out flag are set whether or not the notification was shown.
			ContactCenter.setState(context, UserState.Offline);
			ContactCenter.setLoggedOut(context, true);
		} else if ("state".equalsIgnoreCase(command)) {
			try {
				UserState oldState = ContactCenter.getState(context);
				// The value is trimmed, so state: busy and state:busy match alike. A null parse
				// result is logged rather than stored.
				UserState newState = UserState.parse(split[1].trim());
				// A state equal to the stored one is not written again.
				if (oldState != newState) {
					if (newState == null) {
						Log.e("Ralvatia", "An invalid state was pushed: " + body);
					} else {
						ContactCenter.setState(context, newState);

					}
				}

			} catch (Exception e) {
				Log.e("Ralvatia", "Could not parse state message: " + body, e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		} else if ("follow_me".equalsIgnoreCase(command)) {
			// Example: follow_me:active:555 enables follow-me with 555, starts the StateRefresher
			// service and clears the logged-out flag; without a third part the value is an empty
			// string. Any second part other than active marks the agent logged out, and that
			// comparison is case-sensitive.
			if ("active".equals(split[1])) {
				ContactCenter.setFollowMe(
						context,
						true,
						split.length > 2 ? split[2]
								: "");
				context.startService(new Intent(context, StateRefresher.class));
				ContactCenter.setLoggedOut(context, false);
			} else {
				// We've been logged out
				ContactCenter.setLoggedOut(context, true);
			}
			// Refresh state
			ContactCenter.refreshState(context);
		} else if ("callback".equalsIgnoreCase(command)) {
			if ("offer".equalsIgnoreCase(split[1])) {
				// Example: callback:offer:1:Q7:Sales gives hasmessage true and queue Q7 shown as
				// Sales. The caller is also Q7, because the sixth part is missing. Only the exact
				// string 1 counts as having a message.
				boolean hasmessage = "1".equals(split[2]);
				String id = split[3];
				String name = split[4];
				String caller = split.length > 5 ? split[5] : id;
				offerCallback(context, hasmessage, id, name, caller);
			} else if ("request_result".equalsIgnoreCase(split[1])) {
				showResultPage(context, split.length > 2 ? split[2] : "");
			} else if ("handling_callback".equalsIgnoreCase(split[1])) {
				// handling_callback and offer_failed only broadcast an action string to whatever
				// receivers listen; no extras are attached.
				Intent inBroadcastIntent = new Intent();
				inBroadcastIntent.setAction("com.ralvatia.zymo.handling_callback");
				context.sendBroadcast(inBroadcastIntent);
			} else if ("offer_failed".equalsIgnoreCase(split[1])) {
				Intent intent = new Intent();
				intent.setAction("com.ralvatia.zymo.callback_failed");
				context.sendBroadcast(intent);
			}
		} else if ("request_reason_codes".equalsIgnoreCase(command)) {
			// Example: request_reason_codes:Q7 passes queue Q7 and an empty tag.
			showReasonCodePage(context, split[1],
					split.length > 2 ? split[2] : "");
		} else {
			Log.w("Ralvatia", "Unknown push message received: " + body);
		}

	}

	public static void showReasonCodePage(Context context, String ccQueueId,
			String zyTag) {
		// Check IF we're already showing a reason code page we should ignore this one
		if(ContactCenter.shouldIgnoreReasonCodesQuery(context, ccQueueId, zyTag)){ 
			return;
		}

		Intent query = new Intent(context, ReasonCodeQueryActivity.class);
		query.putExtra("CAUSE",
				ReasonCodesQuery.Cause.Call.toString());
		query.putExtra("QUEUE", ccQueueId);
		query.putExtra("ZYTAG", zyTag);
		// NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP reuses
		// an instance already on top instead of stacking another.
		query.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		context.startActivity(query);
	}

	public static void showResultPage(Context context, String queue) {
		if (CallbackWrapup.showing) {
			return;
		}

		// The flag is set before the launch, so a second push arriving in the meantime is dropped.
		// Nothing in this class resets it.
		CallbackWrapup.showing = true;

		Intent wrapup = new Intent(context, CallbackWrapup.class);
		wrapup.putExtra("queue", queue);
		wrapup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		context.startActivity(wrapup);

	}

	private static void offerCallback(Context context, boolean hasmessage,
			String id, String name, String caller) {
		if (CallbackPopup.showing) {
			return;
		}

		// Same guard as showResultPage, using CallbackPopup's flag.
		CallbackPopup.showing = true;

		Log.v("Ralvatia", "Offer callback");
		Intent intent = new Intent(context, CallbackPopup.class);
		intent.putExtra("queue", id);
		intent.putExtra("queue_display", name);
		intent.putExtra("caller", caller);
		intent.putExtra("hasmessage", hasmessage);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	public static void cancelCCNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag cc with id 0 matches the logout notification posted in handle.
		nm.cancel(CC_TAG, 0);

	}

}
