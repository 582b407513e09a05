package com.ralvatia.zymo.calendar;

import android.view.View;

import java.util.Date;

/**
 * Activities hosting PeopleCalendarFragments should implement this.
 */
public interface PeopleFragmentHost {
	/**
	 * Callback when a user is selected so they can be highlighted. 
	 * 
	 * @param uid which user
	 * @param timeline where their timeline is, null if no timeline
	 * @param show true if this user should be shown highlighted
	 */
	void setUserSelected(String uid, View timeline, boolean show);

    /**
     * Inform the host activity that a new date has been selected
     * @param date which date has been selected
     */
    void setSelectedDate(Date date);
}
