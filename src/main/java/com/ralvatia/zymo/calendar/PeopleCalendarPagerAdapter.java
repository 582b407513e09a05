package com.ralvatia.zymo.calendar;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.ralvatia.contrib.ViewPagerIndicator;
import com.ralvatia.zymo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * View adapter for the connected scrolling view of the ViewPagerIndicator.
 *
 */
public abstract class PeopleCalendarPagerAdapter extends FragmentPagerAdapter implements ViewPagerIndicator.PageInfoProvider {
    final int mCount;
    int mStartPos;
    Date mStartDate;

    /**
     * Caches fragments by position, so getItemIfCreated can find a page that was already built.
     */
    SparseArray<Fragment> items = new SparseArray<>();

    final Resources mRes;
    /**
     *  Public constructor.
     * @param count Count of actual pages
     * @param startPos The start position
     * @param startDate Set to the date represented by "startPos"
     * @param res Used to get string for "today"
     */
    public PeopleCalendarPagerAdapter(FragmentManager fm, int count, int startPos, Date startDate, Resources res) {
        super(fm);
        mCount = count;
        mStartPos = startPos;
        mStartDate = startDate;
        mRes = res;
    }

    /**
     * Set start position and start date, then notify that the data set changed.
     * @param date
     * @param startPos
     */
    public void setStartPos(Date date, int startPos) {
        mStartDate = date;
        mStartPos = startPos;

        // Notifies the pager so titles and dates are recomputed from the new start.
        notifyDataSetChanged();
    }

    /**
     * Get fragment once created
     * @param f
     * @return
     */
    public Fragment getItemIfCreated(int f) {
        return items.get(f);
    }

    /**
     * Make sure that the fragment instance is cached once created.
     */
    @Override
    public Fragment getItem(int f) {
        Fragment ret =  items.get(f);
        if (ret == null) {
            ret = instantiateFragment(f);
            items.put(f, ret);
        }

        return ret;
    }

    protected abstract Fragment instantiateFragment(int f);
    
    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Uses the default locale, unlike the fixed-locale parser in PeopleCalendarFragment.
     */
    static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM yyyy");

    /**
     * Return a title. If it is the selected day we replace it with "Today" otherwise we return a date.
     */
    @Override
    public String getTitle(int titleIPosition) {
        // If the calendar day has changed since mStartDate, mStartPos is shifted so every position
        // keeps its date and only the "today" label moves.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        int today = current.get(Calendar.DAY_OF_YEAR);
        int todayYear = current.get(Calendar.YEAR);
        current.setTime(mStartDate);
        int oldDay = current.get(Calendar.DAY_OF_YEAR);
        int oldDayYear = current.get(Calendar.YEAR);
        if (today != oldDay) {
            if (todayYear == oldDayYear) {
                // Same year: day-of-year 100 stored and 102 now gives mStartPos += 2. A clock set
                // back gives a negative shift.
                mStartPos += today - oldDay;
            } else {
                // current holds mStartDate here, so this is the length of the old year. Day 365 of
                // a 365-day year followed by day 1 gives 0 + 1 = 1.
                int daysLeftThisYear = current.getActualMaximum(Calendar.DAY_OF_YEAR) - oldDay;
                mStartPos += daysLeftThisYear + today;
            }
            // Resets to the current time of day as well as the date.
            mStartDate = new Date();
        }

        if (titleIPosition == mStartPos) {
            return mRes.getString(R.string.today);
        }

        current.setTime(mStartDate);
        // Other positions are whole days from mStartPos; mStartPos + 1 is tomorrow.
        current.add(Calendar.DATE, titleIPosition - mStartPos);

        return dateFormatter.format(current.getTime());
    }

    /**
     * Return a date based on position and mStartDate.
     * @param i
     * @return
     */
    protected Date getDate(int i) {
        Calendar current = Calendar.getInstance();
        current.setTime(mStartDate);
        // Same position-to-date mapping as getTitle, but without the day-change correction, which
        // only getTitle applies.
        current.add(Calendar.DATE, i - mStartPos);
        return current.getTime();
    }
}
