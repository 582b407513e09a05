package com.ralvatia.contrib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stands in for com.ralvatia.contrib.EnhancedListView, from the maker's own library, which is not
 * available. A ListView whose rows can be swiped away once enableSwipeToDismiss is called: a row
 * dragged sideways more than a third of the list's width slides out and the OnDismissCallback is
 * told its position (the callback removes the item from the adapter); a shorter drag slides the
 * row back. delete(position) slides out and dismisses a row chosen some other way. No undo is
 * offered: the app's callback hands none back.
 */
public class EnhancedListView extends ListView {

    public interface OnDismissCallback {
        /**
         * Returns what would undo the dismissal, or null.
         */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public abstract static class Undoable {
    }

    private static final long SLIDE_MILLIS = 200;

    private final int mTouchSlop;
    private OnDismissCallback mDismissCallback;
    private boolean mSwipeEnabled;
    private float mDownX;
    private float mDownY;
    private int mDownPosition;
    private View mDownView;
    private boolean mSwiping;

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDismissCallback(OnDismissCallback callback) {
        mDismissCallback = callback;
    }

    public void enableSwipeToDismiss() {
        mSwipeEnabled = true;
    }

    public void delete(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            dismiss(position);
        } else {
            slideOut(row, position, getWidth());
        }
    }

    private void slideOut(final View row, final int position, float toX) {
        row.animate().translationX(toX).alpha(0).setDuration(SLIDE_MILLIS).withEndAction(() -> {
            dismiss(position);
            // The row view is reused for other items from here on.
            row.setTranslationX(0);
            row.setAlpha(1);
        });
    }

    private void dismiss(int position) {
        if (mDismissCallback != null) {
            mDismissCallback.onDismiss(this, position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
            mDownView = mDownPosition == INVALID_POSITION ? null
                    : getChildAt(mDownPosition - getFirstVisiblePosition());
            mSwiping = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDownView == null) {
                break;
            }
            float dx = event.getX() - mDownX;
            float dy = event.getY() - mDownY;
            if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                // From here on the gesture is a swipe: the list neither scrolls nor clicks.
                mSwiping = true;
                requestDisallowInterceptTouchEvent(true);
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            } else if (!mSwiping && Math.abs(dy) > mTouchSlop) {
                mDownView = null;
                break;
            }
            if (mSwiping) {
                mDownView.setTranslationX(dx);
                mDownView.setAlpha(1 - Math.min(1f, Math.abs(dx) / getWidth()));
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                float distance = event.getX() - mDownX;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(distance) > getWidth() / 3f) {
                    slideOut(mDownView, mDownPosition, Math.signum(distance) * getWidth());
                } else {
                    mDownView.animate().translationX(0).alpha(1).setDuration(SLIDE_MILLIS);
                }
                mSwiping = false;
                mDownView = null;
                return true;
            }
            mDownView = null;
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }
}
