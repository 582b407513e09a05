/*
 * Holds the outcome of a calendar lookup for one user or several: the entries, a TriBool dnd
 * value, the user, an error code, uids whose entries were denied and whether the request was made
 * offline.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.data.TriBool;

import java.util.List;

public class EntryResult
{
	public final List<CalendarEntry> entries;	
	public final TriBool dnd;
	public final ExtendedUser user;
	/**
	 * Not final, so callers may replace the error after construction.
	 */
	public GKError error;
	public final List<String> userEntriesDenied;
	public final boolean offlineRequest;
	private ZyActivity activity;
	
	public EntryResult(ExtendedUser user, List<CalendarEntry> entries,TriBool dnd, GKError error, List<String> userEntriesDenied, boolean offlineRequest)
	{
		this.entries = entries;
		this.dnd = dnd;
		this.user = user;
		this.error = error;
		this.userEntriesDenied = userEntriesDenied;
		this.offlineRequest = offlineRequest;
	}
}
