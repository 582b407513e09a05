package com.ralvatia.contrib;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for com.ralvatia.contrib.SpinnerClickedListener, from the maker's own library, which
 * is not available. A Spinner takes no OnClickListener, so the app sets this as a Spinner's
 * OnTouchListener to use the Spinner as a button: a tap (a touch let go inside the view) calls
 * onClick, and the touches are consumed, so the Spinner's own dropdown does not open.
 */
public abstract class SpinnerClickedListener implements View.OnTouchListener {

    /**
     * Returns whether the tap was handled.
     */
    protected abstract boolean onClick(View view);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() < view.getWidth()
                && event.getY() >= 0 && event.getY() < view.getHeight()) {
            return onClick(view);
        }
        return true;
    }
}
