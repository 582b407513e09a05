/*
 * Activity hosting the participant list of one calendar entry. It reads the entry id, the
 * participant uids, an optional selected uid and the meeting subject from the launching Intent, as
 * CalendarEntryView.showUsers sends them. It then picks a starting user. A fragment with id users
 * in the inflated layout marks a large layout, and only then are further fragments added. Up
 * navigation returns to CalendarEntryView for the same entry and the current user.
 */
package com.ralvatia.zymo.calendar.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.PeopleFragmentHost;
import com.ralvatia.zymo.calendar.PeopleViewMaster;

import java.util.Date;
import java.util.List;

public class CalendarEntryParticipantsView extends PeopleViewMaster implements LoaderCounter.Loader, PeopleFragmentHost, CalendarEntryFragmentHost {
	/**
	 * Intent extra keys shared with callers that start this activity.
	 */
	public final static String ENTRY = "entry";
	public final static String UIDS = "uids";
	public final static String UID = "uid";
	public final static String MEETING = "meeting";
	
	String mEntry;
	List<String> mUids;
	
	String mSubject;
	
	boolean mIsLarge;
	boolean mAnimating = false;
	boolean mNewUserSelected = false;
	
	public CalendarEntryParticipantsView() {
		super(new Date());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.calendar_appointment_participants_container);
		
		mEntry = getIntent().getStringExtra(ENTRY);
		
		String uid = getIntent().getStringExtra(UID);
		mUids = getIntent().getStringArrayListExtra(UIDS);
		// Without a UID extra the first participant is chosen; showUsers never sends one, so from
		// there the list must be non-empty.
		uid = (uid == null) ? mUids.get(0) : uid;
		
		setUid(uid);
		
		FragmentManager fm = getSupportFragmentManager();
		// The layout variant decides the mode: only the large layout already contains the users
		// fragment.
		if (fm.findFragmentById(R.id.users) != null) {
			mIsLarge = true;
		}
		else {
			mIsLarge = false;
		}
		
		mSubject = getIntent().getStringExtra(MEETING);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		setTitle(mSubject);
		
		if (mIsLarge) {
			addFragments();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the navigation drawer is open, the title shows the application name; otherwise it
		// shows the meeting subject.
		if (mDrawer.isDrawerOpen(mDrawerGroup)) {
			getSupportActionBar().setTitle(R.string.application_name);
		}
		else {
			getSupportActionBar().setTitle(mSubject);		
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, CalendarEntryView.class);
			// CLEAR_TOP with the entry id and current uid brings back the entry screen rather than
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			intent.putExtra(CalendarEntryView.ENTRY_ID, mEntry);
			intent.putExtra(CalendarEntryView.UID, getUid());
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
		
	public List<String> getUids() {
		return mUids;
	}
}
