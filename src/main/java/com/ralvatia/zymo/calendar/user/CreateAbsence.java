/*
 * Hosts the absence-creation screen for one user and day. It reads the user id, date and forward
 * flag from the launching intent, and finishes at once if the uid or date is missing or the date
 * does not parse. Through CreateAbsenceFragmentHost it gives its fragments those values, the user
 * database and a LoaderCounter. It returns RESULT_OK when an absence is created and
 * RESULT_CANCELED on cancel, and CalendarFragment reloads its day only on OK.
 */
package com.ralvatia.zymo.calendar.user;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.persistance.Tools;

import java.text.ParseException;
import java.util.Date;

public class CreateAbsence extends GenericFragmentActivity implements CreateAbsenceFragmentHost, LoaderCounter.Loader {

	String mUid;
	Date mDate;
	boolean mCanAbsenceForward;
	
	/**
	 * Intent extra keys; CalendarFragment fills all three, with DATE formatted by
	 * Tools.dateFormat.
	 */
	public final static String UID = "uid";
	public final static String DATE = "date";
	public final static String CAN_ABSENCE_FORWARD = "can_absence_forward";
	
	LoaderCounter mLoaderCounter;
	UserDbAdapter mUserDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.absence_create_container);
		
		mUid = getIntent().getStringExtra(UID);
		
		if(mUid == null) {
			finish();
			return;
		}
		
		String dAsString = getIntent().getStringExtra(DATE);
		
		if(dAsString == null) {
			finish();
			return;
		}
		try {
			// Must use the same Tools.dateFormat as the sender, or the string fails to parse and
			// the activity closes.
			mDate = Tools.dateFormat.parse(dAsString);
		} catch (ParseException e) {
			Log.e("Ralvatia", "Could not parse date: " + dAsString);
                        Log.e("ERR", e.getStackTrace().toString());
                        finish();
			return;
		}
		mLoaderCounter = new LoaderCounter(this);
		mUserDb = UserDbAdapter.getInstance(this);
		
		// Defaults to false when the extra is absent.
		mCanAbsenceForward = getIntent().getBooleanExtra(CAN_ABSENCE_FORWARD, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshed on every resume: the name column is read from the cursor that fetchUser
		// returns, the cursor is closed, and the name goes into the title.
		Cursor dbuser = mUserDb.fetchUser(mUid);
		String name = dbuser.getString(dbuser.getColumnIndex("name"));
		dbuser.close();
		
		setTitle(getString(R.string.calendar_create_absence_for, name));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public AppCompatActivity getActivity() {
		return this;
	}

	@Override
	protected String getNavigationId() {
		return null;
	}

	@Override
	public UserDbAdapter getUserDb() {
		return mUserDb;
	}

	@Override
	public boolean canAbsenceForward() {
		return mCanAbsenceForward;
	}

	@Override
	public String getUid() {
		return mUid;
	}

	@Override
	public Date getSelectedDate() {
		return mDate;
	}

	@Override
	public LoaderCounter getLoaderCounter() {
		return mLoaderCounter;
	}

	@Override
	public LoaderCounter.Loader getLoader() {
		return this;
	}

	@Override
	public void setLoaderVisibility(final boolean b) {
		// Posted to the UI thread, since view changes must happen there and this method may be
		// called from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CreateAbsence.this.setProgressBarIndeterminateVisibility(b);
			}
		});
		
	}

	@Override
	protected boolean drawerReplacesBack() {
		return true;
	}

	/**
	 * RESULT_CANCELED tells CalendarFragment not to reload.
	 */
	@Override
	public void cancelAbsenceClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void absenceCreated() {
		// RESULT_OK makes CalendarFragment reload the day so the new absence appears.
		setResult(RESULT_OK);
		finish();
	}
}
