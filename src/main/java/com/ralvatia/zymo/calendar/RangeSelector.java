/*
 * A horizontal picker for a range of integer steps from mFrom to mTo, drawn on a canvas (default 0
 * to 24, with 8 to 18 selected). onDraw maps values to x positions between side margins of three
 * quarters of the height plus one pixel, and onTouchEvent converts x back with the inverse
 * mapping. A touch within 40 pixels of a handle drags that handle; a touch between them drags the
 * whole range at its width. On release the ends are swapped if they crossed. Callers read the
 * result through getSelectedFrom and getSelectedTo.
 */
package com.ralvatia.zymo.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralvatia.zymo.R;

public class RangeSelector extends View {

	Paint mPaint;
	int mFrom;
	int mTo;
	int mSelectedFrom;
	int mSelectedTo;
	
	/**
	 * Which part the current drag moves, one of the SELECTED_* constants.
	 */
	int mSelectedControl = 0;
	private static final int SELECTED_NONE = 0;
	private static final int SELECTED_FROM = 1;
	private static final int SELECTED_TO = 2;
	private static final int SELECTED_MIDDLE = 3;
	
	/**
	 * The touch x and the selection at ACTION_DOWN; used only for middle drags, so each shift is
	 * measured from the start rather than accumulated.
	 */
	float downX;
	int downFrom;
	int downTo;
	
	public RangeSelector(Context context) {
		super(context);
		init();
	}

	public RangeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RangeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setSubpixelText(true);
		
		// Base label size of 14 scaled pixels; restored after each larger label is drawn.
		final float scaledSize = getResources().getDisplayMetrics().scaledDensity * 14;
		mPaint.setTextSize(scaledSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		
		mFrom = 0;
		mTo = 24;
		mSelectedFrom = 8;
		mSelectedTo = 18;
	}
	
	/**
	 * Redraws the view; the current selection is not clamped into the new range.
	 */
	public void setRange(int from, int to) {
		mFrom = from;
		mTo = to;
		invalidate();
	}
	
	/**
	 * Stores the values without clamping, reordering or invalidate, so they appear at the next
	 * draw.
	 */
	public void setValues(int from, int to) {
		mSelectedFrom = from;
		mSelectedTo = to;
	}
	
	public int getSelectedFrom() {
		return mSelectedFrom;
	}
	
	public int getSelectedTo() {
		return mSelectedTo;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST);
		
		// The bar sits at three quarters of the height, and the handle radius is an eighth of it;
		// for a height of 80, y = 60, yd = 10 and x0 = 61.
		final int y = getHeight() - getHeight() / 4;
		final int yd = getHeight() / 8;
		
		// Fraction of the range, e.g. 8 in 0..24 gives 0.333; with a width of 400, xx = 278 and
		// xFrom = (int)(61 + 92.67) = 153.
		float from = (float)(mSelectedFrom - mFrom) / (mTo - mFrom);
		float to = (float)(mSelectedTo - mFrom) / (mTo - mFrom);
		
		// The side margin grows with the view's height, not its width.
		final int x0 = y + 1;
		final int xx = getWidth() - 2*x0;
		int xFrom = (int) (x0 + from * xx);
		int xTo = (int) (x0 + to * xx);
		
		mPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
		mPaint.setColor(Color.BLACK);
		
		// draw ends of range rect
		canvas.drawLine(x0, getHeight()/2, x0, getHeight(), mPaint);
		canvas.drawLine(getWidth() - x0, getHeight()/2, getWidth() - x0, getHeight(), mPaint);
		
		// draw partitions
		for (int i = mFrom + 1; i < mTo; ++i) {
			float xx2 = (int) (x0 + xx * (i - mFrom) / (float)(mTo - mFrom));
			canvas.drawLine(xx2, y - yd, xx2, y + yd, mPaint);
			// draw text
			if (i == mSelectedFrom || i == mSelectedTo) {
				mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
				float textY = y - yd*1.4f;
				if (mSelectedControl == SELECTED_FROM && i == mSelectedFrom) textY = mPaint.getTextSize();
				if (mSelectedControl == SELECTED_TO && i == mSelectedTo) textY = mPaint.getTextSize();
				canvas.drawText(Integer.toString(i), xx2, textY, mPaint);
				mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
				continue;
			}
			// Even values are labeled unless they sit next to a selected value; with 9 selected,
			// labels 8 and 10 are hidden to avoid overlap.
			if (i % 2 == 0 && (i + 1) != mSelectedFrom && (i - 1) != mSelectedFrom && (i + 1) != mSelectedTo && (i - 1) != mSelectedTo) {
				canvas.drawText(Integer.toString(i), xx2, y - yd*1.2f, mPaint);
			}
		}
		
