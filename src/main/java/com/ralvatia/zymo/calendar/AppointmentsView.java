/*
 * Builds a vertical list of single-line text rows for the calendar entries that touch one day, and
 * frames the list with a light grey outline. setEntries filters the entries by kind, by overlap
 * with the day and, for today, by whether they have already ended. It then sorts them by
 * CalendarEntry's natural order and colours each row by whether the entry is running, over or
 * still to come, and whether it is local. showPencilIn must be called before setEntries for
 * entries that do not book free time to be listed.
 */
package com.ralvatia.zymo.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AppointmentsView extends LinearLayout {

    Paint mPaint;
    /**
     * While false, only entries whose isBookFreeTime is true are listed; showPencilIn sets it and
     * nothing clears it.
     */
    boolean mShowPencilIn;

    public AppointmentsView(Context context) {
        super(context);
        init();
    }

    public AppointmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.argb(255, 222, 222, 222));
    }

    public void showPencilIn() {
        mShowPencilIn = true;
    }

    /**
     * Every call first removes all existing rows, so the list always reflects only the latest
     * entries passed in.
     */
    public void setEntries(List<CalendarEntry> entries, Date forDay, boolean showEarlier) {
        removeAllViews();
        List<CalendarEntry> displayEntries = new ArrayList<>();
        Date now = new Date();
        long time = now.getTime();
        boolean isToday = isSameDay(forDay, now);
        for (CalendarEntry entry : entries) {
            if (mShowPencilIn || entry.isBookFreeTime()) {
                if (doUse(entry.getFrom(), entry.getTo(), forDay)) {
                    if (filterEarlier(entry, isToday, time, showEarlier)) {
                        displayEntries.add(entry);
                    }
                }
            }
        }
        Collections.sort(displayEntries);
        for (CalendarEntry entry : displayEntries) {
            String text = DateTools.formatDate(forDay, entry) + "\t" + entry.getSubject();
            TextView appointment = new TextView(getContext());
            appointment.setText(text);
            appointment.setSingleLine();
            appointment.setEllipsize(TextUtils.TruncateAt.END);
            // An entry that starts exactly at the current millisecond is not yet counted as
            // started, so it gets the upcoming colours.
            if (entry.getFrom().getTime() < time) {
                if (entry.getTo().getTime() > time) {
                    if (entry.isLocal())
                        appointment.setTextColor(Color.argb(255, 25, 118, 210));
                    else
                        appointment.setTextColor(Color.BLACK);

                    // Only a running entry, one with from < now < to, is shown in bold.
                    appointment.setTypeface(appointment.getTypeface(), Typeface.BOLD);
                } else {
                    if (entry.isLocal())
                        appointment.setTextColor(Color.argb(255, 66, 165, 245));
                    else
                        appointment.setTextColor(Color.GRAY);
                }
            } else {
                if (entry.isLocal())
                    appointment.setTextColor(Color.argb(255, 25, 118, 210));
                else
                    appointment.setTextColor(Color.BLACK);
            }
            addView(appointment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Drops an entry only when the day is today, showEarlier is false and the entry ended at or
     * before now.
     */
    private boolean filterEarlier(CalendarEntry entry, boolean isToday, long now, boolean showEarlier) {
        return showEarlier || !isToday || entry.getTo().getTime() > now;
    }

    /**
     * Example: an entry from Monday 22:00 to Wednesday 02:00 matches a Tuesday day value through
     * the last clause, because that value lies strictly between from and to.
     */
    boolean doUse(Date from, Date to, Date day) {
        return isSameDay(from, day) || isSameDay(to, day) || (from.before(day) && to.after(day)); // multiday
    }

    /**
     * Both dates are read through the same default-zone Calendar, comparing year and day-of-year;
     * the first date's fields are saved before the Calendar is reset to the second.
     */
    boolean isSameDay(Date from, Date to) {
        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.setTime(from);
        int year = calendarFrom.get(Calendar.YEAR);
        int day = calendarFrom.get(Calendar.DAY_OF_YEAR);
        calendarFrom.setTime(to);
        return year == calendarFrom.get(Calendar.YEAR) && day == calendarFrom.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Draws the four edges of the frame with the grey paint set up in init.
        canvas.drawLine(0,0, width-1, 0, mPaint);
        canvas.drawLine(0, height, width-1, height, mPaint);
        canvas.drawLine(width-1,0, width-1, height, mPaint);
        canvas.drawLine(0,0, 0, height, mPaint);

    }
}
