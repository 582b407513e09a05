/*
 * Profile picture whose touches can be passed on to the parent. The base class's touch handling
 * always runs, but after setReleaseEvents the event is reported as unhandled, so a parent such as
 * a list row can take the gesture.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralvatia.zymo.AnimatedProfilePicture;

public class ReleasingImageView extends AnimatedProfilePicture {

  float downAtX;
  float downAtY;
  MotionEvent downEvent;
  
  public ReleasingImageView(Context context) {
    super(context);
  }
  
  public ReleasingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ReleasingImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  boolean dragging = false;
  boolean releaseEvents = false;

  public ReleasingImageView(Context context, AttributeSet attrs, int defStyle,
      int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  public void setReleaseEvents() {
    releaseEvents = true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    // Consumes the event until setReleaseEvents has been called; nothing here resets the flag.
    return !releaseEvents;
  }
}
