/*
 * Started service that, given a phone number, shows a notification naming the caller. It stops
 * early when the intent or number is missing or when the number is in the device contacts. A
 * number found in the local user table is notified from there. Otherwise it asks the server
 * through ActionsFactory and keeps running until getIdCallback or getIdError arrives, each of
 * which stops it. Resolved names go into the "phone" preferences under CALL_ID_NAME, and the local
 * path also writes CALL_ID_NUMBER.
 */
package com.ralvatia.zymo.dataprovider;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.phone.Phone;

public class IDService extends Service implements Actions.GetIdCallback {

	public static final String CALL_ID_NAME = "call_id_name";
	public static final String CALL_ID_NUMBER = "call_id_number";

	public static final String NUMBER = "number";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		
		// The system may restart a started service with a null intent.
		if (intent == null) {
			stopSelf();
			return result;			
		}
		
		String number = intent.getStringExtra(NUMBER);
		if (number == null) {
			stopSelf();
			return result;			
		}
		
		if (isKnownNumber(number)) {
			stopSelf();
			return result;			
		}
		
		if (notifyRalvatiaInfo(number)) {
			stopSelf();
			return result;
		}
		
		Auth auth = Auth.getInstance(this);
		ActionsFactory.createInstance(auth).getId(this, number, false);
		return result;
	}
	
	/**
	 * On Android M and later without READ_CONTACTS permission it reports the number as unknown, so
	 * the lookup continues. A number counts as known when PhoneLookup returns at least one row.
	 */
	private boolean isKnownNumber(String number) {
		boolean receivedCall = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		
		Uri phoneNumberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
		};
		
		Cursor cursor = getContentResolver().query(phoneNumberUri,
				projection, 
				null,
				null,
				null);

		if (cursor.moveToFirst()) {
			receivedCall = true;
		}
				
		cursor.close();
		
		return receivedCall;
	}

	/**
	 * Returns true once the number is found and notified, which ends the service without a server
	 * request.
	 */
	private boolean notifyRalvatiaInfo(String number) {
		UserDbAdapter db = UserDbAdapter.getInstance(this);
		Cursor cursor = db.findUserByNumber(number);
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			
			String name = cursor.getString(cursor.getColumnIndex("name"));
			notify(number, name, null);
			
			SharedPreferences prefs = getSharedPreferences("phone", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(CALL_ID_NAME, name);
			edit.putString(CALL_ID_NUMBER, number);
			edit.commit();
			
		} finally {
			cursor.close();
		}
		
		return true;
	}

	@Override
	public void getIdCallback(String responseString) {
		IdParseFormat parsed = IdParseFormat.parseId(responseString);
		// The name wins over the company as the title. A reply with neither, or one that fails to
		// parse, shows nothing but still stops the service.
		if (parsed != null && (parsed.getName() != null || parsed.getCompany() != null)) {
			String title = parsed.getName();
			if (title == null) {
				title = parsed.getCompany();
			}
			notify(parsed.getNumber(), title, IdParseFormat.buildIdString(this, false, parsed));
			SharedPreferences prefs = getSharedPreferences("phone", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(CALL_ID_NAME, title);
			edit.commit();
		}

		stopSelf();
	}
	
	/**
	 * The first argument fills the content text, and callers pass the phone number there; name
	 * goes into the title and ticker. Fixed ID 15 makes each call replace the previous
	 * notification. The expanded text appears only when message is non-null.
	 */
	private void notify(String title, String name, String message) {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.x_is_calling, name));
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		builder.setSmallIcon(R.drawable.icon_notification);
		
		if (message != null) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			builder.setStyle(bigTextStyle);
			bigTextStyle.bigText(message);
		}
		
		builder.setContentText(title);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setTicker(getString(R.string.x_is_calling, name));
		
		Intent intent = new Intent(this, Phone.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		builder.setContentIntent(pendingIntent);
		nm.notify(15, builder.build());
	}

	@Override
	public void getIdError(GKError error) {
		Log.w("Ralvatia", "Could not look up ID: " + error.toString());
		
		stopSelf();
	}

}
