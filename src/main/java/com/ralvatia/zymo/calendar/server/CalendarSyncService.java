package com.ralvatia.zymo.calendar.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service exposing CalendarSyncAdapter, which CalendarReminder schedules for the authority
 * com.ralvatia.zymo.calendar.provider.
 */
public class CalendarSyncService extends Service {

	CalendarSyncAdapter syncAdapter;

	@Override
	public IBinder onBind(Intent intent)
	{
		// One adapter per service instance, created on first bind.
		if (syncAdapter == null)
		{
			syncAdapter = new CalendarSyncAdapter(this, true);
		}

		return syncAdapter.getSyncAdapterBinder();
	}
}
