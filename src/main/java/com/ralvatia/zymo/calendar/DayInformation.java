package com.ralvatia.zymo.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralvatia.contrib.ViewPagerIndicator;
import com.ralvatia.zymo.R;

/**
 * Header for a day ViewPager: month on the left, day name centred, week on the right. While
 * scrolling it shifts by the pixel offset and draws the neighbouring page one width away.
 */
public class DayInformation extends View implements ViewPager.OnPageChangeListener
{
	private static final int PADDING = 10;

	int[] mFocusedTextColor;
	int[] mUnfocusedTextColor;
	Paint mBackground = new Paint();
	Paint mText = new Paint();
	int mSize; // only for reference because the width already tells us
	Rect mBounds = new Rect();
	PageInfoProvider mPageInfoProvider;
	int mCurItem;
	int mPixelOffset;
	int mArrowPadding;


	public interface PageInfoProvider {
		public String getDay(int page);
		public String getMonth(int page);
		public String getWeek(int page);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The click fires on ACTION_DOWN, not on release. The width splits into thirds: at width
		// 300, x<100 is previous, x<200 is current, the rest is next.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mOnClickHandler != null) {
				int width = getWidth();
				int x = (int)event.getX();
				// Integer division: at width 301, step is 100 and the right third gets 101 px.
				int step = width/3;
				if (x < step) {
					mOnClickHandler.onPreviousClicked(this);
				} else if (x < 2*step){
					mOnClickHandler.onCurrentClicked(this);
				} else {
					mOnClickHandler.onNextClicked(this);
				}
			}
			// DOWN is consumed even without a handler; other actions are not.
			return true;
		default: break;
		}
		return false;
	}

	ViewPagerIndicator.OnClickListener mOnClickHandler;
	ViewPager.OnPageChangeListener mOnPageChangeListener;
	/**
	 * An overload taking ViewPagerIndicator's listener; onTouchEvent calls it, not View's click
	 * handling.
	 */
	public void setOnClickListener(ViewPagerIndicator.OnClickListener onClickListener) {
		mOnClickHandler = onClickListener;
	}
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
		mOnPageChangeListener = onPageChangeListener;
	}
	public int getCurrentPosition() {return mCurItem;}
	public void setCurrentPosition(int pos) {mCurItem = pos; invalidate();}

	public DayInformation(Context context)
	{
		super(context);
	}

	public DayInformation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DayInformation(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		int lastXPos = 0;
		canvas.getClipBounds(mBounds);

		// draw background
		mBackground.setColor(Color.argb(255, 68, 68, 68));
		canvas.drawRect(mBounds, mBackground);

		// draw dayname focused
		mText.setColor(Color.WHITE);
		mText.setAntiAlias(true);
		mText.setSubpixelText(true);
		mText.setTextSize(getContext().getResources().getDimension(R.dimen.dayNameTextSize));
		String day;
		String month;
		String week;
		int hmax;
		int xpos;

		// A PageInfoProvider must be set through init or setPageInfoProvider before the first
		// draw.
		month = mPageInfoProvider.getMonth(mCurItem);
		day = mPageInfoProvider.getDay(mCurItem);
		week = mPageInfoProvider.getWeek(mCurItem);
		hmax = (int)mText.getTextSize();
		// All three texts shift left by mPixelOffset so the header follows the pager.
		lastXPos = PADDING - mPixelOffset;
		canvas.drawText(month, lastXPos, hmax, mText);

		// pager indicator till the residue is zero (does indeed work negative)
		lastXPos = (width - (int)mText.measureText(day)) / 2 - mPixelOffset;
		canvas.drawText(day, lastXPos , hmax, mText);

		// Measured once for the current week text; neighbour pages reuse it, shifted by one width.
		xpos = width - (int)mText.measureText(week) - PADDING;
		// draw week
		canvas.drawText(week, xpos - mPixelOffset , hmax, mText);

		// A positive offset means page mCurItem+1 is partly visible; it is drawn one width to the
		// right.
		if (mPixelOffset > 0) {
			// draw the next item to the right
			month = mPageInfoProvider.getMonth(mCurItem+1);
			day = mPageInfoProvider.getDay(mCurItem+1);
			week = mPageInfoProvider.getWeek(mCurItem+1);
			hmax = (int)mText.getTextSize();
			lastXPos = PADDING - mPixelOffset + width;
			canvas.drawText(month, lastXPos, hmax, mText);

			// pager indicator till the residue is zero (does indeed work negative)
			lastXPos = (width - (int)mText.measureText(day)) / 2 - mPixelOffset + width;
			canvas.drawText(day, lastXPos, hmax, mText);

			// draw week
			canvas.drawText(week, xpos - mPixelOffset + width, hmax, mText);
		}

		// A negative offset draws page mCurItem-1 one width to the left.
		if (mPixelOffset < 0) {
			// draw the previous item to the left
			month = mPageInfoProvider.getMonth(mCurItem-1);
			day = mPageInfoProvider.getDay(mCurItem-1);
			week = mPageInfoProvider.getWeek(mCurItem-1);
			hmax = (int)mText.getTextSize();
			lastXPos = PADDING - mPixelOffset - width;
			canvas.drawText(month, lastXPos, hmax, mText);

			// pager indicator till the residue is zero (does indeed work negative)
			lastXPos = (width - (int)mText.measureText(day)) / 2 - mPixelOffset - width;
			canvas.drawText(day, lastXPos , hmax, mText);

			// draw week
			canvas.drawText(week, xpos - mPixelOffset - width, hmax, mText);
		}
	}

	public void setPageInfoProvider(PageInfoProvider pageInfoProvider) {
		mPageInfoProvider = pageInfoProvider;
	}

	/**
	 * dayswdith is only kept in mSize; drawing uses the real width.
	 */
	public void init(int startPage, int dayswdith, PageInfoProvider pageInfoProvider) {
		setPageInfoProvider(pageInfoProvider);
		mCurItem = startPage;
		mSize = dayswdith;
		invalidate();
	}

	// ------------------------------------------------------------------------
	//	 OnPageChangeListener Implementation
	// ------------------------------------------------------------------------

	/**
	 * This method will be invoked when the current page is scrolled, either as part
	 * of a programmatically initiated smooth scroll or a user initiated touch scroll.
	 *
	 * @param position
	 *			  Position index of the first page currently being displayed.
	 *			  Page position+1 will be visible if positionOffset is nonzero.
	 * @param positionOffset
	 *			  Value from [0, 1) indicating the offset from the page at position.
	 * @param positionOffsetPixels
	 *			  Value in pixels indicating the offset from position.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurItem = position;
		updatePositions(positionOffsetPixels);
		invalidate();
		if (mOnPageChangeListener != null) {
			// Divides by half the width, so the forwarded offset runs from 0 toward 2, not 0
			// toward 1. Width 400 and 100 px give 0.5.
			float widthHalf = getWidth() * 0.5f;
			float scaledOffset = positionOffsetPixels / widthHalf;
			mOnPageChangeListener.onPageScrolled(position, scaledOffset, positionOffsetPixels);
		}
	}

	void updatePositions(int positionOffsetPixels) {
		mPixelOffset = positionOffsetPixels;
	}

	/**
	 * This method will be invoked when a new page becomes selected.
	 * Animation is not necessarily complete. Called by the ViewPager.
	 *
	 * @param position
	 *			  Position index of the new selected page.
	 *
	 */
	@Override
	public void onPageSelected(int position) {
		mCurItem = position;
		// Clearing the offset stops neighbour pages from being drawn after a selection.
		mPixelOffset = 0;
		invalidate();
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(position);
		}
	}

	/**
	 * A negative offset maps to the next page: (5, -20) gives 6; otherwise the position is
	 * unchanged.
	 */
	int updatePosition(int position, int positionOffsetPixels) {
		if (positionOffsetPixels<0)
			return position + 1;
		return position;
	}

	/**
	 * Called when the scroll state changes. Useful for discovering when the user
	 * begins dragging, when the pager is automatically settling to the current page,
	 * or when it is fully stopped/idle.
	 *
	 * @param state
	 *			  The new scroll state.
	 *			  @see android.support.v4.view.ViewPager#SCROLL_STATE_IDLE
	 *			  @see android.support.v4.view.ViewPager#SCROLL_STATE_DRAGGING
	 *			  @see android.support.v4.view.ViewPager#SCROLL_STATE_SETTLING
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}
}
