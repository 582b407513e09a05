package com.ralvatia.zymo.calendar.user;

import com.ralvatia.zymo.calendar.CalendarFragmentHost;

import java.util.Date;

/**
 * Lets a fragment get the target user, day and forward flag from its activity, and report that an
 * absence was created or cancelled.
 */
public interface CreateAbsenceFragmentHost extends CalendarFragmentHost {

	public boolean canAbsenceForward();
	public String getUid();
	public Date getSelectedDate();
	
	public void cancelAbsenceClicked();
	public void absenceCreated();
	
}
