/*
 * Draws a three-part slanted status bar into an off-screen bitmap and animates the changes between
 * agent states. setStatus is the entry point: it stores the new state, drops the cached bitmap,
 * cancels any running animation, and picks a transition by whether the old and new states fill the
 * whole bar or only one segment (left for Idle, middle for WrapUp, right for Busy). The Animation
 * subclasses act only as frame clocks. Each frame writes the shared mAnimating corner and color
 * fields and posts an invalidate. onDraw then repaints the bitmap from those fields while
 * mAnimating is true, and from drawStatus otherwise. Every path, divider and transition takes its
 * geometry from getSectionWidth and getIncline, so the shapes line up.
 */
package com.ralvatia.zymo.contactCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.ralvatia.zymo.ColorTools;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

public class StatusIndicator extends View {
	
	/**
	 * Canvas that wraps mCache. onDraw creates it together with the bitmap, and all drawing goes
	 * through it.
	 */
	Canvas mCanvas;
	Paint mPaint = new Paint();
	/**
	 * Cached rendering of the indicator, sized to the view. setStatus and onSizeChanged recycle it
	 * and set it to null so the next onDraw rebuilds it.
	 */
	Bitmap mCache;
	Path mRightPath;
	Path mMiddlePath;
	Path mLeftPath;
	/**
	 * When true, buildPaths recreates the three segment paths. onSizeChanged raises it for each
	 * new size.
	 */
	boolean buildPaths = true;
	UserState mState = UserState.Offline;
	UserWorkState mWorkState = UserWorkState.Active;
	/**
	 * Set by setStatus and not cleared in this class, so every later onDraw repaints the cache.
	 * Animation frames depend on this, because otherwise the old bitmap would be drawn again
	 * unchanged.
	 */
	boolean mRedraw = false;
	
	/**
	 * While true, onDraw draws the interpolated quadrilateral from the fields below instead of the
	 * static state shape.
	 */
	boolean mAnimating = false;
	/**
	 * Corner x positions of the animated shape. The top corners sit on bounds.top and the bottom
	 * corners on bounds.bottom, which lets the shape keep the slanted edges.
	 */
	int mAnimatingTopLeft;
	int mAnimatingTopRight;
	int mAnimatingBottomLeft;
	int mAnimatingBottomRight;
	int mAnimatingTopColor;
	int mAnimatingBottomColor;
	/**
	 * When true, dividers are drawn during the animation. Only the SegmentAnimation constructor
	 * writes it.
	 */
	boolean mAnimatingFillFrame;
	/**
	 * Filled from the cache canvas's clip bounds in onDraw. Until the first draw it is an empty
	 * rect, so widths computed from it are zero.
	 */
	Rect bounds = new Rect();
	/**
	 * Wall-clock time in milliseconds when wrap-up ends. mWrapupTotal is the full wrap-up length
	 * in milliseconds.
	 */
	long mWrapupEndsAt;
	int mWrapupTotal;
	/**
	 * Fraction of wrap-up time remaining, clamped to the range 0 to 1 by WrapupAnimation. It
	 * scales the width of the middle segment.
	 */
	float mWrapupInterval;
	/**
	 * Running animation, kept so that the next setStatus can cancel it.
	 */
	Animation mCurrentAnimation;

