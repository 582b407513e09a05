package com.ralvatia.zymo.contactCenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Strip filled with the queue's colour beside the queue's name. A colour of 0, which the parser
 * leaves for a missing or unreadable colour, draws nothing.
 */
public class QueueNamePainter extends View {

    Paint mPaint;

    public QueueNamePainter(Context context) { super(context); init(); }
    public QueueNamePainter(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public QueueNamePainter(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        setWillNotDraw(false);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
}
