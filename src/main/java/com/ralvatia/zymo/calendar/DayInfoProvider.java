/*
 * Turns ViewPager page indexes into day name, month name and week-of-year labels. A page's date is
 * the start date moved by as many days as the page is away from the start position, and each
 * getter formats that date with its own pattern.
 */
package com.ralvatia.zymo.calendar;

import android.content.res.Resources;

import com.ralvatia.zymo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayInfoProvider implements DayInformation.PageInfoProvider
{
	private final SimpleDateFormat daynameFormatter = new SimpleDateFormat("EEEE");
	private final SimpleDateFormat monthnameFormatter = new SimpleDateFormat("MMMM");
	private final SimpleDateFormat weekFormatter = new SimpleDateFormat("ww");

	int mStartPosition;
	final String mWeek;
	/**
	 * Time in milliseconds of the date shown at mStartPosition.
	 */
	long mStartDate;
	/**
	 * One Calendar reused by every lookup, so the object getCalendar returns is overwritten by the
	 * next call.
	 */
	Calendar mCal;

	public DayInfoProvider(int startPosition, long startDate, Resources res)
	{
		mStartPosition = startPosition;
		mWeek = res.getString(R.string.week);
		mStartDate = startDate;
		mCal = Calendar.getInstance();
	}

	public void setStartPosition(int start) {
		mStartPosition = start;
	}

	@Override
	public String getDay(int page) {
		Calendar cal = getCalendar(page);
		String day = daynameFormatter.format(cal.getTime());
		return day;
	}

	@Override
	public String getMonth(int page) {
		Calendar cal = getCalendar(page);
		// month of year
		String day = monthnameFormatter.format(cal.getTime());
		return day;
	}

	@Override
	public String getWeek(int page) {
		Calendar cal = getCalendar(page);
		// Joins the localized word for week with the two-digit week of year, using the week rules
		// of the default locale.
		String week = mWeek + " " + weekFormatter.format(cal.getTime());
		return week;
	}

	Calendar getCalendar(int page) {
		mCal.setTimeInMillis(mStartDate);
		// Example: start position 500 and page 503 gives the start date plus 3 days, and page 499
		// gives one day earlier; add carries over month and year boundaries.
		mCal.add(Calendar.DAY_OF_YEAR, page - mStartPosition);
		return mCal;
	}
}
