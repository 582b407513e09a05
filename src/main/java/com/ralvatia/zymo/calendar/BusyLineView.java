/*
 * Draws a horizontal bar for one day that shows when entries are busy. The window's start hour and
 * length come from the "TimeLine" shared preferences. setData groups entries by uid, and onDraw
 * renders into a cached bitmap: background, hour lines, optional non-booking entries, then each
 * uid's busy entries composited with an alpha that depends on the user count, so more users busy
 * at once give a stronger colour, and finally a current-time marker and borders. The cache is
 * recycled and rebuilt when the data, the non-busy flag or the computed window changes.
 * setTimeSpan runs on every draw, so with showFromNow the window can follow the clock.
 */
package com.ralvatia.zymo.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ralvatia.zymo.ColorTools;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.calendar.data.CalendarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BusyLineView extends View {
    private Date mDay;
    /**
     * onDraw divides 0xFF by this count, so it must be non-zero once entries are set.
     */
    private int users;
    /**
     * Entries keyed by uid; each list becomes one separately composited layer in onDraw.
     */
    private HashMap<String, List<CalendarEntry>> mEntries;
    /**
     * Window start in epoch millis, set only by setTimeSpan; the drawing helpers map times to x
     * positions against mFrom and mTo.
     */
    private long mFrom;
    private long mTo;
    Rect mBounds = new Rect();
    /**
     * Cached rendering of the whole bar; null means onDraw must rebuild it.
     */
    Bitmap mBusyLine;
    private boolean drawNonBusy = false;
    private boolean isFooter = false;
    private boolean mShowFromNow = false;

    public BusyLineView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BusyLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BusyLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setFooter(boolean footerRow) {
        isFooter = footerRow;
    }

    /**
     * Changing the flag changes what is drawn, so the cache is dropped.
     */
    public void setDrawNonBusy(boolean drawNonBusy) {
        this.drawNonBusy = drawNonBusy;
        if (mBusyLine != null) {
            mBusyLine.recycle();
            mBusyLine = null;
        }
    }

    /**
     * Replaces any earlier data; entries with the same uid share one list, in input order.
     */
    public void setData(List<CalendarEntry> entries, int users, Date day) {
        mEntries = new HashMap<>();
        for (CalendarEntry entry : entries) {
            if (!mEntries.containsKey(entry.getUid())) {
                mEntries.put(entry.getUid(), new ArrayList<CalendarEntry>());
            }
            mEntries.get(entry.getUid()).add(entry);
        }
        this.users = users;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Moves the date to the start of its day; this set call leaves the millisecond field
        // unchanged.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        mDay = calendar.getTime();
        if (mBusyLine != null) {
            mBusyLine.recycle();
            mBusyLine = null;
        }
        // The cache was dropped above, so the invalidate leads onDraw to rebuild it from the new
        // data.
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * A single entry is treated as one user, which gives the busy layer full opacity.
     */
    public void setData(CalendarEntry entry, Date day) {
        List<CalendarEntry> entries = new ArrayList<>();
        entries.add(entry);
        setData(entries, 1, day);
    }

    public void showFromNow(boolean showFromNow) {
        mShowFromNow = showFromNow;
        // Recomputes the window at once; if it moved, the cache is dropped before the redraw.
        setTimeSpan();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (mDay == null) return; // no data set yet
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return; // nothing to draw on
        // setTimeSpan can recycle the cache, so it must run before the null check below.
        setTimeSpan();
        if (mBusyLine == null) {
            mBusyLine = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas busyCanvas = new Canvas(mBusyLine);
            // Fills mBounds with the full bitmap area, which the background rectangle then covers.
            busyCanvas.getClipBounds(mBounds);

            Paint whitePaint = new Paint();
            if (isFooter) {
                whitePaint.setColor(Color.WHITE);
            } else
                whitePaint.setColor(Color.argb(255, 242, 242, 242));
            busyCanvas.drawRect(mBounds, whitePaint);

            drawHourLines(busyCanvas);

            if (mEntries == null) {
                // not initialized, only the background is drawn
            } else {
                Paint busyPaint = new Paint();

                // draw non-busy entries first
                if (drawNonBusy) {
                    Collection<List<CalendarEntry>> calendarEntryLists = mEntries.values();
                    for (List<CalendarEntry> list : calendarEntryLists) {
                        for (CalendarEntry entry : list) {
                            // Entries that do not book free time are painted opaquely, straight
                            // onto the bar, under every busy layer.
                            if ((!entry.isBookFreeTime())) {
                                int color1;
                                if (isFooter)
                                    color1 = Color.argb(255, 240, 210, 210);
                                else
                                    color1 = ColorTools.desaturate(ColorTools.lightenColor(entry.getBackgroundColor(), 40), 0.8f);
                                int color2 = ColorTools.darkenColor(color1, 10);
                                busyPaint.setShader(new LinearGradient(0, 0, 0, height, color1, color2, Shader.TileMode.CLAMP));
                                drawEntry(busyCanvas, entry, busyPaint);
                            }
                        }

                    }
                }

                Paint imgPaint = new Paint();
                Bitmap busyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas busySpaceCanvas = new Canvas(busyBitmap);
                // Integer arithmetic: users=1 gives 0xFF-(0xFF-255)*0.6=255; users=2 gives
                // 255/2=127, (128*0.6)=76, alpha 179; users=4 gives 63, (192*0.6)=115, alpha 140.
                int alpha = 0xFF - (int) ((0xFF - 0xFF / users) * 0.6f);
                imgPaint.setAlpha(alpha);

                Collection<List<CalendarEntry>> values = mEntries.values();
                for (List<CalendarEntry> list : values) {

                    // Clearing per uid means one user's overlapping entries do not stack; only
                    // entries of different uids add up through the alpha.
                    busyBitmap.eraseColor(0x0);
                    for (CalendarEntry entry : list) {
                        if (entry.isBookFreeTime()) {
                            int color1;
                            if (isFooter)
                                color1 = Color.argb(255, 220, 160, 160);
                            else
                                color1 = entry.getBackgroundColor();
                            int color2 = ColorTools.darkenColor(color1, 10);
                            busyPaint.setShader(new LinearGradient(0, 0, 0, height, color1, color2, Shader.TileMode.CLAMP));
                            drawEntry(busySpaceCanvas, entry, busyPaint);
                        }
                    }

                    // blend this user's busy entries onto the line
                    busyCanvas.drawBitmap(busyBitmap, 0, 0, imgPaint);

                }
                // Frees only the scratch bitmap; mBusyLine stays as the cache.
                busyBitmap.recycle();
            }

            // The marker is baked into the cache, so it moves only when the bitmap is rebuilt.
            drawCurrentTime(busyCanvas);

            Paint borderPainter = new Paint();
            borderPainter.setColor(Color.GRAY);
            busyCanvas.drawRect(0, 0, width, 1, borderPainter); // top border
            if (!isFooter) {
                busyCanvas.drawRect(0, height - 1, width, height, borderPainter); // bottom border
                busyCanvas.drawRect(0, 0, 1, height, borderPainter); // left border
                busyCanvas.drawRect(width - 1, 0, width, height, borderPainter); // right border
            }
        }

        Paint imgPaint = new Paint();
        canvas.drawBitmap(mBusyLine, 0, 0, imgPaint);
    }

    /**
     * Example with START_TIME 8 and LENGTH 10: normally 08:00-18:00; with showFromNow on and mDay
     * today at 14:xx, hour 14, delta 6, length 4, so 14:00-18:00; at 19:xx the length is
     * max(-1,2)=2, so 19:00-21:00.
     */
    void setTimeSpan() {
        Calendar calendar = Calendar.getInstance();
        SharedPreferences userSharedPreferences = getContext().getSharedPreferences("TimeLine", Context.MODE_PRIVATE);
        int startTime = userSharedPreferences.getInt("START_TIME", 8);
        int length = userSharedPreferences.getInt("LENGTH", 10);

        int hour;
        if (mShowFromNow && DateTools.trivialIsSameDay(calendar.getTime(), mDay)) {
            hour = Math.max(calendar.get(Calendar.HOUR_OF_DAY), startTime);
            int delta = hour - startTime;
            length = Math.max(length - delta, 2);
        } else {
            hour = startTime;
        }
        calendar.setTime(mDay);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
        Date from = calendar.getTime();
        calendar.add(Calendar.HOUR_OF_DAY, length);
        Date till = calendar.getTime();

        // Only a real change of the window drops the cache, so repeated draws with the same window
        // reuse the bitmap.
        if (mFrom != from.getTime() || mTo != till.getTime()) {
            mFrom = from.getTime();
            mTo = till.getTime();
            if (mBusyLine != null) {
                mBusyLine.recycle();
                mBusyLine = null;
            }
        }
    }

    /**
     * Example: window 08:00-18:00 on a 500 px view, entry 10:00-11:30 gives xfrom=2/10*500=100 and
     * xtill=3.5/10*500=175; entries fully outside are skipped, and partly visible ones are clipped
     * to the window first.
     */
    void drawEntry(Canvas canvas, CalendarEntry entry, Paint paint) {
        long realFrom = mFrom;
        long realTill = mTo;
        long width = realTill - realFrom;
        long from = entry.getFrom().getTime();
        long till = entry.getTo().getTime();

        if (from < realTill && till > realFrom) {
            from = Math.max(realFrom, from);
            till = Math.min(realTill, till);
            int xfrom = (int) ((from - realFrom) / (float) width * getWidth());
            int xtill = (int) ((till - realFrom) / (float) width * getWidth());
            canvas.drawRect(xfrom, 0, xtill, getHeight(), paint);
        }
    }

    /**
     * Starts at mFrom's whole hour and skips it, so a 08:00-18:00 window gets lines at 09:00
     * through 17:00, nine in all, each two pixels wide.
     */
    void drawHourLines(Canvas canvas) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mFrom);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), 0, 0);
        long width = mTo - mFrom;
        int w = getWidth();
        int h = getHeight();

        Paint linePaint = new Paint();
        linePaint.setColor(Color.argb(255, 222, 222, 222));
        calendar.add(Calendar.HOUR_OF_DAY, 1); // skip first hour
        while (calendar.getTimeInMillis() < mTo) {
            int x = (int) ((float) (calendar.getTimeInMillis() - mFrom) / width * w);
            canvas.drawRect(x, 0, Math.min(mTo, x + 2), h, linePaint);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Strict comparisons mean no marker is drawn at exactly the window's start or end.
     */
    void drawCurrentTime(Canvas canvas) {
        long now = System.currentTimeMillis();
        if (now < mTo && now > mFrom) {
            long width = mTo - mFrom;
            int x = (int) ((float) (now - mFrom) / width * getWidth());
            Paint nowPaint = new Paint();
            nowPaint.setColor(Color.argb(255, 139, 0, 0));
            canvas.drawRect(x, 0, Math.min(mTo, x + 2), getHeight(), nowPaint);
        }
    }
}
