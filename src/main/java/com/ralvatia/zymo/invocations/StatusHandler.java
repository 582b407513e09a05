/*
 * Turns a colon-separated status message into a user-facing notification. handle splits the
 * message, parses the uid, status type and status, and passes them to handleStatus. handleStatus
 * cancels the matching status subscriptions, builds a sentence from the user's name, the terminal
 * name and the status, and posts a notification that opens UserView for that uid when tapped.
 */
package com.ralvatia.zymo.invocations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.dataprovider.PhoneSubscriptionManager;

/**
 * Handles commands relevant to the status of a user and shows
 * a notification about the status change.
 */
public class StatusHandler {
	
	
	
	public static void handle(Context context, String sender_id, String message) {
	    if (message != null && message.length() > 1) {
	    	// Expects at least four fields, and field 0 is never read; for example "x:u1:T:busy"
	    	// gives uid "u1", type text "T" and status text "busy".
	    	String[] strings = message.split(":");
	    	String uid = strings[1];
	    	String statusTypeStr = strings[2];
	    	String status = strings[3];
	    	
	    	Status statusStatus = Status.parse(status);
	    	StatusType statusType = StatusType.parse(statusTypeStr);
    		
	    	
	    	//Got a status
	    	handleStatus(context, uid, statusType, statusStatus);
	    }
	}
	
	
	private static void handleStatus(Context context, String uid, StatusType statusType, Status status) {
		NotificationManager mNotificationMgr = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Removes this uid and type's subscriptions for both the available and the not_offline
		// status, so a later change does not notify again until someone subscribes anew.
		PhoneSubscriptionManager.unsubscribeToStatus(context, null, uid, statusType, Status.available);
		PhoneSubscriptionManager.unsubscribeToStatus(context, null, uid, statusType, Status.not_offline);
		
		String userName = PhoneHandler.getName(context, uid);
		String terminalName = null;
		// A toRes() of -1 means the type has no string resource, so its enum name is shown as the
		// terminal name instead.
		if (statusType.toRes() == -1) {
			terminalName = statusType.toString();
		} else {
			terminalName = context.getString(statusType.toRes());
		}
		
		String string = "";
		// Contact-center statuses use the "as" wording and all other types use "on"; any status
		// without its own case, offline for instance, falls to the default.
		switch (status) {
			case available: 	
				if (statusType == StatusType.ContactCenter) {
					string = context.getString(R.string.user_is_available_as, userName, terminalName);
				} else {
					string = context.getString(R.string.user_is_available_on, userName, terminalName);
				}
				break;
			case away: 			
				if (statusType == StatusType.ContactCenter) {
					string = context.getString(R.string.user_is_away_as, userName, terminalName);
				} else {
					string = context.getString(R.string.user_is_away_on, userName, terminalName);
				}
				break;
			case busy: 		
				if (statusType == StatusType.ContactCenter) {
					string = context.getString(R.string.user_is_busy_as, userName, terminalName);
				} else {
					string = context.getString(R.string.user_is_busy_on, userName, terminalName);
				}
				break;
			case do_not_disturb: 			
				if (statusType == StatusType.ContactCenter) {
					string = context.getString(R.string.user_is_do_not_disturb_as, userName, terminalName);
				} else {
					string = context.getString(R.string.user_is_do_not_disturb_on, userName, terminalName);
				}
				break;
			// Any other status is worded as available.
			default:
				string = context.getString(R.string.user_is_available_on, userName, terminalName);
		}
		
		//Create notification (sort of a toast)
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(context.getString(R.string.application_name));
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		builder.setLargeIcon(bitmap);
		builder.setSmallIcon(R.drawable.icon_notification);
		builder.setContentText(string);
		
		//Create a pending intent
		Intent mainViewIntent = new Intent(context, UserView.class);
		mainViewIntent.putExtra("uid", uid);
		mainViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Each user's request code keeps the uid of the other users' notifications.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, uid.hashCode(), mainViewIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// Auto-cancel removes the notification once it is tapped, and the default sound and
		// vibration are added to its other settings.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		// With the uid as tag and a fixed id, each user has at most one status notification, and a
		// newer one replaces the older.
		String tag = uid;
		int id = 0;
		mNotificationMgr.notify(tag, id, notification);
	}
}
