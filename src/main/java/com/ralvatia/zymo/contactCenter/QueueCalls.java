/*
 * Draws one box per waiting call, left to right, coloured by how long the call has waited. setData
 * stores the list of call start times and the warning threshold in seconds and requests a redraw.
 * onDraw paints a white background, then each call in a slot the width of the agent_width
 * dimension with no gap, and finally the bitmap created in onSizeChanged.
 */
package com.ralvatia.zymo.contactCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ralvatia.zymo.R;

import java.util.Date;
import java.util.List;

public class QueueCalls extends View {


    int newHigh;
    int newLow;

    int oldHigh;
    int oldLow;


    int mCallWidth;
    boolean redraw = true;

    Paint mPaint;
    Bitmap mBmp;
    Canvas mCanvas;

    int mWarningSecs;

    List<Date> mCalls;

    public QueueCalls(Context context) { super(context); init(context); }
    public QueueCalls(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public QueueCalls(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context); }

    private void init(Context context) {
        setWillNotDraw(false);

        mCallWidth = (int)(getResources().getDimension(R.dimen.agent_width) + 0.5f);

        newHigh = Color.argb(255, 135,235,135);
        newLow = Color.argb(255, 15,115,15);

        oldHigh = Color.argb(255, 244,135,135);
        oldLow = Color.argb(255, 151,15,15);
    }

    public void setData(List<Date> calls, int warnsecs) {
        mCalls = calls;
        mWarningSecs = warnsecs;
        redraw = true;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        createBitmap(w, h);
    }

    void createBitmap(int w, int h) {
        // A zero width or height leaves mCanvas null, and onDraw then draws nothing until a real
        // size arrives.
        if (w > 0 && h > 0) {
            mBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBmp);
            mPaint = new Paint();
            redraw = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mCalls== null || mCanvas == null) return;

        int w = getWidth();
        int h = getHeight();

        if (redraw) {

            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(1);
            mPaint.setStyle(Paint.Style.STROKE);

            mCanvas.drawRect(0,0,w-1, h-1, mPaint);

            mPaint.setColor(Color.WHITE);
            mPaint.setShader(null);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(1, 1, w-1, h-1, mPaint);

            // draw each call from the saved list.
            int x = 0;
            // Calls are drawn in the order of the list given to setData; nothing here sorts them.
            for (Date d: mCalls) {
                drawCalls(canvas, mPaint, d, x, w, h);
                x += mCallWidth;
            }
        }

        // draw the bmp image.
        canvas.drawBitmap(mBmp, 0, 0, mPaint);

    }
    private void drawCalls(Canvas canvas, Paint paint, Date d, int x, int w, int h) {
        int x2 = x + mCallWidth;
        // Slots whose right edge would reach or pass the view width are skipped.
        if (x2 < w) {

            paint.setStyle(Paint.Style.FILL);

            // A call counts as old once it has waited more than mWarningSecs seconds: with a
            // threshold of 30, a call that started 45000 ms ago gets the old colours and one that
            // started 20000 ms ago the new ones. A zero or negative threshold shows every call as
            // new.
            if (mWarningSecs > 0 && (System.currentTimeMillis() - d.getTime()) > (mWarningSecs * 1000)) {
                // colour as old
                paint.setShader(new LinearGradient(0, 1, 0, h - 2, oldHigh, oldLow, Shader.TileMode.CLAMP));
            } else {
                // colour as new
                paint.setShader(new LinearGradient(0, 1, 0, h - 2, newHigh, newLow, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(x,0, x2, h - 1, paint);

            // The same rectangle is then stroked in black with the shader removed, outlining each
            // slot.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            paint.setShader(null);

            canvas.drawRect(x, 0, x2, h - 1, paint);
        }
    }
}