	/**
	 * Each constructor clears the will-not-draw flag so that onDraw runs and paints the indicator.
	 */
	public StatusIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	public StatusIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}
    
	public StatusIndicator(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	/**
	 * Takes wrapupTotal and wrapupLeft in seconds, and stores both in milliseconds. Example: a
	 * total of 60 and 30 left gives mWrapupEndsAt = now + 30000 and mWrapupTotal = 60000.
	 */
	void setStatus(UserState state, UserWorkState workState, int wrapupTotal, int wrapupLeft) {
		
		Log.v("Ralvatia", "Indicator set status: " + state.toString() + ", " + workState + ", " + (wrapupLeft) + "/" + wrapupTotal);
		
		// A repeat of the same state and work state is ignored, except for WrapUp, where a repeat
		// restarts the wrap-up timer with the new values.
		if (mState == state && mWorkState == workState && state != UserState.WrapUp) {
			return;
		}

		final UserState oldState = mState;
		final UserWorkState oldWorkState = mWorkState;
		
		mState = state;
		// A null work state is stored as Active. The early-return check above compares against the
		// raw argument.
		mWorkState = workState != null ? workState : UserWorkState.Active;
		// The bitmap is dropped so the next onDraw allocates a fresh cache and a fresh Paint.
		if (mCache != null) {
			mCache.recycle();
			mCache = null;
		}
		// The previous wrap-up timing is saved before it is overwritten, so a transition out of
		// WrapUp can start from the width the shrinking bar had reached.
		final long oldWrapupEndsAt = mWrapupEndsAt;
		final long oldWrapupTotal = mWrapupTotal;
		mWrapupEndsAt = System.currentTimeMillis() + wrapupLeft * 1000;
		mWrapupTotal = wrapupTotal * 1000;
		mRedraw = true;
		
		//offline, unavailable and inactive states fill the whole indicator
		boolean oldIsFull = oldState == UserState.Unavailable
						|| oldWorkState == UserWorkState.Inactive
						|| oldWorkState == UserWorkState.InactiveQC
						|| oldState == UserState.Offline;
		
		boolean newIsFull = mState == UserState.Unavailable
				|| mWorkState == UserWorkState.Inactive
				|| mWorkState == UserWorkState.InactiveQC
				|| mState == UserState.Offline;
		
		// Cancelling fires the end callback only of an animation that has started, so mAnimating
		// and mCurrentAnimation are also cleared here. It must run before the animate methods below set them again, or the
		// new animation's state would be wiped.
		if (mCurrentAnimation != null) {
			mCurrentAnimation.cancel();
			mAnimating = false;
			mCurrentAnimation = null;
		}
		
		// WrapUp is checked before the full and segment cases, so entering wrap-up from any state
		// skips the shape transition and only starts the timer animation.
		if (state == UserState.WrapUp) {
			Log.v("Ralvatia", "Wrap up, " + wrapupLeft + "/" + wrapupTotal);
			
			// WrapupAnimation runs for the remaining wrap-up time and sets no listener, so
			// mCurrentAnimation stays set after it finishes until the next setStatus cancels it.
			Animation wrapupAnim = new WrapupAnimation();
			wrapupAnim.setDuration(wrapupLeft * 1000);
			wrapupAnim.setInterpolator(new LinearInterpolator());
			startAnimation(wrapupAnim);
			mCurrentAnimation = wrapupAnim;
			
		} else if (oldIsFull && !newIsFull) {
			animateFullToSegment(oldState, oldWorkState);
			
		} else if (!oldIsFull && newIsFull) {
			animateSegmentToFull(oldState, oldWorkState);
			
		} else if (oldIsFull && newIsFull) {
			animateColor(oldState, oldWorkState);
			
		} else if (!oldIsFull && !newIsFull) {
			animateSegmentToSegment(oldState, oldWorkState, oldWrapupEndsAt, oldWrapupTotal);
			
		} else {
			invalidate();
		}
	}

	/**
	 * Moves and recolors one segment into another over 500 ms. The start corners describe the old
	 * segment and the end corners describe the new one. With a fill frame of true, dividers stay
	 * visible during the move.
	 */
	private void animateSegmentToSegment(final UserState oldState, final UserWorkState oldWorkState, final long oldWrapupEndsAt, final long oldWrapupTotal) {
		mAnimating = true;
		int oldTopColor = getTopColor(oldState, oldWorkState);
		int oldBottomColor = getBottomColor(oldState, oldWorkState);
		int newTopColor = getTopColor(mState, mWorkState);
		int newBottomColor = getBottomColor(mState, mWorkState);
		mAnimatingTopColor = oldTopColor;
		mAnimatingBottomColor = oldBottomColor;
		
		// Example: a width of 300 gives a section width of 100 and an incline of 4. Idle then
		// spans a top edge from 0 to 104 and a bottom edge from 0 to 96.
		int sectionWidth = getSectionWidth(bounds);
		int incline = getIncline(sectionWidth);
		final int topLeft;
		final int bottomLeft;
		final int topRight;
		final int bottomRight;
		if (oldState == UserState.Idle) {
			mAnimatingTopLeft = topLeft = 0;
			mAnimatingBottomLeft = bottomLeft = 0;
			mAnimatingTopRight = topRight = sectionWidth + incline;
			mAnimatingBottomRight = bottomRight = sectionWidth - incline;
		} else if (oldState == UserState.WrapUp) {			
			// Starts from the current width of the wrap-up bar, sectionWidth times (1 + fraction
			// left), which is the same edge updateWrapupPath draws. Example: 30 s left of 60 gives
			// a multiplier of 1.5, so topRight is 150 + 4 for a width of 300. Elapsed time clamps
			// the multiplier to 1, which means zero width.
			float widthMultiplier = Math.max(1.0f, ((float)(oldWrapupEndsAt - System.currentTimeMillis()) / (float)oldWrapupTotal) + 1.0f);
			Log.d("Ralvatia", "Width multiplier: " + widthMultiplier);
			mAnimatingTopLeft = topLeft = sectionWidth + incline;
			mAnimatingBottomLeft = bottomLeft = sectionWidth - incline;
			mAnimatingTopRight = topRight = (int)(sectionWidth * widthMultiplier + incline); 
			mAnimatingBottomRight = bottomRight = (int)(sectionWidth * widthMultiplier - incline);
			
		} else if (oldState == UserState.Busy) {
			mAnimatingTopLeft = topLeft = sectionWidth * 2 + incline;
			mAnimatingBottomLeft = bottomLeft = sectionWidth * 2 - incline;
			mAnimatingTopRight = topRight = bounds.right;
			mAnimatingBottomRight = bottomRight = bounds.right;
			
		} else {
			// For an old state with no segment, the transition is abandoned and the new state is
			// drawn statically.
			Log.wtf("Ralvatia", "Animating small to full, last state is: " + oldState.toString());
			mAnimating = false;
			mCurrentAnimation = null;
			postInvalidate();
			return;
		}
					
		int destinationTopLeft;
		int destinationBottomLeft;
		int destinationTopRight;
		int destinationBottomRight;		
		if (mState == UserState.Idle) {
			destinationTopLeft = 0;
			destinationBottomLeft = 0;
			destinationTopRight = sectionWidth + incline;
			destinationBottomRight = sectionWidth - incline;
			
		} else if (mState == UserState.WrapUp) {
			destinationTopLeft = sectionWidth + incline;
			destinationBottomLeft = sectionWidth - incline;
			destinationTopRight = sectionWidth * 2 + incline;
			destinationBottomRight = sectionWidth * 2 - incline;	
		
		} else if (mState == UserState.Busy) {
			destinationTopLeft = sectionWidth * 2 + incline;
			destinationBottomLeft = sectionWidth * 2 - incline;
			destinationTopRight = bounds.right;
			destinationBottomRight = bounds.right;	
			
		} else {
			Log.wtf("Ralvatia", "Animating small to small, last state is: " + oldState.toString());
			mAnimating = false;
			mCurrentAnimation = null;
			postInvalidate();
			return;
		}
		
		// The final true sets mAnimatingFillFrame as soon as the object is built, before the
		// animation starts.
		SegmentAnimation animation = new SegmentAnimation(
			    oldTopColor, 
				oldBottomColor, 
				newTopColor, 
				newBottomColor,
				topLeft, 
				bottomLeft, 
				topRight, 
				bottomRight,
				destinationTopLeft,
				destinationBottomLeft,
				destinationTopRight,
				destinationBottomRight,
				true);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		// The animation listens to itself so that it can clear mAnimating and mCurrentAnimation
		// when it ends.
		animation.setAnimationListener(animation);
		mCurrentAnimation = animation;
		startAnimation(mCurrentAnimation);
	}

	/**
	 * Full-width states only change color, so the corners are pinned to the whole bar and only the
	 * gradient fades over 500 ms.
	 */
	private void animateColor(UserState oldState, UserWorkState oldWorkState) {
		mAnimating = true;
		int fromTopColor = getTopColor(oldState, oldWorkState);
		int fromBottomColor = getBottomColor(oldState, oldWorkState);
		int toTopColor = getTopColor(mState, mWorkState);
		int toBottomColor = getBottomColor(mState, mWorkState);
		mAnimatingTopColor = fromTopColor;
		mAnimatingBottomColor = fromBottomColor;
		mAnimatingBottomLeft = 0;
		mAnimatingTopLeft = 0;
		mAnimatingTopRight = mAnimatingBottomRight = bounds.right;
		
		FullToFullAnimation animation = new FullToFullAnimation(
				fromTopColor, 
				fromBottomColor, 
				toTopColor, 
				toBottomColor);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(animation);
		mCurrentAnimation = animation;
		startAnimation(mCurrentAnimation);		
	}

	/**
	 * Grows the old state's segment until it covers the whole width, while fading to the new
	 * state's colors. Dividers are hidden during the transition because the fill frame is false.
	 */
	private void animateSegmentToFull(UserState oldState, UserWorkState oldWorkState) {
		mAnimating = true;
		int oldTopColor = getTopColor(oldState, oldWorkState);
		int oldBottomColor = getBottomColor(oldState, oldWorkState);
		int newTopColor = getTopColor(mState, mWorkState);
		int newBottomColor = getBottomColor(mState, mWorkState);
		mAnimatingTopColor = oldTopColor;
		mAnimatingBottomColor = oldBottomColor;
		
		int sectionWidth = getSectionWidth(bounds);
		int incline = getIncline(sectionWidth);
		if (oldState == UserState.Idle) {
			mAnimatingTopLeft = 0;
			mAnimatingBottomLeft = 0;
			mAnimatingTopRight = sectionWidth + incline;
			mAnimatingBottomRight = sectionWidth - incline;
		} else if (oldState == UserState.WrapUp) {
			mAnimatingTopLeft = sectionWidth + incline;
			mAnimatingBottomLeft = sectionWidth - incline;
			mAnimatingTopRight = sectionWidth * 2 + incline;
			mAnimatingBottomRight = sectionWidth * 2 - incline;	
		
		} else if (oldState == UserState.Busy) {
			mAnimatingTopLeft = sectionWidth * 2 + incline;
			mAnimatingBottomLeft = sectionWidth * 2 - incline;
			mAnimatingTopRight = bounds.right;
			mAnimatingBottomRight = bounds.right;	
			
		} else {
			Log.wtf("Ralvatia", "Animating small to full, last state is: " + oldState.toString());
			mAnimating = false;
			mCurrentAnimation = null;
			postInvalidate();
			return;
		}
		
		// The end corners are 0 and the bounds width on both edges, which forms a plain rectangle
		// over the bar.
		SegmentAnimation animation = new SegmentAnimation(
				oldTopColor, 
				oldBottomColor, 
				newTopColor, 
				newBottomColor,
				mAnimatingTopLeft, 
				mAnimatingBottomLeft, 
				mAnimatingTopRight, 
				mAnimatingBottomRight,
				0,
				0,
				bounds.width(),
				bounds.width(),
				false);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(animation);
		mCurrentAnimation = animation;
		startAnimation(mCurrentAnimation);
	}

	/**
	 * The reverse of animateSegmentToFull: the shape starts as the full rectangle and shrinks onto
	 * the new state's segment. The target corners are first written into the mAnimating fields and
	 * then passed as the destination.
	 */
	private void animateFullToSegment(final UserState oldState, final UserWorkState oldWorkState) {
		mAnimating = true;
		int oldTopColor = getTopColor(oldState, oldWorkState);
		int oldBottomColor = getBottomColor(oldState, oldWorkState);
		int newTopColor = getTopColor(mState, mWorkState);
		int newBottomColor = getBottomColor(mState, mWorkState);
		mAnimatingTopColor = oldTopColor;
		mAnimatingBottomColor = oldBottomColor;
		
		int sectionWidth = getSectionWidth(bounds);
		int incline = getIncline(sectionWidth);
		// The branch follows the new state, because the target segment depends on where the bar
		// ends up.
		if (mState == UserState.Idle) {
			mAnimatingTopLeft = 0;
			mAnimatingBottomLeft = 0;
			mAnimatingTopRight = sectionWidth + incline;
			mAnimatingBottomRight = sectionWidth - incline;
		} else if (mState == UserState.WrapUp) {
			mAnimatingTopLeft = sectionWidth + incline;
			mAnimatingBottomLeft = sectionWidth - incline;
			mAnimatingTopRight = sectionWidth * 2 + incline;
			mAnimatingBottomRight = sectionWidth * 2 - incline;	
		
		} else if (mState == UserState.Busy) {
			mAnimatingTopLeft = sectionWidth * 2 + incline;
			mAnimatingBottomLeft = sectionWidth * 2 - incline;
			mAnimatingTopRight = bounds.right;
			mAnimatingBottomRight = bounds.right;	
			
		} else {
			Log.wtf("Ralvatia", "Animating small to full, last state is: " + oldState.toString());
			mAnimating = false;
			mCurrentAnimation = null;
			postInvalidate();
			return;
		}
		
		// The start is the full rectangle, so the first frame after the fields above are set jumps
		// back to full width.
		SegmentAnimation animation = new SegmentAnimation(
				oldTopColor, 
				oldBottomColor, 
				newTopColor, 
				newBottomColor,
				0,
				0,
				bounds.width(),
				bounds.width(),
				mAnimatingTopLeft, 
				mAnimatingBottomLeft, 
				mAnimatingTopRight, 
				mAnimatingBottomRight,
				false);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(animation);
		mCurrentAnimation = animation;
		startAnimation(mCurrentAnimation);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int width = getWidth();
		final int height = getHeight();

        // A zero size is skipped because Bitmap.createBitmap rejects zero dimensions.
        if (width == 0 || height == 0) return;

        // Nothing is drawn in the layout editor preview.
        if (isInEditMode()) return;

		if (mCache == null || mRedraw) {
			
			if (mCache == null) {
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mCache);
			}
			
			// The clip bounds of a fresh bitmap canvas are the whole bitmap, which gives every
			// draw method the same rect from (0,0).
			mCanvas.getClipBounds(bounds);	
			// Clears the reused bitmap to transparent, so a shrinking shape leaves nothing behind.
			mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			boolean noDividers = false;
			
			if (mAnimating) {
				drawAnimation(mCanvas, bounds);
				drawFrame(mCanvas, bounds, !mAnimatingFillFrame);
			} else {
				drawStatus(mCanvas, bounds);
				// Full-width states hide the two dividers, matching the states that the existing
				// comment in setStatus lists as full.
				noDividers = noDividers || mState == UserState.Offline || mState == UserState.Unavailable || mWorkState == UserWorkState.Inactive || mWorkState == UserWorkState.InactiveQC;
				drawFrame(mCanvas, bounds, noDividers);
			}
			
		}
		
		canvas.drawBitmap(mCache, 0, 0, mPaint);
	}

	/**
	 * Fills the quadrilateral bounded by the four animated corners with a vertical gradient that
	 * runs from the animated top color to the animated bottom color.
	 */
	private void drawAnimation(Canvas canvas, Rect bounds) {
		mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), mAnimatingTopColor, mAnimatingBottomColor, TileMode.CLAMP));
		Path path = new Path();
		path.moveTo(mAnimatingBottomLeft, bounds.bottom);
		path.lineTo(mAnimatingTopLeft, bounds.top);
		path.lineTo(mAnimatingTopRight, bounds.top);
		path.lineTo(mAnimatingBottomRight, bounds.bottom);
		path.lineTo(mAnimatingBottomLeft, bounds.bottom);
		
		canvas.drawPath(path, mPaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mCache != null) {
			mCache.recycle();
			mCache = null;
		}
		buildPaths = true;
		Rect r = new Rect(0,0,w,h);
		buildPaths(r);
	}
	
	/**
	 * Builds three slanted segments that share edges. Each boundary leans right at the top by
	 * incline and left at the bottom. Example: a width of 300 puts the first boundary at 104 on
	 * top and 96 at the bottom, and the second at 204 and 196.
	 */
	private void buildPaths(Rect bounds) {
		if (buildPaths) {
			int sectionWidth = getSectionWidth(bounds);
			int incline = getIncline(sectionWidth);
			
			mLeftPath = new Path();
			mLeftPath.moveTo(bounds.left, bounds.bottom);
			mLeftPath.lineTo(bounds.left, bounds.top);
			mLeftPath.lineTo(sectionWidth + incline, bounds.top);
			mLeftPath.lineTo(sectionWidth - incline, bounds.bottom);			
			mLeftPath.lineTo(bounds.left, bounds.bottom);
			
			mMiddlePath = new Path();
			mMiddlePath.moveTo(bounds.left + sectionWidth - incline, bounds.bottom);
			mMiddlePath.lineTo(bounds.left + sectionWidth + incline, bounds.top);
			mMiddlePath.lineTo(bounds.left + sectionWidth * 2 + incline, bounds.top);
			mMiddlePath.lineTo(bounds.left + sectionWidth * 2 - incline, bounds.bottom);
			mMiddlePath.lineTo(bounds.left + sectionWidth - incline, bounds.bottom);
			
			mRightPath = new Path();
			mRightPath.moveTo(bounds.left + sectionWidth * 2 + incline, bounds.top);
			mRightPath.lineTo(bounds.right, bounds.top);
			mRightPath.lineTo(bounds.right, bounds.bottom);
			mRightPath.lineTo(bounds.left + sectionWidth * 2 - incline, bounds.bottom);
			mRightPath.lineTo(bounds.left + sectionWidth * 2 + incline, bounds.top);
			
			buildPaths = false;
		}
	}
	
	/**
	 * Draws the settled state. Offline and Unavailable fill the rect inset by 1, Idle Inactive
	 * fills the full bounds, and the other states fill their segment path. The colors here must
	 * match getTopColor and getBottomColor, or an animation would end on a different gradient than
	 * the static draw.
	 */
	private void drawStatus(Canvas canvas, Rect bounds) {
		int sectionWidth = getSectionWidth(bounds);
		RectF drawBounds = new RectF(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1);
		mPaint.setStyle(Style.FILL);
		switch (mState) {
		case Offline:
			mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.WHITE, Color.argb(255,220,220,220), TileMode.CLAMP));
			canvas.drawRect(drawBounds, mPaint);
			break;
		case Unavailable:
			mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.argb(255,105,105,105), Color.BLACK, TileMode.CLAMP));
			canvas.drawRect(drawBounds, mPaint);
			break;
		case Idle:
			switch (mWorkState) {
			case Active:
				mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.argb(255,130,227,130), Color.argb(255,29,151,29), TileMode.CLAMP));
				canvas.drawPath(mLeftPath, mPaint);
				break;
			case Standby:
				mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.argb(255,255,183,62), Color.argb(255,255,145,0), TileMode.CLAMP));
				canvas.drawPath(mLeftPath, mPaint);
				break;
			case Inactive:
			case InactiveQC:
				mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.argb(255,211,211,211), Color.argb(255,128,128,128), TileMode.CLAMP));
				canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mPaint);
				break;
			}
			break;
		case Busy:
			mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.argb(255,250,180,102), Color.argb(255,198,5,0), TileMode.CLAMP));
			canvas.drawPath(mRightPath, mPaint);
			break;
		case WrapUp:
			mPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), Color.argb(255,255,251,202), Color.argb(255,255,212,29), TileMode.CLAMP));			
			// The middle path is rebuilt on each draw from the current wrap-up fraction, so it
			// shrinks as time runs out.
			updateWrapupPath(bounds, sectionWidth);
			canvas.drawPath(mMiddlePath, mPaint);
			break;
		}
	}
	
	/**
	 * Gives the gradient's top color for a state, using the same values as drawStatus. Any
	 * unmatched combination returns 0.
	 */
	private int getTopColor(UserState state, UserWorkState workState){
		switch (state) {
		case Offline: return Color.WHITE;
		case Unavailable: return Color.argb(255,105,105,105);
		case Idle:
			switch (workState) {
			case Active: return Color.argb(255,130,227,130);
			case Standby: return Color.argb(255,255,183,62);
			case Inactive:
			case InactiveQC:  return Color.argb(255,211,211,211);
			default: return 0x000;
			}
		case Busy: return Color.argb(255,250,180,102);
		case WrapUp: return Color.argb(255,255,251,202);
		}
		return 0x000;
	}
	
	/**
	 * Gives the gradient's bottom color for a state. It pairs with getTopColor and mirrors the
	 * bottom colors in drawStatus.
	 */
	private int getBottomColor(UserState state, UserWorkState workState){
		switch (state) {
		case Offline: return Color.argb(255,220,220,220);
		case Unavailable: return Color.BLACK;
		case Idle:
			switch (workState) {
			case Active: return Color.argb(255,29,151,29);
			case Standby: return Color.argb(255,255,145,0);
			case Inactive:
			case InactiveQC:  return Color.argb(255,128,128,128);
			default: return 0x000;
			}
		case Busy: return Color.argb(255,198,5,0);
		case WrapUp: return Color.argb(255,255,212,29);
		}
		return 0x000;
	}
	
	/**
	 * The left edge of the middle segment stays on the first boundary, and its right edge moves to
	 * sectionWidth times the fraction left past that boundary. Example: a width of 300 with half
	 * the time left ends the top edge at 100 + 50 + 4 = 154. At a fraction of 0 the segment
	 * collapses to a line.
	 */
	private void updateWrapupPath(Rect bounds, int sectionWidth) {
		int incline = getIncline(sectionWidth);
		float sectionOffset = sectionWidth * mWrapupInterval;
		mMiddlePath.reset();
		mMiddlePath.moveTo(bounds.left + sectionWidth - incline, bounds.bottom);
		mMiddlePath.lineTo(bounds.left + sectionWidth + incline, bounds.top);
		mMiddlePath.lineTo(bounds.left + sectionOffset + sectionWidth + incline, bounds.top);
		mMiddlePath.lineTo(bounds.left + sectionOffset + sectionWidth - incline, bounds.bottom);
		mMiddlePath.lineTo(bounds.left + sectionWidth - incline, bounds.bottom);
	}

	/**
	 * A stroke of width 2 centered on a rect inset by 1 keeps the whole outline inside the bitmap.
	 * The dividers use the same slant as the segment paths, so they lie on the segment edges.
	 */
	private void drawFrame(Canvas canvas, Rect bounds, boolean noDividers) {
		Paint framePaint = new Paint();
		framePaint.setColor(Color.BLACK);
		framePaint.setStyle(Style.STROKE);
		framePaint.setStrokeWidth(2);
		framePaint.setAntiAlias(true);
		
		canvas.drawRect(new RectF(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1), framePaint);
		
		if (!noDividers) {
			int sectionWidth = getSectionWidth(bounds);
			int incline = getIncline(sectionWidth);
			//dividers
			canvas.drawLine(sectionWidth + incline,              0, sectionWidth - incline,              bounds.height(), framePaint);
			canvas.drawLine(sectionWidth * 2 + incline,          0, sectionWidth * 2 - incline,          bounds.height(), framePaint);
		}
	}
	
	/**
	 * Integer division, so a section width of 100 gives 4, and any section narrower than 25 px
	 * gives 0, which makes the edges vertical.
	 */
	private int getIncline(int sectionWidth){
		return sectionWidth / 25;
	}
	
	/**
	 * Integer division: a width of 301 gives 100. The leftover pixel falls in the right segment,
	 * because Busy extends to bounds.right.
	 */
	private int getSectionWidth(Rect bounds) {
		return bounds.width() / 3;
	}
	
	/**
	 * Reads the wall clock on each frame instead of interpolatedTime, so the bar tracks the real
	 * remaining time even if frames are delayed. It never sets mAnimating, so onDraw draws it
	 * through drawStatus.
	 */
	private class WrapupAnimation extends Animation {
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Example: 15000 ms remaining of a 60000 ms total gives 0.25. After the end time the
			// value goes negative and is clamped to 0.
			mWrapupInterval = (float)(mWrapupEndsAt - System.currentTimeMillis()) / (float)mWrapupTotal;
			mWrapupInterval = Math.max(0, mWrapupInterval);
			mWrapupInterval = Math.min(1, mWrapupInterval);
			postInvalidate();
		}
	}
	
	/**
	 * Linearly moves four corners and fades two colors. The Transformation is left unchanged, so
	 * the view itself never moves and the animation serves only as a timer for the redraws.
	 */
	private class SegmentAnimation extends Animation implements AnimationListener {
		
		int fromTopLeft;
		int fromBottomLeft;
		int fromTopRight;
		int fromBottomRight;
		int fromTopColor;
		int fromBottomColor;
		int toTopColor;
		int toBottomColor;
		
		float topLeftTraversal;
		float topRightTraversal;
		float bottomLeftTraversal;
		float bottomRightTraversal;

		public SegmentAnimation(
				int fromTopColor, 
				int fromBottomColor, 
				int toTopColor, 
				int toBottomColor, 
				int topLeft, 
				int bottomLeft, 
				int topRight, 
				int bottomRight,
				int destinationTopLeft,
				int destionationBottomLeft,
				int destinationTopRight,
				int destinationBottomRight,
				boolean fillFrame) {
			
			this.fromTopColor = fromTopColor;
			this.fromBottomColor = fromBottomColor;
			this.toTopColor = toTopColor;
			this.toBottomColor = toBottomColor;
			this.fromTopLeft = topLeft;
			this.fromTopRight = topRight;
			this.fromBottomLeft = bottomLeft;
			this.fromBottomRight = bottomRight;
			// Only the distances are stored. Each frame adds distance times the interpolated
			// fraction to the start position.
			this.topLeftTraversal = destinationTopLeft - fromTopLeft;
			this.topRightTraversal = destinationTopRight - fromTopRight;
			this.bottomLeftTraversal = destionationBottomLeft - fromBottomLeft;
			this.bottomRightTraversal = destinationBottomRight - fromBottomRight;
			
			mAnimatingFillFrame = fillFrame;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// The result is truncated to int. Example: moving from 104 to 300 at a fraction of 0.5
			// gives 104 + 196 × 0.5 = 202.
			mAnimatingTopLeft = (int) (fromTopLeft + topLeftTraversal * interpolatedTime);
			mAnimatingBottomLeft = (int) (fromBottomLeft + bottomLeftTraversal * interpolatedTime);
			mAnimatingTopRight = (int) (fromTopRight + topRightTraversal * interpolatedTime);
			mAnimatingBottomRight = (int) (fromBottomRight + bottomRightTraversal * interpolatedTime);
			
			// The from color, the to color and the frame's fraction are passed to
			// ColorTools.fadeColor.
			mAnimatingTopColor = ColorTools.fadeColor(fromTopColor, toTopColor, interpolatedTime);
			mAnimatingBottomColor = ColorTools.fadeColor(fromBottomColor, toBottomColor, interpolatedTime);
			postInvalidate();
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimating = false;
			mCurrentAnimation = null;
			postInvalidate();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			mAnimating = true;			
		}
	}
	
	/**
	 * Fades only the two gradient colors. The full-width corners set by animateColor stay fixed.
	 */
	private class FullToFullAnimation extends Animation implements AnimationListener {
		
		int fromTopColor;
		int fromBottomColor;
		int toTopColor;
		int toBottomColor;

		public FullToFullAnimation(
				int fromTopColor, 
				int fromBottomColor, 
				int toTopColor, 
				int toBottomColor) {
			
			this.fromTopColor = fromTopColor;
			this.fromBottomColor = fromBottomColor;
			this.toTopColor = toTopColor;
			this.toBottomColor = toBottomColor;			
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			
			mAnimatingTopColor = ColorTools.fadeColor(fromTopColor, toTopColor, interpolatedTime);
			mAnimatingBottomColor = ColorTools.fadeColor(fromBottomColor, toBottomColor, interpolatedTime);
			postInvalidate();
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mAnimating = false;
			mCurrentAnimation = null;
			postInvalidate();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			mAnimating = true;			
		}
	}
}
