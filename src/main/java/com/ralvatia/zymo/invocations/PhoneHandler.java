/*
 * Turns phone status updates, received as colon-separated strings, into Android notifications and
 * a stored list of missed calls. handle parses the update, maps the phone type to a StatusType,
 * dispatches to the idle, alerting or busy handler and then saves the status as the last state for
 * that uid and type. The handlers share two SharedPreferences files: HANDLED_CALLS holds per-call
 * handled flags and last states, and a file named after this class holds the count of new missed
 * calls. Ringing notifications use tag number and id 1, and idle ones use tag number and id 0, so
 * a new one replaces the earlier one for the same number; missed-call notifications share id 2
 * without a tag and replace each other.
 */
package com.ralvatia.zymo.invocations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.persistance.NotificationDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.dataprovider.PhoneSubscriptionManager;
import com.ralvatia.zymo.phoneActions.Subscriptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhoneHandler {

	/**
	 * Name of the preferences file that holds handled flags keyed by call id and last states keyed
	 * by uid plus type.
	 */
	private static final String HANDLED_CALLS = "handled_calls";
	/**
	 * Key of the new-missed-call counter in the preferences file named after this class.
	 */
	private static final String NEW_MISSED_CALLS = "new_missed_calls";

	/**
	 * One-shot listener told when a watched ringing call ends without being recorded as missed; it
	 * is cleared after it fires.
	 */
	private static RingingDialog idleListener;
	
	/**
	 * Call data passed between the handlers, the missed-call store and the intent extras built by
	 * fillExtras; only alerting can change after construction.
	 */
	public static class SubscribedCall {

		String number; 
		String callId; 
		String terminalId; 
		String phoneType;
		String uid; 
		boolean alerting; 
		String caller;
		Date timestamp;
		
		public SubscribedCall(String number, String callId, String terminalId,
				String phoneType, String uid, boolean alerting, String caller, Date timestamp) {
			super();
			this.number = number;
			this.callId = callId;
			this.terminalId = terminalId;
			this.phoneType = phoneType;
			this.uid = uid;
			this.alerting = alerting;
			this.caller = caller;
			this.timestamp = timestamp;
		}
		
		/**
		 * Clears the alerting flag; the other fields stay as constructed.
		 */
		public void notAlerting() {
			this.alerting = false;
		}
		
		public String getNumber() {
			return number;
		}
		public String getCallId() {
			return callId;
		}
		public String getTerminalId() {
			return terminalId;
		}
		public String getPhoneType() {
			return phoneType;
		}
		public String getUid() {
			return uid;
		}
		public boolean isAlerting() {
			return alerting;
		}

		public String getCaller() {
			return caller;
		}

		public Date getTimestamp() {
			return timestamp;
		}
		
	}

	/**
	 * Marks a call as handled so that the idle update for the same call id does not record it as
	 * missed; callIdleWasItHandled reads this flag and removes it.
	 */
	public static void alertingHandled(Context context, String callId) {
		SharedPreferences prefs = context.getSharedPreferences(HANDLED_CALLS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(callId, true);
		edit.commit();
	}

	/**
	 * Reads every stored call into a list, using the row _id as the call id and false for
	 * alerting, then resets the new-missed counter. Rows are not deleted here; clearAllMissedCalls
	 * does that.
	 */
	public static List<SubscribedCall> getMissedCalls(Context ctx){
		List<SubscribedCall> list = new ArrayList<SubscribedCall>();
		
		NotificationDbAdapter local = new NotificationDbAdapter(ctx).open();
		Cursor records = local.fetchAllCalls();
		
		int number_pos = records.getColumnIndex("number");
		int id_pos = records.getColumnIndex("_id");
		int phone_type_pos = records.getColumnIndex("phone_type");
		int terminal_id_pos = records.getColumnIndex("terminal_id");
		int uid_pos = records.getColumnIndex("uid");
		int caller_pos = records.getColumnIndex("caller");
		int timestamp_pos = records.getColumnIndex("timestamp");

		while(records.moveToNext()){
			String id = records.getString(id_pos);
			String number = records.getString(number_pos);
			String phone_type  = records.getString(phone_type_pos);
			String terminal_id = records.getString(terminal_id_pos);
			String uid = records.getString(uid_pos);
			String caller = records.getString(caller_pos);
			long   timestamp = records.getLong(timestamp_pos);
			// Stored timestamps are epoch milliseconds, the same unit fillExtras puts in the
			// intent.
			list.add(new SubscribedCall(number, id, terminal_id, phone_type, uid, false, caller, new Date(timestamp)));
		}
		records.close();

		local.close();
		
		// Reset after reading, so the next missed call counts as 1 again and gets a single-call
		// notification.
		clearNewMissedCalls(ctx);
		
		return list;
	}

	/**
	 * Deletes all stored missed calls; the new-missed counter is left as it is.
	 */
	public static void clearAllMissedCalls(Context ctx) {
		NotificationDbAdapter local = new NotificationDbAdapter(ctx).open();
		local.deleteAll();
		local.close();
	}

	private static void clearNewMissedCalls(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PhoneHandler.class.getCanonicalName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(NEW_MISSED_CALLS);
		edit.commit();
	}

	/**
	 * Reads the counter with 0 as the default, stores it plus one and returns the new value; with
	 * no key stored, the first call returns 1.
	 */
	private static int incrementMissedCalls(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PhoneHandler.class.getCanonicalName(), Context.MODE_PRIVATE);
		int number = prefs.getInt(NEW_MISSED_CALLS, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(NEW_MISSED_CALLS, ++number);
		edit.commit();
		return number;
	}

	/**
	 * Stores one listener; a later registration replaces the earlier one.
	 */
	public static void registerIdleListener(RingingDialog activity) {
		idleListener  = activity;
	}
	
	/**
	 * Expects timestamp:uid:phone_type:status:number, optionally followed by call_id, terminal_id
	 * and caller in that order. An unknown status is logged and the method returns without saving
	 * a state.
	 */
	public static void handle(Context context, String command, String param) {
		// Strings of three characters or fewer are ignored without logging.
		if(param == null || param.length() <= 3){
			return; // no params
		}
		String[] params = param.split(":");
		if(params.length < 5){
			Log.e("Ralvatia", "Invalid phone data received: "+param);
			return;
		}
		// E.g. "1000:u1:office_cucm:ALERTING:555:c1:t1:name=X" gives timestamp 1000, uid u1,
		// status alerting, number 555, call id c1, terminal t1 and caller name=X; a caller
		// containing a colon keeps only its first piece.
		String timestamp =params[0];
		String uid = params[1];
		String phone_type = params[2];
		String status = parseStatus(params[3]);
		String number = params[4];
		String caller = null;
		String call_id = null;
		String terminal_id = null;
		if(params.length > 5){
			call_id = params[5];
			if(params.length > 6){
				terminal_id = params[6];
				if(params.length > 7){
					caller = params[7];
				}
			}
		}
		if(phone_type == null || status == null || number == null){
			Log.e("Ralvatia", "Invalid phone data received: "+param);
			return;
		}
		// The timestamp must be a decimal count of milliseconds; otherwise parseLong throws
		// NumberFormatException out of this method.
		Date date = new Date(Long.parseLong(timestamp));
		StatusType type;
		// Matching is case-insensitive, and any other phone type is treated as a mobile phone.
		if(phone_type.equalsIgnoreCase("office_broadworks")){
			type = StatusType.OfficePhoneBroadWorks;
		}
		else if(phone_type.equalsIgnoreCase("office_cucm")){
			type = StatusType.OfficePhoneCUCM;
		}
		else{
			type = StatusType.MobilePhone;
		}
		switch(status){
		case "idle":
			handleIdle(context, uid, type, phone_type, number, caller, call_id, terminal_id, date);
			break;
		case "alerting":
			handleAlerting(context, uid, type, phone_type, number, caller, call_id, terminal_id, date);
			break;
		case "busy":
			handleBusy(context, uid, type, number, call_id);
			break;
		}
		
		// Saved after dispatch so that handleIdle still sees, through getLastState, the status
		// from before this update.
		setState(context, uid, type, status);
	}

	/**
	 * Returns the lowercase status so that the switch in handle can match it, or null for anything
	 * else.
	 */
	private static String parseStatus(String string) {
		if(string.equalsIgnoreCase("idle")){
			return "idle";
		}
		if(string.equalsIgnoreCase("busy")){
			return "busy";
		}
		if(string.equalsIgnoreCase("alerting")){
			return "alerting";
		}
		return null;
	}

	/**
	 * Cancels the ringing notification for the number and marks the call handled, so the idle
	 * update that follows is not counted as missed.
	 */
	private static void handleBusy(Context context, String uid, StatusType type, String number, String call_id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.cancel(number, 1);
		alertingHandled(context, call_id);
		// Unsubscribes from ringing when no ringing subscription is recorded for this number;
		// failures are only logged.
		if(!PhoneSubscriptionManager.subscribingToRinging(context, type, number)){
			try {
				PhoneSubscriptionManager.unsubscribeToRinging(context, null, uid, type, number, false);
			} catch (Exception e) {
				Log.e("ERR",e.getStackTrace().toString());
			}
		}
	}

	/**
	 * Returns whether alertingHandled marked the call and removes the flag in the same step, so
	 * each flag answers only once.
	 */
	private static boolean callIdleWasItHandled(Context context, String callId) {
		SharedPreferences prefs = context.getSharedPreferences(HANDLED_CALLS, Context.MODE_PRIVATE);
		boolean itWasHandled = prefs.getBoolean(callId, false);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(callId);
		edit.commit();
		return itWasHandled;
	}

	/**
	 * Records a missed call when ringing was watched, the last state was alerting and the call was
	 * not marked handled; otherwise it tells the idle listener. It then posts an idle notification
	 * if idle was watched, and drops the idle subscription unless a single missed call or an idle
	 * notification was posted.
	 */
	private static void handleIdle(Context context, String uid, StatusType type, String phone_type, String number, String caller, String call_id, String terminal_id, Date timestamp) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		// Drop the idle subscription by default
		boolean keepSubscription = false;
		// The condition inside uses the non-short-circuit |, so callIdleWasItHandled always runs
		// and removes the handled flag for this call id, even when the last state was not
		// alerting.
		if(PhoneSubscriptionManager.subscribingToRinging(context, type, number)){
			// A missed call is recorded only if the phone was ringing and the call was not handled
			if(!(callIdleWasItHandled(context, call_id) | !getLastState(context,uid,type).equals("alerting")))
			{
				SubscribedCall call = new SubscribedCall(number, call_id, terminal_id, phone_type, uid, false, caller, timestamp);
				// Removes the ringing notification for this number before the missed-call one is
				// posted.
				nm.cancel(number, 1);
				NotificationDbAdapter local = new NotificationDbAdapter(context).open();
				local.addPhoneCall(call);
				local.close();
				
				// The count picks the notification: 1 shows this call and a tap opens
				// RingingDialog; 2 or more replaces it under id 2 with the count, and a tap opens
				// Subscriptions.
				int missedCalls = incrementMissedCalls(context);
				if(missedCalls == 1 ){
					// Display the single missed call
					String message = context.getString(R.string.users_phone_was_ringing, PhoneHandler.getName(context, call.getUid()), number);
					NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
					nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
					nb.setSmallIcon(R.drawable.icon_notification);
					nb.setContentTitle(context.getString(R.string.x_was_ringing, number));
					nb.setContentText(message);
					Intent intent = new Intent(context, RingingDialog.class);
					PhoneHandler.fillExtras(intent,call);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					nb.setContentIntent(contentIntent);
					Notification n = nb.build();
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					nm.notify(2,n);
					// Only this branch keeps the idle subscription; a second missed call leaves
					// keepSubscription false.
					keepSubscription = true;
				}
				else{
					// Display new missed calls group
					String message = context.getString(R.string.n_missed_calls,missedCalls);
					NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
					nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
					nb.setSmallIcon(R.drawable.icon_notification);
					nb.setContentTitle(message);
					nb.setContentText("");
					Intent intent = new Intent(context, Subscriptions.class);
					intent.putExtra("select", 2);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					nb.setContentIntent(contentIntent);
					Notification n = nb.build();
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					nm.notify(2,n);					
				}
			}
			else if(idleListener != null){
				// Phone call was canceled or handled, just notify the listener
				idleListener.phoneIsIdle(call_id);
				// Cleared so that the listener hears at most one idle event.
				idleListener = null ;
			}
		}
		if(PhoneSubscriptionManager.subscribingToIdle(context, type, number)){	
			try {
				PhoneSubscriptionManager.unsubscribeToIdle(context, null, uid, type, number, false);
			}
			catch(NumberFormatException nfe){
				Log.w("Ralvatia", "Strange uid returned from GateKeeper: "+uid);
				Log.e("ERR",nfe.getStackTrace().toString());
			}
			String name=null;
			try {
				name = PhoneHandler.getName(context, uid);
				String title = context.getString(R.string.users_phone_is_idle, name, number);
				NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
				nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
				nb.setSmallIcon(R.drawable.icon_notification);
				nb.setContentTitle(title);
				nb.setContentText("");
				Intent intent = new Intent(context, UserView.class);
				intent.putExtra("uid", uid);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// A request code taken from the uid keeps pending intents for different users
				// apart, because FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an
				// earlier one.
				PendingIntent contentIntent = PendingIntent.getActivity(context, uid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				nb.setContentIntent(contentIntent);
				Notification n = nb.build();
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				nm.notify(number,0,n);
			}
			catch(NumberFormatException nfe){
				Log.e("ERR",nfe.getStackTrace().toString());
				String title = context.getString(R.string.phone_is_idle, number);
				NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
				nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
				nb.setSmallIcon(R.drawable.icon_notification);
				nb.setContentTitle(title);
				nb.setContentText("");
				Intent intent = new Intent(context, IdleDialog.class);
				intent.putExtra("number", number);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(context, number.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				nb.setContentIntent(contentIntent);
				Notification n = nb.build();
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				nm.notify(number,0,n);		
			}
			// Already unsubscribed above
			keepSubscription = true;
		}
		// Reached when neither an idle notification nor a single missed call was posted.
		if(!keepSubscription){				
			try {
				PhoneSubscriptionManager.unsubscribeToIdle(context, null, uid, type, number, false);
			} catch (Exception e) {
				Log.e("ERR",e.getStackTrace().toString());
			}
		}
	}
	
	/**
	 * Reads the name column from the cursor that fetchUser returns for the uid, then closes the
	 * cursor; its position is whatever fetchUser left.
	 */
	static String getName(Context ctx, String uid) {
		UserDbAdapter registry = UserDbAdapter.getInstance(ctx);
		Cursor c = registry.fetchUser(uid);
		String name = c.getString(c.getColumnIndex("name"));
		c.close();
		return name;
	}

	/**
	 * Posts a ringing notification for a subscribed number that names the user and the caller; for
	 * an unsubscribed number it unsubscribes again and shows nothing.
	 */
	private static void handleAlerting(Context context, String uid,
			StatusType type, String phone_type, String number, String caller, String call_id, String terminal_id,  Date timestamp) {

		Log.v("Ralvatia","handleAlerting("+type.toString()+", "+number+", "+caller+", "+call_id+", "+terminal_id+", "+uid+")");
		
		// Dismiss if we're not subscribing to this call
		if(!PhoneSubscriptionManager.subscribingToRinging(context, type, number))
		{
			try {
				PhoneSubscriptionManager.unsubscribeToRinging(context, null, uid, type, number, false);
			} catch (Exception e) {
				Log.e("ERR",e.getStackTrace().toString());
			}
			return;
		}

		String message;
		try {
			message = context.getString(R.string.users_phone_is_ringing, PhoneHandler.getName(context, uid), getCalling(context, caller));
		}
		catch(NumberFormatException nfe){
			Log.w("Ralvatia","UID not returned from GateKeeper", nfe);
			Log.e("ERR",nfe.getStackTrace().toString());
			message = context.getString(R.string.phone_is_ringing, number);
		}

		// Post notification by type and number!
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		nb.setSmallIcon(R.drawable.icon_notification);
		nb.setContentTitle(message);
		nb.setContentText("");
		Intent intent = new Intent(context, RingingDialog.class);
		// The extras carry alerting true, unlike the missed-call notification, which passes false.
		PhoneHandler.fillExtras(intent, new SubscribedCall(number, call_id, terminal_id, phone_type, uid, true, caller, timestamp));
		PendingIntent contentIntent = PendingIntent.getActivity(context, number.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(contentIntent);
		Notification n = nb.build();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		// Tag number with id 1 is the notification that busy handling and missed-call recording
		// cancel.
		nm.notify(number,1,n);
	}

	/**
	 * The key is the uid joined with the StatusType string, so one uid keeps a separate state for
	 * each phone type.
	 */
	private static void setState(Context context, String uid, StatusType type, String status) {
		SharedPreferences prefs = context.getSharedPreferences(HANDLED_CALLS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(uid+type, status);
		edit.commit();
	}

	/**
	 * Defaults to idle when no state was stored, so a first idle update is not treated as a missed
	 * call.
	 */
	private static String getLastState(Context context, String uid, StatusType type) {
		SharedPreferences prefs = context.getSharedPreferences(HANDLED_CALLS, Context.MODE_PRIVATE);
		return prefs.getString(uid+type, "idle"); 
	}

	/**
	 * Parses the caller as key=value pairs separated by semicolons and returns the value of the
	 * first pair whose key is name or number; "number=555;name=X" returns 555. Null or empty gives
	 * the hidden-number text, and no matching pair gives "".
	 */
	private static String getCalling(Context context, String caller) {
		if(caller == null || caller.length() == 0)
			return context.getString(R.string.hidden_number);
		String[] params = caller.split(";");
		for(String e: params){
			String[] kv = e.split("=");
			if(kv.length == 2){
				if(kv[0].equalsIgnoreCase("name")||kv[0].equalsIgnoreCase("number")){
					return kv[1];
				}
			}
		}
		return "";
	}

	/**
	 * Copies every call field into the extras, the timestamp as epoch milliseconds, so the call
	 * must have a non-null timestamp; it also adds FLAG_ACTIVITY_NEW_TASK to the intent.
	 */
	public static void fillExtras(Intent intent, SubscribedCall call) {
		intent.putExtra("number", call.getNumber());
		intent.putExtra("caller_id", call.getCaller());
		intent.putExtra("call_id", call.getCallId());
		intent.putExtra("terminal_id", call.getTerminalId());
		intent.putExtra("phone_type", call.getPhoneType());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("uid", call.getUid());
		intent.putExtra("alerting", call.isAlerting());
		intent.putExtra("timestamp", call.getTimestamp().getTime());
	}

	
}
