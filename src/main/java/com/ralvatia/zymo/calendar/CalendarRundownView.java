/*
 * Draws a day's entries as stacked bars across a time window, with hour lines and a current-time
 * line. The window's start hour and length come from the "TimeLine" shared preferences. setEntries
 * stores the raw entries, sets the window and runs formatEntries. formatEntries sweeps sorted
 * start and end events to give each visible entry one of four layers, so overlapping entries sit
 * at different vertical offsets, and onDraw paints them in layer order. The view registers itself
 * in init as a listener for those preferences and recomputes the window and layers whenever they
 * change. Entries that do not book free time are drawn as grey rounded boxes; the others use their
 * own colour, darkened more on higher layers.
 */
package com.ralvatia.zymo.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralvatia.zymo.ColorTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CalendarRundownView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Calendar mCalendar;
    private final Paint mPaint;
    private final TextPaint mTextPaint;
    /**
     * Window start in epoch millis; it also serves as the day reference when preferences change.
     */
    private long mStartTime;
    private long mEndTime;
    /**
     * Raw entries are kept so the layers can be rebuilt after a preference change.
     */
    private List<CalendarEntry> mRawEntries;
    /**
     * Only entries visible in the window, sorted by layer; null until setEntries runs.
     */
    private List<FormattedEntry> mEntries;
    private float textSize;
    private RectF rectF = new RectF();

    public CalendarRundownView(Context context) {
        super(context);
        setWillNotDraw(false);
        mCalendar = Calendar.getInstance();
        mPaint = new Paint();
        mTextPaint = new TextPaint();
        init(context);
    }

    public CalendarRundownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mCalendar = Calendar.getInstance();
        mPaint = new Paint();
        mTextPaint = new TextPaint();
        init(context);
    }

    public CalendarRundownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        mCalendar = Calendar.getInstance();
        mPaint = new Paint();
        mTextPaint = new TextPaint();
        init(context);
    }

    private void init(Context context) {
        mPaint.setStrokeWidth(2f);
        mPaint.setSubpixelText(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setSubpixelText(true);
        mTextPaint.setAntiAlias(true);
        textSize = context.getResources().getDimension(R.dimen.runddownTextSize);
        mTextPaint.setTextSize(textSize);

        SharedPreferences userSharedPreferences = getContext().getSharedPreferences("TimeLine", Context.MODE_PRIVATE);
        userSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void setEntries(List<CalendarEntry> entries, long day) {
        mRawEntries = entries;
        SharedPreferences userSharedPreferences = getContext().getSharedPreferences("TimeLine", Context.MODE_PRIVATE);
        int startTime = userSharedPreferences.getInt("START_TIME", 8);
        int length = userSharedPreferences.getInt("LENGTH", 10);
        // End hour is start plus length; Calendar is lenient by default, so start 20 with length
        // 10 gives hour 30, which rolls to 06:00 the next day.
        setTimeBounds(day, startTime, startTime+length);
        mEntries = formatEntries(entries);
        invalidate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        SharedPreferences userSharedPreferences = getContext().getSharedPreferences("TimeLine", Context.MODE_PRIVATE);
        int startTime = userSharedPreferences.getInt("START_TIME", 8);
        int length = userSharedPreferences.getInt("LENGTH", 8);
        // mStartTime serves as the day here, which works because setTimeBounds replaces only the
        // time-of-day fields.
        setTimeBounds(mStartTime, startTime, startTime+length);
        mEntries = formatEntries(mRawEntries);
        invalidate();
    }

    /**
     * Example: A 9-11, B 10-12 and C 11-13 give events A-start, B-start, then A-end before C-start
     * at 11 under EntryEvent's ordering; A takes layer 0, B layer 1, A's end frees 0 and C takes
     * it, and the result is A, C, B.
     */
    private List<FormattedEntry> formatEntries(List<CalendarEntry> entries) {
        if (entries == null) {
            return new ArrayList<>();
        }

        // this algorithm is meant to provide positions for all entries.
        // The positions are set based on the minimum number of layers to 
        // show all entries.

        List<FormattedEntry> formattedEntries = new ArrayList<>(entries.size());
        List<EntryEvent> events = new ArrayList<>(entries.size() * 2);
        for (CalendarEntry entry : entries) {
            // Keeps only entries that end after the window starts and begin before it ends;
            // touching the edge exactly is not enough.
            if (entry.getTo().getTime() > mStartTime && entry.getFrom().getTime() < mEndTime) {
                // cull entries which aren't visible
                FormattedEntry formattedEntry = new FormattedEntry(entry);
                events.add(new EntryEvent(formattedEntry, true));
                events.add(new EntryEvent(formattedEntry, false));
            }
        }

        Collections.sort(events);
        // One slot per layer holds the entry that currently occupies it.
        FormattedEntry[] layers = new FormattedEntry[4];

        // go through the events and find the first layer that is
        // available. Call this layer for that entry. Entries get
        // the same layer if they do not overlap other events or
        // have no events in between.
        for (EntryEvent event : events) {
            if (event.isStart) {
                formattedEntries.add(event.entry);
                setLayer(layers, event);
            } else{
                // An end event frees the slot recorded as the entry's layer.
                layers[event.entry.layer] = null;
            }
        }
        // The sort is stable, so entries in the same layer keep their start order and lower layers
        // are painted first, beneath higher ones.
        Collections.sort(formattedEntries);

        return formattedEntries;
    }

    /**
     * Takes the lowest free slot; when all four are occupied, the entry is given the last layer
     * without taking the slot.
     */
    private void setLayer(FormattedEntry[] layers, EntryEvent event) {
        int layer = -1;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null) {
                layer = i;
                layers[layer] = event.entry;
                event.entry.layer = layer;
                return;
            }
        }

        layer = layers.length - 1;
        event.entry.layer = layer;
    }

    /**
     * Keeps the date of day and sets only the time fields, with milliseconds cleared, for both
     * bounds.
     */
    private void setTimeBounds(long day, int startHour, int endHour) {
        mCalendar.setTimeInMillis(day);
        mCalendar.set(Calendar.HOUR_OF_DAY, startHour);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        mStartTime = mCalendar.getTimeInMillis();
        mCalendar.set(Calendar.HOUR_OF_DAY, endHour);
        mEndTime = mCalendar.getTimeInMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST);
        // Before setEntries has run, nothing is drawn, not even hour lines.
        if (mEntries == null) return;

        long width = mEndTime - mStartTime;

        // Half of the _16dp dimension is the unit for text inset, stroke widths and layer height.
        float entryHorizontalPaddingPx = getContext().getResources().getDimension(R.dimen._16dp) / 2f;
        mPaint.setStrokeWidth(entryHorizontalPaddingPx / 8f);
        drawHourLines(canvas, width);

        for (FormattedEntry entry : mEntries) {
            // Unlike the cull in formatEntries, this check keeps entries that only touch a window
            // edge.
            if (entry.getTo().getTime() < mStartTime || entry.getFrom().getTime() > mEndTime)
                continue;

            mCalendar.setTime(entry.getTo());
            long from = entry.getFrom().getTime() < mStartTime ? mStartTime : entry.getFrom().getTime();
            long till = entry.getTo().getTime() > mEndTime ? mEndTime : entry.getTo().getTime();

            // Each layer moves the bar's top down by 2.2 units; with an 8 px unit that is 17 px
            // per layer, so layer 2 starts 34 px lower than layer 0.
            int rectHeight = (int) (entryHorizontalPaddingPx * 2.2f);
            // Darkening grows with the layer: 20 for layer 0, 30 for layer 1, and so on.
            int entryColor = ColorTools.darkenColor(entry.entry.getBackgroundColor(), 20 + 10 * entry.layer);
            int backgroundColor = entryColor;
            int textColor = Color.BLACK;
            int roundRectPadding=0;

            // entries that don't book the time are drawn grey and rounded
            if (!entry.entry.isBookFreeTime()) {
                backgroundColor = Color.argb(200, 238, 238, 238);
                textColor = Color.BLACK;
                mPaint.setStrokeWidth(entryHorizontalPaddingPx / 4f);
                roundRectPadding = (int) entryHorizontalPaddingPx;
            } else {
                mPaint.setStrokeWidth(entryHorizontalPaddingPx / 8f);
                textColor = entry.entry.getTextColor();
            }

            // Insetting by the stroke width keeps the outline inside the time slot, so adjacent
            // entries do not merge.
            int left = getXFromTime(from, width, canvas.getWidth()) + (int) mPaint.getStrokeWidth();
            int right = getXFromTime(till, width, canvas.getWidth()) - (int) mPaint.getStrokeWidth();
            int top = 0 + (int) mPaint.getStrokeWidth();
            top += rectHeight * entry.layer;
            // Every bar reaches the same bottom, so higher layers overlap the lower parts of lower
            // layers and leave a visible strip of each.
            int bottom = canvas.getHeight() - (int) mPaint.getStrokeWidth();

            // draw background
            mPaint.setColor(backgroundColor);
            mPaint.setStyle(Paint.Style.FILL);
            rectF.set(left, top, right, bottom);
            canvas.drawRoundRect(rectF, roundRectPadding, roundRectPadding, mPaint);

            // draw stroke
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(ColorTools.darkenColor(entryColor, 20));
            canvas.drawRoundRect(rectF, roundRectPadding, roundRectPadding, mPaint);

            // Layer 3 also collects overflow entries, and its bars get no text.
            if (entry.layer < 3) {
                // draw text
                mTextPaint.setColor(textColor);
                // The available width leaves room for the left text inset.
                CharSequence elipsized = TextUtils.ellipsize(entry.getSubject(), mTextPaint,
                        (right - left) - entryHorizontalPaddingPx,
                        TextUtils.TruncateAt.END);
                // The text baseline sits one text size below the bar's top.
                top = top + (int) textSize;
                canvas.drawText(elipsized.toString(), left + entryHorizontalPaddingPx, top, mTextPaint);
            }
        }
    }

    private void drawHourLines(Canvas canvas, long width) {
        mPaint.setColor(Color.argb(32, 0, 0, 0));
        mPaint.setStyle(Paint.Style.FILL);
        long time;
        // 3600000 ms is one hour, so a window of 08:00-18:00 gets lines at 09:00 through 17:00.
        for (time = mStartTime + 3600000; time < mEndTime; time += 3600000) {
            float x = getXFromTime(time, width, canvas.getWidth());
            canvas.drawLine(x, 0, x, canvas.getHeight(), mPaint);
        }

        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis > mStartTime && currentTimeMillis < mEndTime) {
            mPaint.setColor(Color.argb(255, 139, 0, 0));
            float x = getXFromTime(currentTimeMillis, width, canvas.getWidth());
            canvas.drawLine(x, 0, x, canvas.getHeight(), mPaint);
        }
    }

    /**
     * @param time         the time stamp for what x-value is searched
     * @param width        the time span defined by start and end time
     * @param canvasWidth  the width of the canvas in pixels
     * @return the x-value of the given timestamp
     */
    private int getXFromTime(long time, long width, int canvasWidth) {
        // Example: window 08:00-18:00, canvas 1000 px, time 12:30 gives 4.5/10*1000 = 450.
        return (int) (((time - mStartTime) / (float) width) * canvasWidth);
    }

    /**
     * Wraps an entry with its assigned layer, which is -1 until setLayer runs.
     */
    private class FormattedEntry implements Comparable<FormattedEntry> {

        int layer = -1;
        CalendarEntry entry;

        public FormattedEntry(CalendarEntry entry) {
            this.entry = entry;
        }

        /**
         * return the subject of {@link #entry}
         */
        public String getSubject() {
            return entry.getSubject();
        }

        /**
         * return the "from" attribute of {@link #entry}
         */
        public Date getFrom() {
            return entry.getFrom();
        }

        /**
         * return the "to" attribute of {@link #entry}
         */
        public Date getTo() {
            return entry.getTo();
        }

        /**
         * Orders by layer only, so entries with the same layer compare as equal.
         */
        @Override
        public int compareTo(@NonNull FormattedEntry another) {
            if (this.layer < another.layer) return -1;
            if (this.layer > another.layer) return 1;
            return 0;
        }
    }

    /**
     * One start or end marker of an entry, with the time it occurs.
     */
    private class EntryEvent implements Comparable<EntryEvent> {
        FormattedEntry entry;
        boolean isStart;
        long time;

        public EntryEvent(FormattedEntry entry, boolean isStart) {
            this.entry = entry;
            this.isStart = isStart;
            if (isStart)
                this.time = entry.entry.getFrom().getTime();
            else
                this.time = entry.entry.getTo().getTime();
        }

        /**
         * At equal times: two starts put the later end first; a start and the end of the same
         * entry put the start first, so zero-length entries work; an end of one entry goes before
         * another's start, so its slot is freed before being reused; two ends are equal.
         */
        @Override
        public int compareTo(@NonNull EntryEvent another) {
            // sort earlier events before later events.
            // if both are start events at the same time, sort longer events before shorter.
            if (this.time < another.time) return -1;
            if (this.time > another.time) return 1;

            if (this.isStart) {
                if (another.isStart) {
                    if (this.entry.getTo().getTime() < another.entry.getTo().getTime()) return 1;
                    if (this.entry.getTo().getTime() > another.entry.getTo().getTime()) return -1;
                    return 0;
                } else {
                    if (this.entry == another.entry) {
                        // sort start before end
                        return -1;
                    }
                    return 1;
                }
            } else {
                if (another.isStart) {
                    if (this.entry == another.entry) return 1; // sort end after start.
                    return -1;
                }
                return 0;
            }
        }
    }

}
