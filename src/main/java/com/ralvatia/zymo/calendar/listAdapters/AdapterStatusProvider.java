/*
 * Bridges the user list and the server: it asks Actions for the statuses of the given users, and
 * also for today's calendar entries when the adapter shows a calendar, then hands the replies to
 * the UserAdapter. Each request adds one loader to the optional LoaderCounter, and each callback,
 * whether success or error, removes one, so the count stays balanced. The status callback also
 * compares the server's update stamp with the one stored in shared preferences. It raises the
 * UpdateNotifier when the stored updateAvailable flag changes.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.RichStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterStatusProvider implements CursorUserAdapterScrollListener.StatusProvider, Actions.GetUserStatusCallback, Actions.GetMultipleUsersAndEntriesCallback{

	final UserAdapter mAdapter;
	final ListView mList;
	final Actions mActions;
	/**
	 * Optional; every use is null-checked, so a null counter simply disables loader tracking.
	 */
	final LoaderCounter mLoaderCounter;
	final UpdateNotifier mUpdateNotifier;
	/**
	 * An Activity is required because requests are posted with runOnUiThread and preferences are
	 * read through it.
	 */
	final Activity mContext;
	final UserDbAdapter mDb;
	
	public AdapterStatusProvider(UserAdapter adapter, ListView list, Actions actions, LoaderCounter counter, UpdateNotifier updateNotifier, Activity context, UserDbAdapter db){
		mAdapter = adapter;
		mList = list;
		mActions = actions;
		mLoaderCounter = counter;
		mUpdateNotifier = updateNotifier;
		mContext = context;
		mDb = db;
	}
	
	/**
	 * Requests the status of these uids. When the adapter shows a calendar, today's calendar
	 * entries are requested along with the statuses.
	 */
	@Override
	public void updateStatus(final List<UserData<List<StatusType>>> list)
	{Runnable r = new Runnable()
	{
		@Override
		public void run()
		{
			// Counted before the request is issued; each callback below releases it again.
			if (mLoaderCounter != null){
				mLoaderCounter.addLoader();
			}
			if (mAdapter.isShowingCalendar()){
				// The window runs from local midnight today to local midnight tomorrow: at 14:30,
				// start is 00:00:00.000 of that day and end is 00:00 of the next.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				Date start = c.getTime();
				c.add(Calendar.DAY_OF_MONTH, 1);
				Date end = c.getTime();
				mActions.getMultipleUsersAndEntriesAsync(list, start, end, AdapterStatusProvider.this, false);
			} else {
				mActions.getUserStatus(list, AdapterStatusProvider.this, false);
			}
		}
	};
	// The request is always built and sent on the UI thread, whatever thread called updateStatus.
	mContext.runOnUiThread(r);
	}

	// Implementation of GetUserStatusCallback
	@Override
	public void getUserStatusCallback(Map<String, List<StatusBundle>> statuses, String updated) {
		try {
			
			if (mLoaderCounter != null){
				mLoaderCounter.delLoader();
			}
			mAdapter.setStatuses(statuses);
			invalidateShowingItems();
		}
		catch (Exception ex)
		{
			Log.e("Ralvatia", "Exception caught!", ex);
			Log.e("ERR", ex.getStackTrace().toString());
		}
		
		// An update counts as pending when the server sent a stamp that differs from
		// lastUserUpdate. The flag is written and the notifier called only when that result
		// differs from the stored flag: a new stamp with the flag false sets it true and notifies,
		// while a null stamp changes nothing.
		SharedPreferences prefs = mContext.getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
		boolean current = prefs.getBoolean("updateAvailable", false);
		String oldUpdated = prefs.getString("lastUserUpdate", null);
		boolean update = updated != null && !updated.equals(oldUpdated);
		if (updated != null && update != current){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("updateAvailable", update);
			editor.commit();
			if (mUpdateNotifier != null){
				mUpdateNotifier.updateAvailable();
			}
		}
	}

	// Used by the above to invalidate what is actually visible on the screen.
	public void invalidateShowingItems() {
        // ListView children hold only the visible rows, so position i is child i - first. With
        // rows 10 to 14 on screen, children 0 to 4 are rebound in place through getView without a
        // full notifyDataSetChanged.
        final int first = mList.getFirstVisiblePosition();
        final int last = mList.getLastVisiblePosition();
        final ListAdapter adapter = mList.getAdapter();
        View v;
        for (int i = first; i <= last; i++) {
            v = mList.getChildAt(i - first);
            if (v != null) adapter.getView(i, v, mList);
        }
	}

	@Override
	public void getEntriesCallback(List<RichStatus> richStatuses) {
		if (mLoaderCounter != null){
			mLoaderCounter.delLoader();
		}
		// Both maps are keyed by uid and sized to the reply; if a uid occurs twice, the later
		// RichStatus wins.
		Map<String, List<CalendarEntry>> entries = new HashMap<String, List<CalendarEntry>>(richStatuses.size());
		Map<String, List<StatusBundle>> userStatuses = new HashMap<String, List<StatusBundle>>(richStatuses.size());
		for (RichStatus status : richStatuses){
			entries.put(status.getUid(), status.getEntries());
			userStatuses.put(status.getUid(), status.getData());
		}
		mAdapter.setStatuses(userStatuses);
		mAdapter.setCalendarEntries(entries);
	}

	@Override
	public void getUserStatusError(GKError error){
		// Errors only release the loader, keeping the counter balanced with the addLoader in
		// updateStatus.
		if (mLoaderCounter != null){
			mLoaderCounter.delLoader();
		}
	}
	@Override
	public void getEntriesErrorCallback(GKError error){
		if (mLoaderCounter != null){
			mLoaderCounter.delLoader();
		}
	}
	
	
	public static interface UpdateNotifier {
		/**
		 * Called when an update is available for the user group.
		 */
		public void updateAvailable();
	}
}
