package com.ralvatia.zymo.invocations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.AppointmentsView;
import com.ralvatia.zymo.calendar.BusyLineView;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for one incoming call, built only from intent extras. It offers redirect while the call
 * is alerting and turns into a missed-call view once the phone goes idle. It also receives the
 * day's appointments for the called user.
 */
public class RingingDialog extends Activity implements Actions.GetMultipleUserEntriesCallback {
	public final static String TIMESTAMP 	= "timestamp";
    public final static String CALL_ID 		= "call_id";
	public final static String CALLER_ID 	= "caller_id";
	public final static String TERMINAL_ID 	= "terminal_id";
	public final static String UID 			= "uid";
	public final static String NUMBER 		= "number";
	public final static String PHONE_TYPE 	= "phone_type";
	public final static String ALERTING 	= "alerting";
	
	
	
	String mNumber;
	String mCallerId;
	String mCallId;
	String mTerminalId;
	String mUid;
	String mPhoneType;
	String mRedirectNumber;
	String mCallerNumber;
	boolean mAlerting;
	long mTimestamp;
	
	
	
	TextView mRedirectToLabel;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNumber 	= getIntent().getStringExtra(NUMBER);
		mCallerId 	= getIntent().getStringExtra(CALLER_ID);
		mCallId 	= getIntent().getStringExtra(CALL_ID);
		mTerminalId	= getIntent().getStringExtra(TERMINAL_ID);
		mPhoneType	= getIntent().getStringExtra(PHONE_TYPE);
		mUid 		= getIntent().getStringExtra(UID);
		// A missing alerting flag counts as still ringing; a missing timestamp becomes -1 and
		// feeds the missed-call time texts as is.
		mAlerting 	= getIntent().getBooleanExtra(ALERTING, true);
		mTimestamp	= getIntent().getLongExtra(TIMESTAMP, -1);
		
		
		// Without a number there is nothing to show, so the layout is never set up.
		if (mNumber == null) {
			//RingingDialog has been opened without arguments. Finish the activity.
			finish();
			return;
		}
		
		//Tell PhoneHandler that the alerting has been handled.
		PhoneHandler.alertingHandled(this, mCallId);
		
		
		Log.v("Ralvatia", "RingingDialog("+mPhoneType+", "+mNumber+", "+mCallerId+
				", "+mCallId+", "+mTerminalId+", "+mUid+")");
		// Must run before convertToLostCall, because it fills mCallerNumber through getIDString,
		// and the Call button logic reads it.
		String message = constructMessage();
		
		
		setContentView(R.layout.ringing_dialog);
		
		((TextView)findViewById(R.id.text)).setText(message);
		
		showAppointments();
		
		findViewById(R.id.dismiss).setOnClickListener(new DismissClickListener());
		findViewById(R.id.redirect).setOnClickListener(new RedirectClickListener());
		findViewById(R.id.call).setOnClickListener(new CallClickListener());
			
			
		// The configured redirect number takes priority; an empty or absent setting falls back to
		// the device's own number.
		mRedirectNumber = this.getSharedPreferences("com.ralvatia.zymo_preferences",0).getString("phoneredirect", null);
		
