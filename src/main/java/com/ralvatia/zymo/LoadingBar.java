/*
 * Custom view that draws a two-color bar whose stripes grow from both edges toward the center,
 * redrawn from a shared timer. Every instance registers a redraw Runnable in a static list. The
 * first registration starts a background thread that waits 500 ms, then posts a pass over the list
 * to the main thread every UPDATE_INTERVAL ms. Bars register when they become visible and
 * unregister when hidden, detached, or found not shown during a pass; the thread ends once the
 * list is empty.
 */
package com.ralvatia.zymo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An animated loading bar.
 * A background thread triggers a redraw of every shown loading bar every
 * {@code UPDATE_INTERVAL} milliseconds.
 */
public class LoadingBar extends View {
    /**
     * running is true while at least one task is registered. generation numbers each started
     * thread, so an older thread stops when a newer one takes over.
     */
    private static boolean running;
    private static int generation;
    private static final long UPDATE_INTERVAL = 20;

    int mCol1 = Color.argb(255, 196, 196, 196);
    int mCol2 = Color.argb(255, 155, 155, 155);
    Paint mPaint;
    long mPeriod = 2000;
    TimerElapsed mElapsedTask;
    private static List<Runnable> tasks = new ArrayList<>();
    private static final Object lock = new Object();

    /**
     * Only the registration that finds running false starts a thread. For example, if the last bar
     * stops (running becomes false) and another starts before the old thread wakes, generation
     * goes from 1 to 2; the old thread's isCurrent(1) then fails and it exits, leaving one thread.
     */
    private static void startTimer(final Runnable runnable) {
        synchronized (lock) {
            tasks.add(runnable);

            if (!running) {
                running = true;
                generation++;

                Thread t = new Thread(new SleepUpdate(new Handler(Looper.getMainLooper())), "Loading animation");
                t.start();
            }
        }
    }

    private static void stopTimer(final Runnable runnable) {
        synchronized (lock) {
            tasks.remove(runnable);

            if (tasks.size() == 0) {
                running = false;
            }
        }
    }

    private static boolean isCurrent(final int gen) {
        synchronized (lock) {
            return running && gen == generation;
        }
    }

    private static final class SleepUpdate implements Runnable {
        Handler handler;
        /**
         * Captured at construction, which happens inside the lock right after generation++, so it
         * is the number of this thread's start.
         */
        private final int gen = generation;

        public SleepUpdate(final Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // interruptions are ignored, the loop only ends when no bar is running
            }

            while (isCurrent(gen)) {
                // The pass runs on the main looper, so each task may touch its view.
                handler.post(() -> {
                    for (int i = 0; i < tasks.size(); i++) {
                        tasks.get(i).run();
                    }
                });

                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    // interruptions are ignored, the loop only ends when no bar is running
                }
            }
        }
    }

    public LoadingBar(final Context context) {
        super(context);

        init(context, null);
    }

    public LoadingBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public LoadingBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Styleable indexes 0 and 1 give the two colors, falling back to the orange and dark orange
     * resources; without attributes, those resources are used directly.
     */
    void init(final Context context, final AttributeSet attrs) {
        setWillNotDraw(false);

        int defaultColor = context.getResources().getColor(R.color.ralvatia_orange);
        int dkColor = context.getResources().getColor(R.color.ralvatia_orange_dark);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingBar);

            mCol1 = a.getColor(0, defaultColor);
            mCol2 = a.getColor(1, dkColor);
            a.recycle();
        } else {
            mCol1 = defaultColor;
            mCol2 = dkColor;
        }

        mPaint = new Paint();

        mElapsedTask = new TimerElapsed();
    }

    private void start() {
        startTimer(mElapsedTask);
    }

    private void stop() {
        stopTimer(mElapsedTask);
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Any visibility other than VISIBLE, including INVISIBLE and GONE, unregisters this bar's
        // task.
        if (visibility == VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    private class TimerElapsed implements Runnable {
        @Override
        public void run() {
            // A bar that is no longer shown, for example because a parent became hidden, removes
            // itself on the next pass.
            if (isShown()) {
                LoadingBar.this.invalidate();
            } else {
                stopTimer(this);
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        // time is the position in the mPeriod cycle as a fraction. At 1500 ms of 2000 it is 0.75,
        // which the branch below turns into swapped colors and 0.25.
        final float rawTime = System.currentTimeMillis() % mPeriod;
        float time = rawTime / mPeriod;
        int c1;
        int c2;
        int height;
        int width;

        height = canvas.getHeight();
        width = canvas.getWidth();

        if (time < 0.5f) {
            c1 = mCol1;
            c2 = mCol2;
        } else {
            c1 = mCol2;
            c2 = mCol1;
            time -= 0.5f;
        }

        // t runs from 0 to half the width. With width 200 and time 0.25, t is 50 and h is 100, so
        // 0-50 gets c2 and 50-100 gets c1, mirrored as 100-150 c1 and 150-200 c2.
        int h = width / 2;
        int t = (int) (time * (float) width);

        // draw the left to right part.
        mPaint.setColor(c1);
        canvas.drawRect(t, 0, h, height, mPaint);
        mPaint.setColor(c2);
        canvas.drawRect(0, 0, t, height, mPaint);

        // Draw right to left part
        if (width % 2 == 1) {
            h += 1;
        }

        mPaint.setColor(c1);
        canvas.drawRect(width - h, 0, width - t, height, mPaint);
        mPaint.setColor(c2);
        canvas.drawRect(width - t, 0, width - 0, height, mPaint);
    }
}
