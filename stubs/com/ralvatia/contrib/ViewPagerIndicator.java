package com.ralvatia.contrib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for com.ralvatia.contrib.ViewPagerIndicator, from the maker's own library, which is
 * not available. A title bar over a ViewPager: it is the pager's OnPageChangeListener, shows the
 * current page's title (from a PageInfoProvider) between a previous and a next arrow, slides the
 * titles along while the pager scrolls, passes the pager's events on, and reports taps on its
 * left, middle and right thirds.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    public interface PageInfoProvider {
        String getTitle(int position);
    }

    public interface OnClickListener {
        void onPreviousClicked(View view);
        void onCurrentClicked(View view);
        void onNextClicked(View view);
    }

    private final Paint mBackground = new Paint();
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PageInfoProvider mPageInfoProvider;
    private OnClickListener mOnClickListener;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private Drawable mPrevious;
    private Drawable mNext;
    private int mCount;
    /** The selected page. */
    private int mCurrent;
    /** The leftmost page shown while scrolling, and how far (0 to 1) it has moved out. */
    private int mScrollPosition;
    private float mScrollOffset;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBackground.setColor(Color.rgb(68, 68, 68));
        mText.setColor(Color.WHITE);
        mText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    public void init(int startPosition, int count, PageInfoProvider pageInfoProvider) {
        mPageInfoProvider = pageInfoProvider;
        mCount = count;
        setCurrentPosition(startPosition);
    }

    public int getCurrentPosition() {
        return mCurrent;
    }

    public void setCurrentPosition(int position) {
        mCurrent = position;
        mScrollPosition = position;
        mScrollOffset = 0;
        invalidate();
    }

    public void setArrows(Drawable previous, Drawable next) {
        mPrevious = previous;
        mNext = next;
        requestLayout();
        invalidate();
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Asks the PageInfoProvider for the titles again (they may change, e.g. when the day does).
     */
    public void invalidateText() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetricsInt metrics = mText.getFontMetricsInt();
        int height = metrics.descent - metrics.ascent;
        for (Drawable arrow : new Drawable[] {mPrevious, mNext}) {
            if (arrow != null) {
                height = Math.max(height, arrow.getIntrinsicHeight());
            }
        }
        height += getPaddingTop() + getPaddingBottom() + height / 2;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, mBackground);
        if (mPageInfoProvider == null) {
            return;
        }
        Paint.FontMetrics metrics = mText.getFontMetrics();
        float baseline = (height - metrics.ascent - metrics.descent) / 2;
        int shift = Math.round(mScrollOffset * width);
        drawTitle(canvas, mScrollPosition, -shift, baseline);
        if (shift > 0 && mScrollPosition + 1 < mCount) {
            drawTitle(canvas, mScrollPosition + 1, width - shift, baseline);
        }
        if (mPrevious != null && mCurrent > 0) {
            drawArrow(canvas, mPrevious, getPaddingLeft());
        }
        if (mNext != null && mCurrent < mCount - 1) {
            drawArrow(canvas, mNext, width - getPaddingRight() - mNext.getIntrinsicWidth());
        }
    }

    private void drawTitle(Canvas canvas, int position, int left, float baseline) {
        String title = mPageInfoProvider.getTitle(position);
        if (title != null) {
            canvas.drawText(title, left + (getWidth() - mText.measureText(title)) / 2, baseline, mText);
        }
    }

    private void drawArrow(Canvas canvas, Drawable arrow, int left) {
        int top = (getHeight() - arrow.getIntrinsicHeight()) / 2;
        arrow.setBounds(left, top, left + arrow.getIntrinsicWidth(), top + arrow.getIntrinsicHeight());
        arrow.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnClickListener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int third = getWidth() / 3;
            if (event.getX() < third) {
                mOnClickListener.onPreviousClicked(this);
            } else if (event.getX() < 2 * third) {
                mOnClickListener.onCurrentClicked(this);
            } else {
                mOnClickListener.onNextClicked(this);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mScrollPosition = position;
        mScrollOffset = positionOffset;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrent = position;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
