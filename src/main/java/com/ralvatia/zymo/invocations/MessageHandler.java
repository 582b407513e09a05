/*
 * Shows plain push messages as a notification and keeps a running history of them in private
 * shared preferences. Each new message is HTML-escaped, stamped with the current date and time,
 * and appended to the stored history. The whole history is then passed to MessageView, which
 * clears it through onMessageRead when opened.
 */
package com.ralvatia.zymo.invocations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralvatia.zymo.R;

import java.text.DateFormat;
import java.util.Date;

public class MessageHandler {
	private static final String MESSAGES = "messages";

	public static void handle(Context context, String title, String message) {
		Log.v("Ralvatia", "Message recieved: " + message);

		// Persist messages
		String messageText = onNewMessage(context, message);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);


	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setLargeIcon(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.icon));
		builder.setSmallIcon(R.drawable.icon_notification);
		builder.setContentTitle(context.getString(R.string.message));

		// The notification shows only the newest raw text, while the view opened on tap gets the
		// full accumulated HTML.
		builder.setContentText(message);
		Intent newIntent = new Intent(context, MessageView.class);

		newIntent.putExtra(MessageView.MESSAGE, messageText);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_HISTORY);
		builder.setContentIntent(PendingIntent.getActivity(context, 0,
				newIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Notification notification = builder.build();

    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	notification.defaults |= Notification.DEFAULT_SOUND
    			| Notification.DEFAULT_VIBRATE;

		// Untagged id 0 means each message replaces the previous message notification, while
		// tagged notifications with id 0 stay separate.
		nm.notify(0, notification);
	}

	private static String onNewMessage(Context context, String message) {
		String dateTime = "<i>"
				+ DateFormat.getDateTimeInstance().format(new Date())
				+ "</i>";
		// Example: the message A&B becomes <i>date</i><br/>A&amp;B, and a second message is
		// appended after <br/>-------<br/>.
		message = dateTime + "<br/>" + TextUtils.htmlEncode(message); 
 		
		   // Get existing messages
		SharedPreferences preferences = context.getSharedPreferences(
				MessageHandler.class.toString(), Context.MODE_PRIVATE);

		// The preference file is named by Class.toString, which is the word class followed by the
		// fully qualified class name.
		String currentMessage = preferences.getString(MESSAGES, null);

		if (currentMessage != null) {
		   currentMessage += "<br/>-------<br/>" + message;
		} else {
		   currentMessage = message;
		}
		
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(MESSAGES, currentMessage);
		edit.commit();
		return currentMessage;
	}

	public static void onMessageRead(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				MessageHandler.class.toString(), Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(MESSAGES);
		edit.commit();

	}
}
