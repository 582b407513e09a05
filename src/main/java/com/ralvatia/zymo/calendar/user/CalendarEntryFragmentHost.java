/*
 * Contract that the activity hosting CalendarEntryFragment implements: it supplies the calendar
 * database and receives the loaded entry, requests to open the user list, and notice of a deleted
 * absence.
 */
package com.ralvatia.zymo.calendar.user;

import com.ralvatia.zymo.calendar.CalendarFragmentHost;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;

import java.util.ArrayList;

public interface CalendarEntryFragmentHost extends CalendarFragmentHost {
	CalendarDbAdapter getCalendarDbAdapter();
	void setEntry(CalendarEntry entry);
	void showUsers(String string, ArrayList<String> mUids);
	void selectUser(String string, ArrayList<String> mUids, String uid);
	void absenceDeleted();
}
