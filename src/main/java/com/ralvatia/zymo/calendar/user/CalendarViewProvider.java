/*
 * Pager adapter that maps each page to one day, offset from mStartDate by the page's distance from
 * mStartPos, and creates and caches one CalendarFragment per position. Titles read "today" for the
 * current day and a day/month-year string otherwise.
 */
package com.ralvatia.zymo.calendar.user;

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

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarViewProvider extends FragmentPagerAdapter implements
		ViewPagerIndicator.PageInfoProvider {
	/**
	 * Keyed by position, so getItem returns the same fragment each time for a page; nothing here
	 * ever removes entries.
	 */
	final SparseArray<CalendarFragment> items = new SparseArray<>();

	final int mCount;
	int mStartPos;
	final Resources mRes;
	final String mUid;

	static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"dd/MM yyyy", java.util.Locale.ENGLISH);

	Date mStartDate;

	public CalendarViewProvider(FragmentManager fm, String uid, int count,
			int startPos, Date initialDate, Resources res) {
		super(fm);

		mCount = count;
		mStartPos = startPos;
		mStartDate = initialDate;
		mRes = res;
		mUid = uid;
	}

	@Override
	public Fragment getItem(int pos) {
		CalendarFragment frag = items.get(pos);

		if (frag == null) {
			Date d = getDate(pos);
			frag = CalendarFragment.newInstance(d, mUid, pos);
			items.put(pos, frag);
		}
		return frag;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public String getTitle(int pos) {
		// With mStartPos 50, position 52 is two days after mStartDate and position 49 one day
		// before; the check compares only the day, not the time.
		DateTime dp = new DateTime(mStartDate).plusDays(pos - mStartPos);
		LocalDate last = dp.toLocalDate();
		LocalDate tod = new LocalDate();

		if (last.isEqual(tod)) {
			return mRes.getString(R.string.today);
		}

		return CalendarViewProvider.dateFormatter.format(dp.toDate());
	}

	public Date getDate(int pos) {
		Calendar c = Calendar.getInstance();
		c.setTime(mStartDate);
		// Calendar.add rolls over months and years, so a negative offset past the first of a month
		// lands in the previous month.
		c.add(Calendar.DATE, pos - mStartPos);

		return c.getTime();
	}

}
