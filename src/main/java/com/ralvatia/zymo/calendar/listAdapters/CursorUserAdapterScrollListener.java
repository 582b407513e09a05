package com.ralvatia.zymo.calendar.listAdapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AbsListView;

import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.UserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself on the adapter as scroll and filter listener, and requests statuses for the
 * visible rows after scrolling stops or the users are filtered.
 */
public class CursorUserAdapterScrollListener implements AbsListView.OnScrollListener, CursorUserAdapter.FilterChangedListener {
	StatusProvider mStatusProvider;
	Context mContext;
	CursorUserAdapter mAdapter;
	Timer mUpdateTimer;
	
	public CursorUserAdapterScrollListener(CursorUserAdapter adapter, StatusProvider provider, Context context) {
		mAdapter = adapter;
		mStatusProvider = provider;
		mContext = context;
		adapter.setOnScrollListener(this);
		adapter.setFilterChangedListener(this);
		mUpdateTimer = new Timer();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Once scrolling has stopped, schedules a status update for the visible rows. A timer is used so
	 * that only the last of several quick changes triggers an update.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			int startPos = view.getFirstVisiblePosition();
			// getChildCount is the number of visible rows, so the second argument is a row count,
			// not an end position.
			int endPos = view.getChildCount();
			update(startPos, endPos);
		}
	}
	
	public void update(final int start, final int end){
		// A cancelled Timer cannot be reused, so a new one is made each time. Cancelling drops any
		// pending update, so only a call followed by 500 ms without another reaches the provider.
		mUpdateTimer.cancel();
		mUpdateTimer = new Timer();
		mUpdateTimer.schedule(new UpdateTask(start, end), 500);
	}
	/**
	 * This method calculates the UIDs and phone-types of the viewable list that are currently present,
	 * then uses the status provider to perform the status update.
	 */
	public void update(Cursor cursor, int start, int end) {
		// end is a count of rows from start, e.g. start 20 and end 8 read positions 20 to 27.
		List<String> uids = new ArrayList<String>(end);
		List<UserData<List<StatusType>>> statusTypes = new ArrayList<UserData<List<StatusType>>>(end);
		if (cursor == null){
			return;
		}
		// Iterate over the cursor from the visible start to the number beyond
		for (int ii = 0; ii < end && !cursor.isClosed(); ii++){
			int pos = ii + start;
			boolean move = cursor.moveToPosition(pos);
			if (move == false){
				break;
			}
			int index = cursor.getColumnIndex("_id");
			if (index == -1){
				continue;
			}
			String uid = cursor.getString(index);
			StatusType phoneType = mAdapter.getPhoneType(pos);
			// Each user is asked for three types: Unified, ContactCenter and the adapter's phone
			// type, which is null when no user is at that position.
			statusTypes.add(new UserData<List<StatusType>>(Arrays.asList(StatusType.Unified, StatusType.ContactCenter, phoneType), uid));
			uids.add(uid);
		}
		// Set to loading and update the status
		mAdapter.setLoadingStatuses(uids);
		mStatusProvider.updateStatus(statusTypes);
	}

	/**
	 * Called when the adapter's users are filtered; updates the statuses of the first rows.
	 */
	@Override
	public void UsersFiltered(Cursor result) {
		// Filtering requests the first 12 rows straight away, without the timer delay.
		update(result, 0, 12);
	}
	
	private class UpdateTask extends TimerTask{
		int first, count;
		public UpdateTask(int start, int count){
			first = start;
			this.count = count;
		}
		@Override
		public void run() {
			// TimerTask runs on the timer's own thread, so the cursor read and adapter update are
			// posted to the main looper.
			new UpdateHandler(Looper.getMainLooper(), CursorUserAdapterScrollListener.this, this).sendEmptyMessage(1);
		}
	}
	
	private static class UpdateHandler extends Handler{
		UpdateTask task;
		/**
		 * The weak reference keeps a pending message from holding the listener alive. The task is
		 * cleared after its first run, so each handler acts at most once.
		 */
		WeakReference<CursorUserAdapterScrollListener> scrollListener;
		public UpdateHandler(Looper looper, CursorUserAdapterScrollListener scrollListener, UpdateTask task){
			super(looper);
			this.task = task;
			this.scrollListener = new WeakReference<CursorUserAdapterScrollListener>(scrollListener);
		}
		@Override
		public void handleMessage(Message msg) {
			CursorUserAdapterScrollListener listener = scrollListener.get();
			if (task != null && listener != null){
				listener.update(listener.mAdapter.getCursor(), task.first, task.count);
				task = null;
			} else {
				return;
			}
		}
		
	}
	
	
	public static interface StatusProvider {
		public void updateStatus(List<UserData<List<StatusType>>> list);
	}
	
}
