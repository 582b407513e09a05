/*
 * Shows or removes one ongoing notification, id 1, that mirrors contact center and phone state.
 * updateDock reads the contact center state and work state, the phone call state and the user's
 * authorization. From these it picks the notification text, the tap target and up to three action
 * buttons. The action buttons come from getCCIntent and its sibling helpers, which build
 * PendingIntents for ContactCenterRemote or the Phone screen. The notification reflects these
 * inputs only as they were at the last updateDock call.
 */
package com.ralvatia.zymo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.ContactCenterRemote;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.phone.ActiveCallActivity;
import com.ralvatia.zymo.phone.Phone;

public class DockNotification {
	/**
	 * Reads the "dock" flag from the app's shared preferences file, with false when it was never
	 * set.
	 */
	public static void updateDock(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		boolean dock = prefs.getBoolean("dock", false);
		
		updateDock(context, dock);
	}
	
	@SuppressWarnings("deprecation")
	public static void updateDock(Context context, boolean dock) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O on; the builder below posts to this same
		// channel id, so the two strings must match.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "my_channel_01";
			CharSequence name = "doc";// The user-visible name of the channel.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this.
			mNotificationManager.createNotificationChannel(mChannel);
		}
		
		Auth auth = Auth.getInstance(context);
		UserState state = ContactCenter.getState(context);
		String callState = PhoneCallReceiver.getCallState(context);
		// Any call state other than idle, including ringing, counts as on a call; a null state
		// does too.
		boolean onCall = !TelephonyManager.EXTRA_STATE_IDLE.equals(callState);
		
		// The notification stays only for an authorized user who is on a call with callTransfer,
		// has the dock preference on, or has a contact center state other than Unknown and
		// Offline; in every other case it is cancelled.
		if(!((onCall && auth.can(Capability.callTransfer) ) || dock || (state != UserState.Unknown && state != UserState.Offline)) || !auth.isAuthorized()) {
			mNotificationManager.cancel(1);
			return;
		}
		
		NotificationCompat.Builder downloadNotifyBuilder = new NotificationCompat.Builder(context);
		downloadNotifyBuilder.setContentTitle(context.getString(R.string.application_name));
		
		downloadNotifyBuilder.setChannelId("my_channel_01");
		
		UserWorkState workState = ContactCenter.getWorkState(context);

		Intent intent = null;
		// A tap opens the contact center screen while the user is in it, and the Login launcher
		// entry otherwise; the Offline and default branches may switch this to the active call
		// screen.
		if(state != UserState.Offline && state != UserState.Unknown) {
			intent = new Intent(context, ContactCenter.class);
		} else {
			intent = new Intent(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_LAUNCHER)
			.setComponent(new ComponentName(context, "com.ralvatia.zymo.Login"));
		}

		downloadNotifyBuilder.setSmallIcon(R.drawable.icon_notification);
		
		downloadNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		switch(state) {
		case Unavailable:
			downloadNotifyBuilder.setContentText(context.getString(R.string.contact_center_unavailable_in_contact_center));
			
			// Each button gets its own request code, 0, 1 or 2. PendingIntents for the same
			// component with equal codes count as one, so their workstate extras would overwrite
			// each other.
			downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_active), getCCIntent(context, UserWorkState.Active, 0));
			downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_standby), getCCIntent(context, UserWorkState.Standby, 1));
			// With follow-me, the third choice sets Inactive; without it, the choice sets work
			// state Unknown, labelled offline.
			if(ContactCenter.isFollowMe(context)) {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_inactive), getCCIntent(context, UserWorkState.Inactive, 2));
			} else {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_offline), getCCIntent(context, UserWorkState.Unknown, 2));
			}
			break;

		// Offline only gets here when the early check passed through the call or the dock
		// condition, so one of these two branches applies.
		case Offline:
			if(onCall && auth.can(Capability.callTransfer)) {
				downloadNotifyBuilder.setContentText(context.getString(R.string.busy));
				intent = new Intent(context, ActiveCallActivity.class);
			} else if(dock) {
				downloadNotifyBuilder.setContentText("");
			}
			break;
			
		case Busy:
			boolean asksReasonCodes = ContactCenter.isAskingReasonCodes(context);
			boolean canHoldTransfer = ContactCenter.canHoldTransfer(context);
			boolean canResume = ContactCenter.canResume(context);
			boolean canBridgeToggle = ContactCenter.canBridgeToggle(context);
			
			// Resume wins over hold and transfer, and those win over the bridge actions; only the
			// first flag that holds adds its buttons.
			if(canResume) {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_resume), getCCHoldIntent(context, true, 0));
			} else if(canHoldTransfer) {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_hold),getCCHoldIntent(context, false, 0));
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_transfer), getCCTransferIntent(context, false, 1));
				downloadNotifyBuilder.addAction(0,context.getString(R.string.add_call), getCCTransferIntent(context, true, 2));
			} else if(canBridgeToggle) {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_toggle), getCCToggleIntent(context, 0));
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_transfer), getCCBridgeIntent(context, 1));
			}
			
			if(asksReasonCodes) {
				downloadNotifyBuilder.setContentText(context.getString(R.string.contact_center_reason_codes_query));
			} else {
				downloadNotifyBuilder.setContentText(context.getString(R.string.contact_center_busy_in_contact_center));
			}
			break;

		case WrapUp:
			downloadNotifyBuilder.setContentText(context.getString(R.string.contact_center_wrapup_in_contact_center));
			
			downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_active), getCCIntent(context, UserWorkState.Active, 0));
			downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_standby), getCCIntent(context, UserWorkState.Standby, 1));
			if(ContactCenter.isFollowMe(context)) {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_inactive), getCCIntent(context, UserWorkState.Inactive, 2));
			} else {
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_offline), getCCIntent(context, UserWorkState.Unknown, 2));
			}
			break;
			

		// Other states are shown by work state. A work state other than Active or Standby keeps
		// the notification only with the dock preference or a call in progress.
		default:
			switch(workState) {
			case Active:
				downloadNotifyBuilder.setContentText(context.getString(R.string.contact_center_online_in_contact_center));
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_standby),getCCIntent(context, UserWorkState.Standby, 0));
				if(ContactCenter.isFollowMe(context)) {
					downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_inactive), getCCIntent(context, UserWorkState.Inactive, 1));
				} else {
					downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_offline), getCCIntent(context, UserWorkState.Unknown, 1));
				}
				break;
				
			case Standby:
				downloadNotifyBuilder.setContentText(context.getString(R.string.contact_center_standby_in_contact_center));
				downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_active), getCCIntent(context, UserWorkState.Active, 0));

				if(ContactCenter.isFollowMe(context)) {
					downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_inactive), getCCIntent(context, UserWorkState.Inactive, 1));
				} else {
					downloadNotifyBuilder.addAction(0,context.getString(R.string.contact_center_offline), getCCIntent(context, UserWorkState.Unknown, 1));
				}
				break;
				
			default:
				if(!dock && !onCall) {
					mNotificationManager.cancel(1);
					return;
				}
				
				if(onCall && auth.can(Capability.callTransfer)) {
					downloadNotifyBuilder.setContentText(context.getString(R.string.busy));
					intent = new Intent(context, ActiveCallActivity.class);
				} else {
					downloadNotifyBuilder.setContentText("");
				}
			}
		}
		

		// FLAG_CANCEL_CURRENT replaces any earlier content intent, so a tap uses the target chosen
		// in this pass.
		downloadNotifyBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

		// Ongoing stops the user from swiping it away; the code removes it with cancel(1).
		downloadNotifyBuilder.setOngoing(true);
		mNotificationManager.notify(1, downloadNotifyBuilder.build());			
	}

	/**
	 * Starts ContactCenterRemote as a service, with the work state's enum name in the "workstate"
	 * extra.
	 */
	static PendingIntent getCCIntent(Context context, UserWorkState workState, int requestCode) {
		Intent intent = new Intent(context, ContactCenterRemote.class);
		intent.putExtra("workstate", workState.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}

	/**
	 * Sends the "action" extra to the same service, set to resume or to hold.
	 */
	static PendingIntent getCCHoldIntent(Context context, boolean resume, int requestCode) {
		Intent intent = new Intent(context, ContactCenterRemote.class);
		intent.putExtra("action", resume ? "resume" : "hold");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				
		return pendingIntent;
	}

	/**
	 * Opens the Phone activity in a new task, since it starts outside an activity; conference
	 * selects "force_call" for adding a call, otherwise "force_transfer".
	 */
	static PendingIntent getCCTransferIntent(Context context, boolean conference, int requestCode) {
		Intent intent = new Intent(context, Phone.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("force_mode", conference ? "force_call" : "force_transfer");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		return pendingIntent;
	}

	/**
	 * Sends "bridge" to the service; the Busy branch labels this button as transfer.
	 */
	static PendingIntent getCCBridgeIntent(Context context, int requestCode) {
		Intent intent = new Intent(context, ContactCenterRemote.class);
		intent.putExtra("action", "bridge");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		return pendingIntent;
	}
	static PendingIntent getCCToggleIntent(Context context, int requestCode) {
		Intent intent = new Intent(context, ContactCenterRemote.class);
		intent.putExtra("action", "toggle");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		return pendingIntent;
	}
	
}
