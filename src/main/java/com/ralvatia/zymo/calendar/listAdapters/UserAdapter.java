/*
 * Declares what a person list adapter offers callers: name, id and phone type by position, whether
 * a calendar is shown, and setters for calendar entries, loading ids and statuses keyed by string.
 */
package com.ralvatia.zymo.calendar.listAdapters;

import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;

import java.util.List;
import java.util.Map;

public interface UserAdapter {
	boolean isShowingCalendar();
	public void setCalendarEntries(Map<String, List<CalendarEntry>> calendarEntries);
	void setLoadingStatuses(List<String> calendarLoadingIds);
	public void setStatuses(Map<String, List<StatusBundle>> statuses);
	public String getName(int position);
	public String getId(int position);
	public StatusType getPhoneType(int position);
}