		// texts if moved to zero/max
		if (mSelectedControl == SELECTED_FROM && mSelectedFrom == mFrom) {
			mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
			float textY = mPaint.getTextSize();
			canvas.drawText(Integer.toString(mFrom), x0, textY, mPaint);
			mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
		}
		if (mSelectedControl == SELECTED_TO && mSelectedTo == mTo) {
			mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
			float textY = mPaint.getTextSize();
			canvas.drawText(Integer.toString(mTo), getWidth() - x0, textY, mPaint);
			mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
		}
		
		// draw draggable circles
		int color = getResources().getColor(R.color.ralvatia_orange);
		mPaint.setColor(color);
		canvas.drawCircle(xFrom, y, yd, mPaint);
		canvas.drawCircle(xTo, y, yd, mPaint);
		// The thicker stroke applies only to the bar, which is drawn last over the handles.
		mPaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
		
		// draw range bar
		canvas.drawLine(xFrom, y, xTo, y, mPaint);
	}
	
	private int getXForNumber(int n) {
		final int y = getHeight() - getHeight() / 4;
		final int x0 = y + 1;
		final int xx = getWidth() - 2*x0;
		// Same mapping as onDraw, shared by the touch hit tests.
		return (int) (x0 + xx * (n - mFrom)  / (float)(mTo - mFrom));
	}
	
	private int xToNumber(float x) {
		final int y = getHeight() - getHeight() / 4;
		final int x0 = y + 1;
		final int xx = getWidth() - 2*x0;
		// Inverse mapping, truncated toward zero; with the sizes above, x = 200 gives (139 / 278)
		// * 24 = 12, and the result may fall outside the range until clamped.
		return (int) (mFrom + (mTo - mFrom) * (x - x0) / (float)xx);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mSelectedControl = SELECTED_NONE;
				// XOR swap, so a handle dragged past the other still yields from less than or
				// equal to to.
				if (mSelectedTo < mSelectedFrom) {
					mSelectedFrom ^= mSelectedTo; 
					mSelectedTo ^= mSelectedFrom;
					mSelectedFrom ^= mSelectedTo;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_DOWN:
				int fromX = getXForNumber(mSelectedFrom);
				int toX = getXForNumber(mSelectedTo);
				// The from handle is tested first, so it wins when both handles lie within 40 px;
				// a touch outside both handles and the span leaves the drag state unchanged.
				if (Math.abs(fromX - x) < 40) {
					mSelectedControl = SELECTED_FROM;
				} else if (Math.abs(toX - x) < 40) {
					mSelectedControl = SELECTED_TO;
				} else if (x < toX && x > fromX){
					mSelectedControl = SELECTED_MIDDLE;
					downX = x;
					downFrom = mSelectedFrom;
					downTo = mSelectedTo;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mSelectedControl == SELECTED_NONE) break;
				if (mSelectedControl == SELECTED_FROM) {
					mSelectedFrom = xToNumber(x);
				} else if (mSelectedControl == SELECTED_TO) {
					mSelectedTo = xToNumber(x);
				} else if (mSelectedControl == SELECTED_MIDDLE) {
					float diffX =  x - downX;
					int x0 = getHeight() - getHeight() / 4 + 1;
					int xx = getWidth() - 2*x0;
					// Steps are truncated; with xx = 278 over 24 steps, a 35 px drag gives
					// (int)3.02 = 3.
					int shift = (int)(diffX / xx * (mTo - mFrom));
					// shift from selected from and to positions
					mSelectedFrom = downFrom + shift;
					mSelectedTo = downTo + shift;
					// check for overflow
					int to = mSelectedTo - mTo;
					if (to > 0) {
						 mSelectedFrom -= to;
						 mSelectedTo -= to;
					} else {
						int from = mFrom - mSelectedFrom;
						if (from > 0) {
							 mSelectedFrom += from;
							 mSelectedTo += from;
						}
					}
				}
				// Clamps single-handle drags, which have no shift correction.
				mSelectedFrom = Math.max(Math.min(mSelectedFrom, mTo), mFrom);
				mSelectedTo = Math.max(Math.min(mSelectedTo, mTo), mFrom);
				invalidate();
				break;
		}
		// Every event is consumed, so move and up events keep arriving after the down.
		return true;
	}

}
