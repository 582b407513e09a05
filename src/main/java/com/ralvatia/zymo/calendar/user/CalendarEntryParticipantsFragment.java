/*
 * Shows the participants of a calendar entry as a single-choice list, with a timeline strip that a
 * toolbar button slides in and out. The list is built once, on the first onResume, from the host
 * activity's uid list and user database. An AllAdapter backs the rows, and a
 * CursorUserAdapterScrollListener, installed as the scroll listener, is asked to update windows of
 * rows given as a first position and a count. A row click records the visible window and hands the
 * row's uid to the host. The calendar toggle flips the adapter's calendar mode, animates the
 * timeline and invalidates the menu so onPrepareOptionsMenu can swap the icon.
 */
package com.ralvatia.zymo.calendar.user;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.FragmentHost;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.TimeLineView;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapterScrollListener;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.List;

public class CalendarEntryParticipantsFragment extends ListFragment {
	/**
	 * Item id shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to
	 * recognise the calendar toggle.
	 */
	private static final int TOGGLE_CALENDAR = 33;
	
	TimeLineView mTimeLine;	
	AllAdapter mUserListAdapter;
	CursorUserAdapterScrollListener mStatusProvider;
	
	/**
	 * Window captured on each row click; loadUsersFromDb replays it into an existing status
	 * provider unless the first position is -1.
	 */
	int mAllListFirstItem;
	int mAllListVisibleCount;
	
	/**
	 * Cleared on the first onResume, so later resumes keep the existing adapter instead of
	 * rebuilding the list.
	 */
	private boolean mStartup = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.calendar_appointment_participants, container, false);
		
		mTimeLine = (TimeLineView) rootView.findViewById(R.id.timeline);
		// Must follow the lookup above, because setTimeLine dereferences mTimeLine.
		setTimeLine();
		
		setHasOptionsMenu(true);
		
	    return rootView;
	}
	
	void setTimeLine() {
		// Each dimension is truncated to int separately; with a rundown margin of 8 px and a text
		// offset of 40 px, the left padding is 2*8+40 = 56 and the right padding is 8.
		int day = (int) getResources().getDimension(R.dimen.timelineMarginRundown);
		int margin = 2 * day + (int) getResources().getDimension(R.dimen.userListTextLeft);
		mTimeLine.setPaddingLeft(margin);
		mTimeLine.setPaddingRight(day);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mStartup) {
			mStartup = false;
			loadUsersFromDb();
		}
	}
	
	private void loadUsersFromDb() {
		// The cast requires the host to be CalendarEntryParticipantsView; when the fragment is
		// detached, nothing is loaded.
		CalendarEntryParticipantsView activity = (CalendarEntryParticipantsView) getActivity();
		if (activity == null) {
			return;
		}
		
		Auth auth = Auth.getInstance(activity);
		
		// Refreshes the last recorded window on the old provider before a new adapter and provider
		// replace it.
		if (mStatusProvider != null && mAllListFirstItem != -1) {
			mStatusProvider.update(mAllListFirstItem, mAllListVisibleCount);
		}
		
		Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity));
		UserPictureProvider userPicProvider = new UserPictureProvider(activity, actions);
		
		int phoneType = auth.getDefaultPhoneType();
		List<String> uids = activity.getUids();
		ListView users = getListView ();
		
		// The list position of a row is later used as its index in uids, both here and when
		// checking the current user.
		mUserListAdapter = new AllAdapter(
				activity, 
				activity.getUserDb().fetchUsers(uids), 
				activity.getUserDb(), 
				userPicProvider, 
				null, 
				phoneType, 
				users);		
		// Single choice lets setItemChecked below highlight exactly one participant.
		users.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.setListAdapter(mUserListAdapter);

		mStatusProvider = new CursorUserAdapterScrollListener(
				mUserListAdapter, 
				new AdapterStatusProvider(mUserListAdapter, getListView(), actions, activity.getLoaderCounter(), null, activity, activity.getUserDb()),
				activity);
		getListView().setOnScrollListener(mStatusProvider);
		
		// Primes the provider for rows 0 to 11 before any scroll has reported the visible window.
		int count = 12;
		mStatusProvider.update(0, count);
		
		String uid = activity.getUid();
		// Checks the first row whose index in uids matches the activity's current uid; if none
		// matches, no row is checked.
		for (int i = 0; i < uids.size(); i++) {
			if (uid.equals(uids.get(i))) {
				getListView().setItemChecked(i, true);
				break;
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem calendar = menu.add(0, TOGGLE_CALENDAR, 0, R.string.toggle_calendar).setIcon(R.drawable.toolbar_calendar);
		MenuItemCompat.setShowAsAction(calendar, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	
		MenuItem calendar = menu.findItem(TOGGLE_CALENDAR);
		// The menu can be prepared before onResume has built the adapter, hence the null check.
		if (mUserListAdapter != null && mUserListAdapter.isShowingCalendar()) {
			calendar.setIcon(R.drawable.toolbar_calendar_active);
		}
		else {
			calendar.setIcon(R.drawable.toolbar_calendar);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case TOGGLE_CALENDAR:
	        toggleCalendar();
	        return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	private void toggleCalendar() {
		final ListView listView = getListView();
		
		if (mUserListAdapter.isShowingCalendar()) {			
			// Hiding: the list padding is dropped at once, then the timeline slides down by its
			// own height and becomes GONE only when the animation ends.
			mUserListAdapter.setShowCalendar(!mUserListAdapter.isShowingCalendar());
			final View timeline = (View) getView().findViewById(R.id.timeline);

			// withEndAction needs Jelly Bean; older devices switch padding and visibility without
			// animation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				listView.setPadding(0, 0, 0, 0);
				timeline.animate().yBy(timeline.getHeight()).setDuration(250).withEndAction(new Runnable() {
					public void run() {
						timeline.setVisibility(View.GONE);
					}
				});
			}
			else {
				listView.setPadding(0, 0, 0, 0);
				timeline.setVisibility(View.GONE);
			}
		} 
		else {
			// Showing: the timeline is made visible, offset below by its height and slid back up;
			// bottom padding equal to the timeline height is added afterwards so the last rows are
			// not covered.
			mUserListAdapter.setShowCalendar(!mUserListAdapter.isShowingCalendar());
			final View timeline = (View) getView().findViewById(R.id.timeline);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				timeline.setVisibility(View.VISIBLE);
				timeline.setTranslationY(timeline.getHeight());
				timeline.animate().yBy(-timeline.getHeight()).setDuration(250).withEndAction(
						new Runnable() {
							public void run() {
								listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.timelineHeight));
							}
						});
			}
			else {
				listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.timelineHeight));
				timeline.setVisibility(View.VISIBLE);
			}
		}
		
		FragmentHost activity = (FragmentHost) getActivity();
		if (activity == null) {
			return;
		}
		
		// Triggers onPrepareOptionsMenu, which picks the icon from the new calendar mode.
		activity.getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		CalendarEntryParticipantsView activity = (CalendarEntryParticipantsView) getActivity();
		if (activity == null) {
			return;
		}
		
		// Saved for loadUsersFromDb to replay into the status provider.
		mAllListFirstItem = getListView().getFirstVisiblePosition();
		mAllListVisibleCount = getListView().getChildCount();
		
		Cursor cursor = mUserListAdapter.getCursor();
		// List position equals cursor row, so the uid comes from the row's _id column.
		cursor.moveToPosition(position);
		
		String uid = cursor.getString (cursor.getColumnIndex("_id"));
		activity.setUserSelected(uid, v, mUserListAdapter.isShowingCalendar());
	}
}
