/*
 * Broadcast receiver that keeps one wakeup alarm pending before the user's next calendar entry and
 * shows a reminder notification when it fires. Reminder offsets come from the REMINDER_TIMES
 * preference as a comma-separated list of minutes, defaulting to "2" when unset. Settings and
 * calendar changes reschedule through setAlarmForNextEvent, which picks an entry via getNextEntry
 * and a time via getAlarmAt. The fired alarm runs remindForEvent, which notifies and then
 * schedules again. Login and logout broadcasts switch hourly calendar sync on or off, and logout
 * also cancels the alarm.
 */
package com.ralvatia.zymo.dataprovider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.settings.ReminderSettings;
import com.ralvatia.zymo.calendar.user.CalendarEntryView;

public class CalendarReminder extends BroadcastReceiver {
	private static final long MINUTE = 1000*60;
	
	private static final int NOTIFICATION_ID = 244;
	private static final String TIME_TO_REMIND = "com.ralvatia.zymo.TIME_TO_REMIND";
	private static final String CALENDAR_REMINDER = "CALENDAR_REMINDER";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the calendar-updated branch uses this extra; the settings branch replaces it with
		// the own user's ID.
		String uid = intent.getStringExtra("user_id"); 
		
		if (action.contentEquals("com.ralvatia.zymo.MEETING_REMINDER_SETTINGS_CHANGED")) {
			SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
			String reminderTimes = prefs.getString("REMINDER_TIMES", "2");
			// An empty list means reminders are off, so the pending alarm is removed instead of
			// rescheduled.
			if (reminderTimes.length() == 0) {
				cancelAlarm(context);
				return;
			}
			
			uid = OwnDetailsProvider.getUid(context);
			setAlarmForNextEvent(context, uid);
		}
		
		else if (action.contentEquals("com.ralvatia.zymo.CALENDAR_UPDATED")) {
			String ownId = OwnDetailsProvider.getUid(context);		
			// Updates to another user's calendar do not move the alarm.
			if (uid.equals(ownId)) {
				setAlarmForNextEvent(context, ownId);
			}
		}
		
		else if (action.contentEquals(TIME_TO_REMIND)) {
			remindForEvent(context);
		}
		
		else if (action.contentEquals("com.ralvatia.zymo.LOGGED_OUT")) {
			cancelAlarm(context);
			changeCalendarSync(context, false);
		}
		
