/*
 * Loads one day's calendar entries for a fixed list of users on a loader thread and returns them
 * as an EntryResult. In forced-offline mode it reads only the local CalendarDbAdapter cache, and
 * only for today or tomorrow. Otherwise it asks Actions.getMultipleUserEntriesSync for the day,
 * caches the answer when the day is today, and drops a network error once any requested user is
 * cached.
 */
package com.ralvatia.zymo.calendar.server;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.data.TriBool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarEntryLoader extends AsyncTaskLoader<EntryResult> {
	final List<String> mUids;
	final CalendarDbAdapter mDb;
	final Actions mActions;
	final Date mDate;
	final boolean mOffline;

	public CalendarEntryLoader(Context context, CalendarDbAdapter db, Actions actions,
			List<String> uids, Date date, boolean forceOffline) {
		super(context);
		this.mActions = actions;
		this.mUids = uids;
		this.mDate = date;
		this.mOffline = forceOffline;
		this.mDb = db;
	}

	@Override
	public synchronized EntryResult loadInBackground() {
		Cursor c;
		EntryResult res;
		List<CalendarEntry> els = new ArrayList<CalendarEntry>();
		List<String> denied = new ArrayList<String>();
		if (!mDb.isOpen()) {
			Log.w("Ralvatia", "DB is closed. :(");
			return new EntryResult(null, els, TriBool.False, GKError.NONE, denied, mOffline);
		}

		if (mOffline) {
			for (final String uid : mUids) {
				if (uid == null) {
					Log.e("Ralvatia", "null uid encountered");
					continue;
				}
				if (!cacheable()) {
					continue;
				}
				// A failure for one user is logged and the loop moves on, so the result may hold
				// entries for only some users.
				try {
					if (mDb.isCached(uid)) {
						// The window runs from midnight to one minute past the next midnight. Only
						// hour and minute are cleared, so mDate's seconds carry over: 14:30:15
						// gives 00:00:15 to 00:01:15 the next day.
						Calendar start = Calendar.getInstance();
						start.setTime(mDate);
						start.set(Calendar.HOUR_OF_DAY, 0);
						start.set(Calendar.MINUTE, 0);
						Date startDate = start.getTime();
						start.add(Calendar.DATE, 1);
						start.add(Calendar.MINUTE, 1);
						c = mDb.fetchItems(uid, startDate, start.getTime());
						while (c.moveToNext()) {
							els.add(new CalendarEntry(c));
						}
						c.close();
					}
				} catch (Exception e) {
					Log.w("Ralvatia", "Stray exception caught reading db.", e);
					Log.e("ERR", e.getStackTrace().toString());

				}
			}
			// only check for local
			res = new EntryResult(null, new ArrayList<CalendarEntry>(), TriBool.False,
					GKError.NONE, denied, mOffline);
			// The denied list is never filled on this path, so userEntriesDenied stays empty.
			res.entries.addAll(els);
			res.userEntriesDenied.addAll(denied);
		} else {
			res = getEntriesFromServer(mUids);
			if (res == null) {
				res = new EntryResult(null, els, TriBool.False, GKError.NONE, denied, mOffline);
			} else if (res.error == GKError.OFFLINE
					|| res.error == GKError.COULD_NOT_REACH_SERVER) {
				// Outside today and tomorrow, or with the database closed, the network error is
				// returned unchanged. Otherwise the check below may clear it without reading any
				// cached entries into the result.
				if (!cacheable()) {
					return res;
				}
				if (!mDb.isOpen()) {
					return res;
				}
				for (final String uid : mUids) {
					final boolean isCached = mDb.isCached(uid);
					if (isCached) {
						// As soon as one queried user is cached the
						// error message is disregarded.
						res.error = GKError.NONE;
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * True only when mDate falls on today or on the day 24 hours from now, the two days
	 * CalendarSyncAdapter writes.
	 */
	private boolean cacheable() {
		final Date now = new Date();
		return DateTools.trivialIsSameDay(mDate, now)
				|| DateTools.trivialIsSameDay(mDate, new Date(now.getTime() + 1000 * 60 * 60 * 24));
	}

	protected EntryResult getEntriesFromServer(final List<String> uids) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
		EntryResult res;
		final Date start = cal.getTime();
		// Adding a day and taking off a minute gives 00:00:00 to 23:59:00 of mDate. Milliseconds
		// come from mDate because set() leaves them untouched.
		cal.add(Calendar.DATE, 1);
		cal.add(Calendar.MINUTE, -1);
		final Date end = cal.getTime();
		res = mActions.getMultipleUserEntriesSync(uids, start, end);
		if (res.entries != null) {
			persistIfToday(uids, res);
		}
		return res;
	}

	/**
	 * Writes nothing unless mDate is today. Seeding the map with every requested uid gives users
	 * without entries an addItems call with an empty list. Each entry is then filed under its
	 * getUid().
	 */
	protected void persistIfToday(final List<String> uids, EntryResult res) {
		if (DateTools.trivialIsSameDay(mDate, new Date())) {
			HashMap<String, List<CalendarEntry>> map = new HashMap<String, List<CalendarEntry>>();
			for (String uid : uids) {
				map.put(uid, new ArrayList<CalendarEntry>());
			}
			for (CalendarEntry ce : res.entries) {
				map.get(ce.getUid()).add(ce);
			}
			try {
				for (String uid : map.keySet()) {
					mDb.addItems(map.get(uid), uid);
				}
			} catch (NullPointerException e) {
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Calling forceLoad on every start makes each start fetch again rather than reuse an
		// earlier result.
		forceLoad();
	}
}
