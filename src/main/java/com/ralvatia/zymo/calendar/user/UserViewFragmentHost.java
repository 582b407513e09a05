/*
 * Contract through which user-view fragments reach their host: the shown user's id, selected date,
 * base and extended data and do-not-disturb state, plus entry clicks, listener registration and
 * server reloads.
 */
package com.ralvatia.zymo.calendar.user;

import android.view.View;

import com.ralvatia.zymo.calendar.CalendarFragmentHost;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.data.TriBool;

import java.util.Date;

public interface UserViewFragmentHost extends CalendarFragmentHost
{
    void CalendarEntryClicked(CalendarEntry entry);

    Date getSelectedDate();

    String getUid();

    User getBaseUser();

    ExtendedUser getExtendedUser();

    TriBool getDnd();

    void registerEventListener(UserViewFragment listener);

    void reloadShowingUserFromServer(boolean notifyIfNoExtended);

    CalendarDbAdapter getCalendarDbAdapter();

    void sharedIconViewLoaded(View sharedIcon);

    /**
     * UserView answers true here.
     */
    boolean loadAllowed();
}
