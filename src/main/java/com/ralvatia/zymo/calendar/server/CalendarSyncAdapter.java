/*
 * Background sync that copies the signed-in user's entries for today and tomorrow from the server
 * into CalendarDbAdapter, which CalendarEntryLoader reads when offline.
 */
package com.ralvatia.zymo.calendar.server;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

	public CalendarSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	public CalendarSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);

	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Context ctx = this.getContext();
		Auth auth = Auth.getInstance(ctx);
		// Nothing syncs while offline, unauthorized, in demo mode or without a uid.
		if (auth.isOffline() || !auth.isAuthorized() || auth.isDemo())
			return;
		String uid = auth.getUid();
		if (uid == null) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		Actions actions = ActionsFactory.createInstance(auth);
		List<String> l = new ArrayList<String>(1);
		l.add(uid);
		// The range runs from today's midnight to midnight two days on; tomorrow marks where the
		// second day starts.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				0, 0, 0);
		Date start = cal.getTime();
		cal.add(Calendar.DATE, 1);
		Date tomorrow = cal.getTime();
		cal.add(Calendar.DATE, 1);
		Date end = cal.getTime();
		EntryResult res = actions.getMultipleUserEntriesSync(l, start, end);
		// Stored entries are replaced only after an error-free fetch. Both days are deleted before
		// the new entries are added, so a failed request leaves the old cache in place.
		if (res.error == GKError.NONE) {
			CalendarDbAdapter db = CalendarDbAdapter.getInstance(ctx);
			db.deleteEntries(uid, start);
			db.deleteEntries(uid, tomorrow);
			db.addItems(res.entries, uid);
		}
	}

}
