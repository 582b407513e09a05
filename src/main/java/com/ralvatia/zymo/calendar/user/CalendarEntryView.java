/*
 * Activity that shows one calendar entry through CalendarEntryFragment and serves as its host. The
 * fragment reports back through setEntry, selectUser, showUsers and absenceDeleted, and reaches
 * the databases and loader through accessors here. Without an ENTRY_ID extra the activity finishes
 * at once. Up navigation opens UserView, carrying the entry's uid and start date once setEntry has
 * supplied the entry.
 */
package com.ralvatia.zymo.calendar.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Conversion;

import java.util.ArrayList;

public class CalendarEntryView extends GenericFragmentActivity implements LoaderCounter.Loader, CalendarEntryFragmentHost  {
	public final static String UID = "uid";
	/**
	 * Key also used by CalendarEntryParticipantsView when it navigates back here.
	 */
	public final static String ENTRY_ID = "ENTRY_ID";
	
	CalendarDbAdapter mCalendarDbAdapter;
	CalendarEntry mCalendarEntry;
	
	public CalendarEntryView() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String entryId = getIntent().getStringExtra(ENTRY_ID);
		String uid = getIntent().getStringExtra(UID);

		// Returning right after finish skips inflating the layout and adding the fragment.
		if (entryId == null) {
			finish();
			Log.e("Ralvatia", "No calendar entry set / invalid argument");
			return;
		}
	
		setContentView(R.layout.calendar_entry_container);
	
		// Add the entry fragment unless it already exists
		FragmentManager fm = getSupportFragmentManager();
	
		// After recreation the FragmentManager restores the tagged fragment, so adding it again
		// would duplicate it.
		if (fm.findFragmentByTag("CALENDAR_ENTRY_CONTAINER") == null) {
			CalendarEntryFragment accountFragment = CalendarEntryFragment.createInstance(entryId, uid);
	
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.entryContainer, accountFragment, "CALENDAR_ENTRY_CONTAINER");
			ft.commit();
		}
		
		setTitle(R.string.calendar_details);
		
		mCalendarDbAdapter = CalendarDbAdapter.getInstance(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, UserView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// mCalendarEntry is set only through setEntry; before that call, UserView is opened
			// with no extras.
			if (mCalendarEntry != null) {
				intent.putExtra("uid", mCalendarEntry.getUid());
				
				// The start time is sent as text in the format from Conversion.getDateFormat.
				String date = Conversion.getDateFormat().format(mCalendarEntry.getFrom());
				intent.putExtra("date", date);
			}
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected boolean drawerReplacesBack() {
		return false;
	}
	
	@Override
	protected String getNavigationId() {
		return null;
	}

	@Override
	public void setLoaderVisibility(boolean loadingVisible) {
		// Loader callback mapped onto the window's indeterminate progress indicator.
		setProgressBarIndeterminateVisibility(loadingVisible);
	}

	@Override
	public void absenceDeleted() {
		// Reports RESULT_OK to the caller and closes the screen after the fragment deletes the
		// entry.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public AppCompatActivity getActivity() {
		return this;
	}

	@Override
	public LoaderCounter.Loader getLoader() {
		return this;
	}
	
	@Override
	public UserDbAdapter getUserDb() {
		return mUserDb;
	}
	
	@Override
	public CalendarDbAdapter getCalendarDbAdapter() {
		return mCalendarDbAdapter;
	}

	@Override
	public void setEntry(CalendarEntry entry) {
		mCalendarEntry = entry;
	}

	@Override
	public void selectUser(String entryId, ArrayList<String> uids, String uid) {
		Intent intent = new Intent(this, UserView.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}
	
	@Override
	public void showUsers(String subject, ArrayList<String> uids) {
		Intent intent = new Intent(this, CalendarEntryParticipantsView.class);
		
		intent.putStringArrayListExtra(CalendarEntryParticipantsView.UIDS, uids);
		intent.putExtra(CalendarEntryParticipantsView.MEETING, subject);
		intent.putExtra(CalendarEntryParticipantsView.ENTRY, getIntent().getStringExtra(ENTRY_ID));
		
		startActivity(intent);
	}
}
