/*
 * Turns chat push payloads into system notifications. handle splits off the command word;
 * handleMessage or handleSendFailed then split the sender email from the rest at the next colon
 * and build a notification that opens the Chat screen for that contact. One suppressed contact
 * email, kept in private shared preferences, stops incoming-message notifications from that sender
 * only. It is set by suppressNotifications and cleared by showNotifications. Sender names come
 * from the user database through getName. A failed send also marks the stored chat message as
 * failed by its timestamp. Every notification uses the same tag and id, so each one replaces the
 * last.
 */
package com.ralvatia.zymo.invocations;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.chat.Chat;
import com.ralvatia.zymo.chat.ChatDb;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.text.ParseException;
import java.util.Date;

public class ChatHandler {
	private static final String SHARED_PREFERENCES = "com.ralvatia.zymo.chat";
	private static final String SUPPRESS = "suppress";
	private static final String CHAT_TAG = "chat";

	/**
	 * Only one contact can be suppressed at a time, so a second call overwrites the first. commit
	 * writes synchronously, so handleMessage sees the new value as soon as this returns.
	 */
	static public void suppressNotifications(Context context,
			String otherPartyEmail) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(SUPPRESS, otherPartyEmail);
		edit.commit();
	}

	static public void showNotifications(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(SUPPRESS);
		edit.commit();
	}

	static private String getSuppressContact(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(SUPPRESS, null);
	}

	public static void handle(Context context, String payload) {
		if(payload == null || payload.length() == 0) {
			return;
		}

		// The payload must contain a colon: with none, indexOf gives -1 and substring(0, -1)
		// throws. Only the first colon is used here, so the remainder keeps its own colons for the
		// next split.
		int colon = payload.indexOf(':');
		String command = payload.substring(0,colon);

		if(command.equals("message")) {
			handleMessage(context, payload.substring(colon+1));
		}
		else if(command.equals("sendfailed")) {
			handleSendFailed(context, payload.substring(colon+1));
		}
	}

	static private void handleSendFailed(Context context, String json) {
		// parse
		int colon = json.indexOf(':');
		// The expected form after the command is email:timestamp. Because only the first colon is
		// split, a timestamp such as 12:30:05 stays whole.
		String fromEmail = json.substring(0, colon);
		String timeString = json.substring(colon+1);

		// A timestamp that fails to parse leaves this null. The message row is then not marked
		// failed, but the notification is still shown.
		Date timestamp = null;
		try {
		  	timestamp = Conversion.getExactDateFormat().parse(timeString);
		}
		catch(ParseException e) {
			Log.e("Ralvatia", "Could not parse timestamp: " + timeString, e);
			Log.e("ERR", e.getStackTrace().toString());
		}

		String name = getName(context, fromEmail);

		if(timestamp != null) {
			// Set message as not sent...
			ChatDb db = new ChatDb(context).open();
			db.setMessageFailed(timestamp);
			db.close();
		}

		//showNotification
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentTitle(context.getString(R.string.calendar_chat));
		
		Intent chatIntent = new Intent(context, Chat.class);
		// The Chat screen is opened with the contact and contact_display extras. The display name
		// falls back to the email when the user database has no match.
		chatIntent.putExtra("contact", fromEmail);
		chatIntent.putExtra("contact_display", name);

		// small icon
		builder.setSmallIcon(R.drawable.icon_notification);
		
		// large icon
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon);
		builder.setLargeIcon(largeIcon);

		// content text
		String content = context.getResources()
				.getString(R.string.could_not_send_message_to_n, name);
		builder.setContentText(content);
		builder.setTicker(context.getString(R.string.could_not_send_message));

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all chat
		// notifications and replaces its extras, so a tap opens the chat for the most recent
		// sender.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		// The tag keeps these notifications apart from untagged ones with id 0, such as the one
		// MessageHandler posts.
		nm.notify(CHAT_TAG, 0, notification);
	}

	/**
	 * Returns the name column of the first matching user row, or the email itself when no row
	 * matches.
	 */
	static private String getName(Context context, String fromEmail) {
		UserDbAdapter db = UserDbAdapter.getInstance(context);
		Cursor cursor = db.findUserNameByEmail(fromEmail);

		String fromName = fromEmail;
		if(cursor.moveToNext()) {
			fromName = cursor.getString(cursor.getColumnIndex("name"));
		}

		cursor.close();
		return fromName;
	}

	static private void handleMessage(Context context, String json) {
		// parse
		int colon = json.indexOf(':');
		String fromEmail = json.substring(0, colon);
		String message = json.substring(colon+1);

		// do nothing if we should be supressing notifications
		String suppressContact = getSuppressContact(context);
		// Only incoming messages are checked against the suppressed contact; handleSendFailed
		// notifies regardless.
		if(suppressContact != null
			&& suppressContact.equals(fromEmail)) {
			return;
		}


		Cursor cursor = UserDbAdapter.getInstance(context).findUserIDByEmail(fromEmail);
		String fromId = null;
		if(cursor.moveToFirst()) {
			fromId = cursor.getString(cursor.getColumnIndex("_id"));
		}
		cursor.close();

		String fromName = getName(context, fromEmail);

		//showNotification
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentTitle(context.getString(R.string.calendar_chat));
		
		Intent chatIntent = new Intent(context, Chat.class);
		chatIntent.putExtra("contact", fromEmail);
		chatIntent.putExtra("contact_display", fromName);

		UserPictureProvider pictureProvider = new UserPictureProvider(context,
				ActionsFactory.createInstance(Auth.getInstance(context)));
		builder.setSmallIcon(R.drawable.icon_notification);
		// Set image
		Bitmap largeIcon = null;
		if(fromId != null) {
			largeIcon = pictureProvider.getNoFetch(fromId);
		}
		// Falls back to the app icon when no user id was found or the picture provider returns
		// null.
		builder.setLargeIcon(largeIcon == null ? BitmapFactory.decodeResource(
				context.getResources(), R.drawable.icon) : largeIcon);

		// content text
		builder.setContentText(message);
		builder.setTicker(message);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		nm.notify(CHAT_TAG, 0, notification);
	}
}
