/*
 * Extends FragmentHost so implementers also supply a UserDbAdapter through getUserDb.
 */
package com.ralvatia.zymo.calendar;

import com.ralvatia.zymo.FragmentHost;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;

public interface CalendarFragmentHost extends FragmentHost {
    UserDbAdapter getUserDb();
}