		if (mRedirectNumber == null || mRedirectNumber.length() == 0) {
			mRedirectNumber = getMyNumber();
		}
		

		
		// Assigned before the branch below, since both convertToLostCall and the idle listener use
		// this label.
		mRedirectToLabel = (TextView) findViewById(R.id.redirectTo);
		
		
		// getMyNumber can return "", so the empty check is needed in addition to null.
		if (mAlerting && mRedirectNumber != null && !mRedirectNumber.equals("")) {
			//Activate redirects only if call is currently alerting and redirect number is known.
			mRedirectToLabel.setText(getString(R.string.redirect_to, mRedirectNumber));
			//Listen for the phone going idle so the dialog can turn into a lost call.
			PhoneHandler.registerIdleListener(this);
		} else {
			convertToLostCall();
		}
	}
	
	

	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Deregister. We may have done it before.
		PhoneHandler.registerIdleListener(null);
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/* ------------ Event listeners ------------- */
	class DismissClickListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}
	
	
	class RedirectClickListener implements View.OnClickListener,
	com.ralvatia.zymo.phoneActions.Actions.RequestCallRedirectCallback {
		public void onClick(View v) {
			
			// The number is read when the button is pressed, not when the dialog was built.
			String callRedirectNumber = mRedirectNumber;
				
			com.ralvatia.zymo.phoneActions.Actions client = new com.ralvatia.zymo.phoneActions.Actions(Auth.getInstance(RingingDialog.this));
			
			client.requestCallRedirectAsync(this, mUid, mTerminalId, mCallId, callRedirectNumber, mPhoneType, true);
		}
		
		public void requestCallRedirectFinished() {
			Toast.makeText(RingingDialog.this, R.string.call_has_been_redirect, Toast.LENGTH_SHORT).show();
			// Success and failure both close the dialog; only the toast differs.
			finish();
		}

		@Override
		public void requestCallRedirectError(GKError error) {
			Toast.makeText(RingingDialog.this, R.string.could_not_redirect_call, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
	
	
	class CallClickListener implements View.OnClickListener {
		public void onClick(View v) {
			
			// mCallerNumber is the plain number pulled out of the caller id by getIDString.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mCallerNumber));
			startActivity(Intent.createChooser(intent,
				RingingDialog.this.getText(R.string.call)+ " "+mCallerNumber));
			
			finish();
		}
	}
	/* -------- End of Event listeners ---------- */
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	//Called when a phone goes idle; turns this dialog into a lost call if it is this call
	public void phoneIsIdle(String callId) {
		// Idle events for other calls are ignored.
		if (mCallId.equals(callId)) {
			convertToLostCall();
		}
	}
	
	
	
	
	
	void convertToLostCall() {
		//convertToLostCall can be called from unknown thread, so we might need
		//to run it in the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			//Current calling thread is UI thread / Main thread
			convertToLostCallNoInvoke();
		} else {
			//Invoke it using runOnUiThread
			runOnUiThread(() -> convertToLostCallNoInvoke());
		}
	}
	
	
	
	
	/**
	 * Must run on the UI thread because it changes views. It hides the redirect controls and shows
	 * when the call was missed.
	 */
	private void convertToLostCallNoInvoke() {
		mRedirectToLabel.setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.state)).setText(getMissedString());
		
		findViewById(R.id.redirect).setVisibility(View.GONE);
		
		{//Show "15 minutes ago"
			TextView timeSince = (TextView) findViewById(R.id.timeSince);
			timeSince.setText(getTimeSinceString());
			timeSince.setVisibility(View.VISIBLE);
		}
		
		
		{//Show "Call" button if caller number is known
			// The Call button appears only for a real number: not "anonymous" in any letter case,
			// and not empty.
			if (!mCallerNumber.equalsIgnoreCase("anonymous") && mCallerNumber.length() != 0) {
				findViewById(R.id.call).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.call).setVisibility(View.GONE);
			}
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	String getMissedString() {
		String missed = getString(R.string.phonecall_missed) + "\n";
		missed += DateFormat.getDateTimeInstance().format(mTimestamp);
		return missed;
	}
	
	
	/**
	 * Elapsed time from mTimestamp to now, in the largest unit that is nonzero. For example,
	 * 93,780,000 ms is 93,780 s, 1,563 min and 26 h, which shows as 1 day, 2 hours, 3 minutes.
	 */
	String getTimeSinceString() {
		long now = System.currentTimeMillis();
		long millisSince = now-mTimestamp;
		long secondsSince = millisSince/1000;
		long minutesSince = secondsSince/60;
		long hoursSince = minutesSince/60;
		int daysSince = (int)(hoursSince/24);
		int hours = (int) (hoursSince%24);
		int minutes = (int) (minutesSince%60);
		
		if (daysSince > 0) {
			return ""+getString(R.string.days_hours_minutes_ago, daysSince, hours, minutes);
		} else if (hours > 0) {
			return ""+getString(R.string.hours_minutes_ago, hours, minutes);
		} else if (minutes > 0) {
			return ""+getString(R.string.minutes_ago, minutes);
		} else {
			// Below one minute, the clock is read again and whole seconds are shown.
			return ""+getString(R.string.seconds_ago, (System.currentTimeMillis()-mTimestamp)/1000);
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * This function returns a string describing the user and terminal
	 * this RingingDialog was created to represent, according to whether
	 * it is still ringing ("<mAlerting> = true").
	 * @return A string describing the ringing (mAlerting=true), or
	 * former ringing phone.
	 */
	private String constructMessage() {
		String string = "";
		String caller = getIDString();
		// A caller id that can't be parsed still shows a placeholder.
		if (caller == null) {
			caller = getString(R.string.no_information);
		}
		
		// User may be unknown, so test before looking up the display name
		if (mUid != null) {
			Cursor cursor = UserDbAdapter.getInstance(this).fetchUser(mUid);
			// If the user isn't found locally, this falls through to the generic text, which omits
			// the caller line.
			if (cursor != null && cursor.moveToFirst()) {
				String user_name = cursor.getString(cursor.getColumnIndex("name"));
				cursor.close();
				
				if (mAlerting) {
					string = this.getString(R.string.users_phone_is_ringing, user_name, mNumber);
				} else {
					string = this.getString(R.string.users_phone_was_ringing, user_name, mNumber);
				}
				
				String caller_string = getString(R.string.caller) + ":\n" + caller;			
				return string + "\n" + caller_string;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		if (mAlerting) {
			string = this.getString(R.string.phone_is_ringing, mNumber);
		} else {
			string = this.getString(R.string.phone_was_ringing, mNumber);
		}
		
		return string;		
		
	}
	
	
	/**
     * Translates the caller id string to something readable and stores
     * the caller number in mCallerNumber.
     * @return the readable caller id, or null if there is none
     */
    private String getIDString() {
    	StringBuilder caller_number = new StringBuilder();
    	String s = IdParseFormat.getIDString(this, mCallerId == null ? null : mCallerId.replace(';', '\n'), false, caller_number);
    	mCallerNumber = caller_number.toString();
    	return s;
    }
    
    
    
    
    
    private void showAppointments() {
    	TextView statusView = (TextView) findViewById(R.id.appointmentStatus);
    	
    	if (mUid == null) {
    		//User is unknown, thus uid is null
    		statusView.setVisibility(View.GONE);
    		return;
    	}
    	
    	CalendarDbAdapter db = CalendarDbAdapter.getInstance(this);
    	
    	//Appointments are shown from the start of today.
    	Date start = DateTools.getTodayStart();

    	// A cached user is shown straight from the local calendar database with no server call;
    	// otherwise the entries arrive later through GetMultipleUserEntriesCompleted.
    	if (db.isCached(mUid)) {
    		Cursor c = db.fetchAllItems(mUid);
    		
    		List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
    		while (c.moveToNext()) {
    			CalendarEntry entry = new CalendarEntry(c);
    			entries.add(entry);
    		}
    		c.close();
    		showEntries(entries);
    		
    	} else {
    		//End one second before tomorrow starts.
    		Date end = new Date(start.getTime()+86400*1000-1*1000);
    		
    		statusView.setText(R.string.loading);
        	
        	Actions actions = ActionsFactory.createInstance(Auth.getInstance(this));
        	List<String> l = new ArrayList<String>();
        	l.add(mUid);
        	actions.getMultipleUserEntries(this, l, start, end, false);
    	}
    }
    public void GetMultipleUserEntriesCompleted(List<CalendarEntry> entries) {
    	showEntries(entries);
    }
    private void showEntries(List<CalendarEntry> entries) {
    	Date start = DateTools.getTodayStart();
    	
    	AppointmentsView appointmentsView =
			((AppointmentsView) this.findViewById(R.id.appointments));
    	BusyLineView busylineView =
			((BusyLineView) this.findViewById(R.id.busyline));
    	TextView statusView = (TextView) findViewById(R.id.appointmentStatus);
    	
    	// With no entries, the status label stays visible and now reads "no appointments".
    	if (entries.size() > 0) {
	    	appointmentsView.setEntries(entries, start, true);
	        busylineView.setData(entries, 1, start);
	        appointmentsView.setVisibility(View.VISIBLE);
	        busylineView.setVisibility(View.VISIBLE);
	        statusView.setVisibility(View.GONE);
    	} else {
    		statusView.setText(R.string.no_appointments);
    	}
    }
    /**
     * On a failed fetch, the loading text is hidden rather than replaced.
     */
    public void GetMultipleUserEntriesError(GKError error) {
    	((TextView) findViewById(R.id.appointmentStatus)).setVisibility(View.GONE);
    }
    
    
    
    /**
     * Gets a number that can be redirected to if this phone is not in a call.
     * There are three options.
     * 1) This phone has a SIM card number, use that.
     * 2) This phone has a configured mobile number, use that.
     * 3) Give up and return empty string.
     * @return the number, or an empty string
     */
    private String getMyNumber() {
    	String number;
    	
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		number = tm.getLine1Number();
		
		// An empty SIM number is treated the same as none.
		if (number == null || number.length() == 0) {
			//Phone does not have a SIM card number
			number = OwnDetailsProvider.getMobile(this);
			if (number == null) {
				//Give up
				return "";
			}
			
			//Convert from database to readable string
			number = UserView.formatNumber(number, false);
		}
    	
    	return number;
    }
}
