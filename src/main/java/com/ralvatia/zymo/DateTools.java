/*
 * Formats and compares dates for display, and converts times between the default zone and UTC. The
 * display helpers build two-digit fields with padTime. They use trivialIsSameDay and
 * adjustedIsSameDay to decide whether an end time at exactly midnight still belongs to the day
 * before, and formatDate(now, event) combines them to print calendar ranges. Every method reads
 * the device default time zone and locale at call time. Duration formatting turns milliseconds
 * into plural resource strings.
 */
package com.ralvatia.zymo;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class DateTools {
	/**
	 * Joda pattern for server timestamps: six space-separated numeric fields, year first and
	 * seconds last, read by parseServerDate.
	 */
	public static final String gatekeeperDateFormat = "yyyy MM dd HH mm ss";

	/**
	 * Builds HH:mm by hand from a default-zone Calendar, so 9:05 becomes "09:05".
	 */
	public static String formatTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		return padTime(Integer.toString(hour)) + ":" + padTime(Integer.toString(minute));
	}

	public static String formatTime(DateTime dateTime) {
		return dateTime.toString("HH:mm");
	}

	public static String formatDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);

		// Calendar.MONTH counts from 0, hence month + 1; the result is day/month, such as "05/04",
		// with no year.
		return padTime(Integer.toString(day)) + "/" + padTime(Integer.toString(month + 1));
	}

	/**
	 * Prefixes a zero only to a one-character string; longer values pass through unchanged.
	 */
	private static String padTime(String time) {
		if(time.length() == 1) time = "0" + time;
		return time;
	}

	public static String formatDate(Date now, Date date) {
		// if the date is today, just print the time
		if(trivialIsSameDay(now, date)) {
			return formatTime(date);
		} else if(adjustedIsSameDay(now, date)) {
			return formatTime(new Date(date.getTime() - 1000));
		}

		return formatDate(date);
	}

	/**
	 * An all-day entry that ends on the same day, or at the following midnight, prints only its
	 * begin date; otherwise both ends print, each as a time when on now's day and as day/month
	 * otherwise.
	 */
	public static String formatDate(Date now, CalendarEntry event) {
		Date begin = event.getFrom();
		Date end = event.getTo();

		StringBuilder builder = new StringBuilder();
		if( combinedIsSameDay(begin, end) && event.isAllDay()) {
			builder.append(formatDate(begin));
		} else {
			builder.append(formatDate(now, begin));
			builder.append(" - ");
			builder.append(formatDate(now, end));
		}
		
		return builder.toString();
	}

	public static String formatDateTime(Date now, Date date, Resources res) {
		if(trivialIsSameDay(now, date)) {
			return res.getString(R.string.today) + ", " + formatTime(date);
		}

		return formatDate(date) + ", " + formatTime(date);		
	}
	

	   
	/**
	 * On API 18 and above, getBestDateTimePattern reorders the skeleton's fields for the current
	 * locale, so the layouts documented below hold exactly only on older versions, which use the
	 * skeleton as a literal Joda pattern.
	 */
	@SuppressLint("NewApi")
	private static CharSequence getDateTimePattern(DateTime date, String fallbackSkeleton) {
		if(android.os.Build.VERSION.SDK_INT >= 18) {
			String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), fallbackSkeleton);
			return android.text.format.DateFormat.format(pattern, date.toDate());
		} else {
			return date.toString(fallbackSkeleton, Locale.getDefault());
		}
	}

	/** Longest possible date of the form 13:45, March 19, 1980 */
	public static CharSequence formatDateTimeLong(DateTime date) {
		return getDateTimePattern(date, "HH:mm, dd MMMM yyyy");
	}
	
	/** Slightly shorter date of the form 13:45, 5 Apr 2015*/
	public static CharSequence formatDateTimeLongish(DateTime date) {
		return getDateTimePattern(date, "HH:mm, dd MMM yyyy");
	}
	
	/** March 19, 1980*/
	public static CharSequence formatDateLong(DateTime date) {
		return getDateTimePattern(date, "dd MMMM yyyy");
	}
	
	/** Day Mth Year */

	public static CharSequence formatDateLongish(DateTime date) {
		return getDateTimePattern(date, "dd MMM yyyy");
	}
	
	/**
	 * True when both dates fall on the same calendar day, or when b is the midnight that closes
	 * a's day.
	 */
	public static boolean combinedIsSameDay(Date a, Date b) {
		boolean trivialSame = trivialIsSameDay(a, b);
		boolean adjustedSame = adjustedIsSameDay(a, b);
		return (trivialSame || adjustedSame);
	}

	/**
	 * Compares day, month and year of both dates
	 */
	public static boolean trivialIsSameDay(Date a, Date b) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(a);
		int aDay = cl.get(Calendar.DAY_OF_MONTH);
		int aMonth = cl.get(Calendar.MONTH);
		int aYear = cl.get(Calendar.YEAR);
		
		cl.setTime(b);
		int bDay = cl.get(Calendar.DAY_OF_MONTH);
		int bMonth = cl.get(Calendar.MONTH);
		int bYear = cl.get(Calendar.YEAR);

		return (aDay == bDay) && (aMonth == bMonth) && (aYear == bYear);
	}

	/**
	 * Moves end back one second before comparing. A start at 09:00 and an end at 00:00 the next
	 * day count as one day; an end at 00:00:01 does not.
	 */
	public static boolean adjustedIsSameDay(Date start, Date end) {
		return trivialIsSameDay(start, new Date(end.getTime() - 1000l));
	}

	/**
	 * Keeps today's year, month and day in the default zone and sets hour, minute and second to
	 * zero; getDateStart does the same for a given date.
	 */
	public static Date getTodayStart() {
		Calendar cl = Calendar.getInstance();
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE), 0, 0, 0);
		return cl.getTime();
	}

	public static Date getDateStart(Date day) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(day);
		cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DATE), 0, 0, 0);
		return cl.getTime();
	}

	/**
	 * Subtracts the raw offset, plus the DST savings when the date is in daylight time. In a +1
	 * hour zone with 1 hour DST, a summer 14:00 becomes 12:00; fromGMT adds the same amounts.
	 */
	public static Date toGMT(Date date) {
		TimeZone timeZone = TimeZone.getDefault();

		// GMT TIME = date - GMT_OFFSET - DST_SAVINGS
		int dst = 0;
		if (timeZone.inDaylightTime(date)) {
			dst = timeZone.getDSTSavings();
		}
		int gmt = timeZone.getRawOffset();

		return new Date(date.getTime() - gmt - dst);
	}
	
	public static Date fromGMT(Date date) {
		TimeZone timeZone = TimeZone.getDefault();

		// LOCAL TIME = date + GMT_OFFSET + DST_SAVINGS

		int dst = 0;
		if (timeZone.inDaylightTime(date)) {
			dst = timeZone.getDSTSavings();
		}
		int gmt = timeZone.getRawOffset();

		return new Date(date.getTime() + gmt + dst);
	}



	/**
	 * Adds the default zone's total offset at that instant, which already includes daylight
	 * saving.
	 */
	public static DateTime fromUTC(DateTime date) {
		return date.plusMillis(DateTimeZone.getDefault().getOffset(date.getMillis()));
	}
	
	 /**
     * Formats a duration into a simple string
     *
     * @param millis the duration to format
     * @return the duration as a simple string
     */
    public static String formatDuration(long millis, Resources res) {
        return formatDuration(millis, res, true);
    }
	 
    /**
     * Any whole day returns only the days string. Otherwise hours and minutes go on separate
     * lines, and seconds show only when both are zero: 3,725,000 ms gives the hours line and the
     * minutes line. Under one second yields an empty string.
     */
    public static String formatDuration(long millis, Resources res, boolean longerForm) {
        long totalSeconds = millis / 1000;
        long totalMinutes = totalSeconds / 60;
        long totalHours = totalMinutes / 60;

        int days = (int) (totalHours / 24);
        int hours = (int) totalHours % 24;
        int minutes = (int) totalMinutes % 60;
        int seconds = (int) totalSeconds % 60;

        String durationCall = "";
        
        if (days != 0) {
        	return res.getQuantityString(R.plurals.days, days, days);
        }
        if (hours != 0) {
        	if(durationCall.length() > 0) {
        		durationCall += "\n";
        	}
            durationCall += res.getQuantityString(R.plurals.hours, hours, hours);
        }
        if (minutes != 0) {
        	if(durationCall.length() > 0) {
        		durationCall += "\n";
        	}
        	if(longerForm) {
        		durationCall += res.getQuantityString(R.plurals.minutes, minutes, minutes);
        	} else {
        		durationCall += res.getQuantityString(R.plurals.mins, minutes, minutes);
        	}
        }
        if (durationCall.length() == 0) {
        	if (seconds != 0) {
        		durationCall += res.getQuantityString(R.plurals.seconds, seconds, seconds);
        	}
        }
        return durationCall;
    }
    
    /**
     * Clock style: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "01:05" with no hour field;
     * any whole day returns the days plural instead.
     */
    public static String formatDurationShort(long millis, Resources res) {
        long totalSeconds = millis / 1000;
        long totalMinutes = totalSeconds / 60;
        long totalHours = totalMinutes / 60;

        int days = (int) (totalHours / 24);
        int hours = (int) totalHours % 24;
        int minutes = (int) totalMinutes % 60;
        int seconds = (int) totalSeconds % 60;

        String durationCall = "";

        if (days != 0) {
        	return res.getQuantityString(R.plurals.days, days, days);
        }
        if (hours != 0) {
        	durationCall += hours + ":";
        }
    	durationCall += padTime(Integer.toString(minutes)) + ":";
    	durationCall += padTime(Integer.toString(seconds));
        
        return durationCall;
    }

	/**
	 * Parses in the default zone; Joda throws IllegalArgumentException when the text does not
	 * match the pattern.
	 */
	public static DateTime parseServerDate(String date) {
		return DateTime.parse(date, DateTimeFormat.forPattern(gatekeeperDateFormat));
	}
}