		else if (action.contentEquals("com.ralvatia.zymo.LOGGED_IN")) {
			changeCalendarSync(context, true);
		}
		else {
			Log.e("RALVATIA:", "Wrong state received");
		}
	}

	/**
	 * Registers the login user as an account of this app's type. With true it adds a sync every
	 * 60*60 seconds, that is hourly, and marks the account syncable and automatic; with false it
	 * removes that periodic sync. Nothing happens when no one is logged in.
	 */
	private void changeCalendarSync(Context context, boolean b) {
		Auth auth = Auth.getInstance(context);
		
		if (auth.getLoginUser() == null) {
			return;
		}
		
		try {
			final Account account = new Account(auth.getLoginUser(), context.getString(R.string.accountType));
			AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			am.addAccountExplicitly(account, null, null);
			
			if (b) {
				Log.v("Ralvatia", "Calendar sync enabled.");
				ContentResolver.addPeriodicSync(account, "com.ralvatia.zymo.calendar.provider", Bundle.EMPTY, 
						60*60);
				
				ContentResolver.setIsSyncable(account, "com.ralvatia.zymo.calendar.provider", 1);
				ContentResolver.setSyncAutomatically(account, "com.ralvatia.zymo.calendar.provider", true);
			}
			else {
				Log.v("Ralvatia", "Calendar sync disabled.");
				ContentResolver.removePeriodicSync(account, "com.ralvatia.zymo.calendar.provider", Bundle.EMPTY);
			}
		}
		catch (IllegalArgumentException e) {
			Log.w("Ralvatia", "Could not add account for: " + auth.getLoginUser());
	        Log.e("ERR", e.getStackTrace().toString());
		}
	}

	private void remindForEvent(Context context) {
		Log.v("Ralvatia", "Time to remind for event.");
		String uid = OwnDetailsProvider.getUid(context);
		// With a zero lookahead this finds the first entry that has not started yet.
		CalendarEntry entry = getNextEntry(context, uid, 0);
		if (entry == null) {
			return;
		}
		
		// Counts whole minutes left, rounded down and then plus one, so an entry 4 minutes 30
		// seconds away gives 5.
		int minutes = (int)((entry.getFrom().getTime() - System.currentTimeMillis())/MINUTE) + 1;
		SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
		String reminderTimesString = prefs.getString("REMINDER_TIMES", "2");		
		String[] reminderTimesString2 = reminderTimesString.split(",");
		if (reminderTimesString2.length == 0) {
			return;
		}
		
		// The first listed time is the upper bound; with "15,5" an entry 20 minutes away gets no
		// notification.
		int maxMinutes = Integer.parseInt(reminderTimesString2[0]);		
		if (minutes > maxMinutes) {			
			Log.v("Ralvatia", "Trying to remind for event in " + minutes + " minutes, but max is " + maxMinutes);
			return;
		}
		
		String minutesString = context.getResources().getQuantityString(R.plurals.minutes_reminder, minutes, minutes);		
		NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.icon_notification)
		        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
		        .setContentTitle(entry.getSubject())
		        .setContentText(minutesString + "\n" + DateTools.formatTime(entry.getFrom()) + "\n" + entry.getLocation());
		
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

		Intent settings = new Intent(context, ReminderSettings.class);		
		PendingIntent pendingSettings = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT);		
		builder.addAction(R.drawable.notification_action_settings, context.getString(R.string.settings), pendingSettings);
		
		Intent notificationIntent = new Intent(context, CalendarEntryView.class);
		notificationIntent.putExtra("ENTRY_ID", entry.getEntryId());
		notificationIntent.putExtra("uid", entry.getUid());

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);		
		builder.setAutoCancel(true);
		
		// A fixed tag and ID make each reminder replace the previous one.
		mNotifyMgr.notify(CALENDAR_REMINDER, NOTIFICATION_ID, builder.build());
	
		// Chains to the next entry, since the alarm fires only once.
		setAlarmForNextEvent(context, uid);
	}

	/**
	 * Builds the same action and request code 0 as setAlarmForNextEvent, so the PendingIntent
	 * matches and cancel removes that alarm.
	 */
	private void cancelAlarm(Context context) {
		Intent sender = new Intent(TIME_TO_REMIND);		
	    PendingIntent pending = PendingIntent.getBroadcast(context, 0, sender, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    am.cancel(pending);
	}
	
	private void setAlarmForNextEvent(Context context, String uid) {
		SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);		
		String reminderTimesString = prefs.getString("REMINDER_TIMES", "2");
		
		String[] reminderTimesString2 = reminderTimesString.split(",");
		if (reminderTimesString2.length == 0) {
			return;
		}
		
		// The last listed time serves as the lookahead; with "15,5" only entries starting more
		// than 5 minutes from now are considered. An empty preference splits to a single empty
		// element and returns here without logging.
		String biggestMinutesString = reminderTimesString2[reminderTimesString2.length-1];
		if (biggestMinutesString.length() == 0) {
			if (reminderTimesString2.length <= 1) {
				if (biggestMinutesString.trim().length() != 0) {
					Log.w("Ralvatia", "Could not extract reminder times from string: " + reminderTimesString);
				}
				
				return;
			}
			biggestMinutesString = reminderTimesString2[reminderTimesString2.length-2];
			if (biggestMinutesString.length() == 0) {
				Log.w("Ralvatia", "Could not extract reminder times from string: " + reminderTimesString);
				return;
			}
		}

		long biggestReminderTime = Long.parseLong(biggestMinutesString) * MINUTE;		
		CalendarEntry entry = getNextEntry(context, uid, biggestReminderTime);
		if (entry == null) {
			Log.v("Ralvatia", "No meeting to schedule for.");
			return;
		}
		
		long timeAt = getAlarmAt(context, entry);		
		Intent sender = new Intent(TIME_TO_REMIND);
	    PendingIntent pending = PendingIntent.getBroadcast(context, 0, sender, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // Setting the same PendingIntent again replaces any earlier alarm, so at most one reminder
	    // alarm is pending.
	    am.set(AlarmManager.RTC_WAKEUP, timeAt, pending);
	    
	    Log.v("Ralvatia", "Scheduling alarm for " + (int)((entry.getFrom().getTime() - timeAt)/MINUTE) + " minutes before " + entry.getFrom());
	}
	
	/**
	 * Walks the times in listed order and uses the first one still ahead of the event. With "15,5"
	 * and an entry 10 minutes away, 15 fails and 5 fits, so the alarm is set 5 minutes before the
	 * start. If no time fits, it returns -1.
	 */
	private long getAlarmAt(Context context, CalendarEntry entry) {
		long timeForEvent = entry.getFrom().getTime();
		long realNow = System.currentTimeMillis();				
		
		SharedPreferences prefs = context.getSharedPreferences("com.ralvatia.zymo_preferences", 0);		
		String reminderTimesString = prefs.getString("REMINDER_TIMES", "2");		
		String[] reminderTimesString2 = reminderTimesString.split(",");
		for (String r : reminderTimesString2) {			
			long reminderTime = Long.parseLong(r) * MINUTE;		
			if ((timeForEvent - realNow) > reminderTime) {
				return timeForEvent - reminderTime;
			}
		}
		
		Log.e("Ralvatia", "Found entry, but it does not match any cases");
		return -1;
	}

	/**
	 * Returns the first entry in cursor order whose start is more than reminderTime milliseconds
	 * from now, or null; the cursor is closed on every path.
	 */
	private CalendarEntry getNextEntry(Context context, String uid, long reminderTime) {
		long realNow = System.currentTimeMillis();		
		Cursor cursor = CalendarDbAdapter.getInstance(context).fetchAllItems(uid);
		try {
			while (cursor.moveToNext()) {
				CalendarEntry entry = new CalendarEntry(cursor);
				if ((entry.getFrom().getTime() - realNow) > reminderTime) {
					return entry;
				}
			}
		}
		finally {
			cursor.close();
		}

		return null;
	}

}
