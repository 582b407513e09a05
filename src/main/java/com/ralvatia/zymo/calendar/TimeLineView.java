package com.ralvatia.zymo.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvatia.zymo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Hour scale under the busy lines and rundowns of a day. It shows the span kept in the "TimeLine"
 * preferences (START_TIME and LENGTH, 8 and 10 by default) between its left and right paddings,
 * which callers set to line it up with their bars, and marks the current time with the today
 * line. A tap lets the user pick the span with a RangeSelector; the new span is stored there and
 * the listeners redraw their bars.
 */
public class TimeLineView extends View {

    /**
     * Told after the user has picked a new span.
     */
    public interface TimelineUpdatedListener {
        void timelineUpdated();
    }

    private final List<TimelineUpdatedListener> mListeners = new ArrayList<>();
    private final Paint mPaint = new Paint();
    private int mTodayLineAlpha = 0xFF;
    private boolean mShowFromNow = false;

    public TimeLineView(Context context) {
        super(context);
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(getResources().getDimension(R.dimen.runddownTextSize));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickSpan();
            }
        });
    }

    public void setPaddingLeft(int left) {
        setPadding(left, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setPaddingRight(int right) {
        setPadding(getPaddingLeft(), getPaddingTop(), right, getPaddingBottom());
    }

    public void addListener(TimelineUpdatedListener listener) {
        mListeners.add(listener);
    }

    /**
     * 0 hides the today line, 255 shows it fully.
     */
    public void setTodayLineAlpha(int alpha) {
        mTodayLineAlpha = alpha;
        invalidate();
    }

    /**
     * In from-now mode the scale starts at the current hour, as BusyLineView does for today.
     */
    public void showFromNow(boolean showFromNow) {
        mShowFromNow = showFromNow;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        SharedPreferences prefs = getContext().getSharedPreferences("TimeLine", Context.MODE_PRIVATE);
        int start = prefs.getInt("START_TIME", 8);
        int length = prefs.getInt("LENGTH", 10);
        Calendar now = Calendar.getInstance();
        // The same shortening as BusyLineView.setTimeSpan, so scale and bars stay in step.
        if (mShowFromNow) {
            int hour = Math.max(now.get(Calendar.HOUR_OF_DAY), start);
            length = Math.max(length - (hour - start), 2);
            start = hour;
        }

        int left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        float hourWidth = width / length;
        float textWidth = mPaint.measureText("00");
        // Every hour gets a tick; labels skip hours when they would come closer than a label's
        // width. Example: 300 px for 10 hours and a 20 px label gives a label every 2 hours.
        int step = Math.max(1, (int) Math.ceil(2 * textWidth / hourWidth));

        for (int i = 0; i <= length; i++) {
            float x = left + i * hourWidth;
            mPaint.setColor(Color.GRAY);
            canvas.drawRect(x, height * 2 / 3, x + 1, height, mPaint);
            if (i % step == 0) {
                mPaint.setColor(Color.BLACK);
                // Kept inside the view, since the end labels are centred on the bar's edges.
                float textX = Math.min(Math.max(x, textWidth / 2), getWidth() - textWidth / 2);
                canvas.drawText(Integer.toString(start + i), textX, height / 2, mPaint);
            }
        }

        float nowHours = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
        if (mTodayLineAlpha > 0 && nowHours > start && nowHours < start + length) {
            float x = left + (nowHours - start) * hourWidth;
            mPaint.setColor(Color.argb(mTodayLineAlpha, 139, 0, 0));
            canvas.drawRect(x, 0, x + 2, height, mPaint);
        }
    }

    /**
     * Stores the picked span as START_TIME and LENGTH. CalendarRundownView follows the stored
     * values by itself; BusyLineView reads them when drawn, after the listeners reload.
     */
    private void pickSpan() {
        final SharedPreferences prefs = getContext().getSharedPreferences("TimeLine", Context.MODE_PRIVATE);
        int start = prefs.getInt("START_TIME", 8);
        final RangeSelector selector = new RangeSelector(getContext());
        selector.setValues(start, start + prefs.getInt("LENGTH", 10));
        // The selector scales its margins and handles with its height, so it gets a fixed one.
        FrameLayout frame = new FrameLayout(getContext());
        int selectorHeight = (int) (64 * getResources().getDisplayMetrics().density);
        frame.addView(selector, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, selectorHeight));

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.timeline_hours)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int from = selector.getSelectedFrom();
                        int to = selector.getSelectedTo();
                        // An empty span leaves nothing to draw, so it is not stored.
                        if (to <= from) return;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("START_TIME", from);
                        edit.putInt("LENGTH", to - from);
                        edit.commit();
                        invalidate();
                        for (TimelineUpdatedListener listener : mListeners) {
                            listener.timelineUpdated();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
