/*
 * Draws a picture clipped to a circle or ellipse, with an animated ring: after a short wait a ring
 * sweeps round the picture, then the picture fades in inside a solid border. Each pre-draw pass
 * runs init(), which builds the masked image bitmap once the view has been measured, and then
 * startShow(), which starts a timer that invalidates the view about every 16 ms. onDraw picks the
 * ring or fade phase from the time since mAnimationStarted, and stops the timer after the last
 * frame. setBitmap and padAndRedraw change state that later passes pick up.
 */
package com.ralvatia.zymo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ralvatia.zymo.animation.Interpolators;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class AnimatedProfilePicture extends View {
    /**
     * The animation's duration, in milliseconds
     **/
    private static final long ANIMATION_DURATION = 1000L;
    /**
     * The fade (only) duration, in milliseconds
     **/
    private static final long FADE_START = 500L;
    /**
     * The time in millis between refresh requests (aim for 60fps)
     **/
    private static final long ANIMATION_STEP = 16L;
    /**
     * A time to wait before first starting the animations.
     **/
    private static final long ANIMATION_WAIT = 800L;
    /**
     * The picture as supplied by setBitmap; onDraw paints nothing while it is null.
     */
    Bitmap mOriginalBitmap;
    /**
     * The aspect-fitted, circle-masked copy built by init(); this is the bitmap onDraw actually
     * paints.
     */
    Bitmap mImageBitmap;
    Paint mCirclePaint;
    Paint mFadePaint;
    /**
     * Both colours start at -1 and are replaced from the view's attributes in init(context,
     * attrs).
     */
    int mFinalColor = -1;
    int mAnimatingColor = -1;
    RectF mCircleRect;
    boolean mBorder;
    int mMeasuredWidth;
    int mMeasuredHeight;
    /**
     * 0 means the animation has not started and -1 means no animation. With -1, onDraw's elapsed
     * time is huge, so it draws the final faded frame at once. Any other value is the start time,
     * set up to 800 ms in the future.
     */
    long mAnimationStarted;
    float mPadding;
    Timer mTimer;
    /**
     * Scratch rectangles shared by the drawing methods, so per-frame drawing reuses them rather
     * than allocating new ones.
     */
    private Rect mRectA = new Rect();
    private Rect mRectB = new Rect();
    private RectF mRectF = new RectF();
    private Paint mImagePaint;
    private Paint mMaskPaint;
    private Canvas imageBitmapCanvas;
    /**
     * Keeps the finished callback to a single call per view.
     */
    private boolean circleAnimationFinished = false;
    private CircleAnimationFinished circleAnimationFinishedCallback;
    /**
     * Set by setBitmap and cleared by init() once the new picture has been drawn into the image
     * bitmap.
     */
    private boolean pictureChanged;
    /**
     * init() does nothing until onMeasure has stored a size.
     */
    private boolean measured = false;
    private String debug = "Dunno";

    public AnimatedProfilePicture(Context context) {
        super(context);
        init(context, null);
        setWillNotDraw(false);
    }

    public AnimatedProfilePicture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        setWillNotDraw(false);
    }

    public AnimatedProfilePicture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        setWillNotDraw(false);
    }

    public AnimatedProfilePicture(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
        setWillNotDraw(false);
    }

    public void setDebug(String s) {
        debug = s;
    }

    /**
     * Attributes are read by index within the styleable: 0 animate, 1 border, 2 animating colour,
     * 3 final colour. Both colours default to the resource colour, and the ring starts in the
     * animating colour.
     */
    void init(final Context context, final AttributeSet attrs) {
        mCircleRect = new RectF();
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AnimatedProfilePicture);
        final int defColor = getResources().getColor(R.color.ralvatia_orange);
        mFinalColor = ta.getColor(3, defColor);
        mAnimatingColor = ta.getColor(2, defColor);
        mBorder = ta.getBoolean(1, true);
        mMaskPaint = new Paint();
        // An opaque white fill, so the arc drawn in init() leaves an opaque oval on the
        // transparent image bitmap to act as the mask.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mMaskPaint.setAlpha(0xff);
        mMaskPaint.setColor(0xffffffff);
        mMaskPaint.setAntiAlias(true);
        mCirclePaint = new Paint();
        mCirclePaint.setStrokeWidth(4f);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mAnimatingColor);
        mFadePaint = new Paint();
        mImagePaint = new Paint();
        // SRC_IN keeps the picture's pixels only where the destination is already opaque, which
        // clips the picture to the mask oval.
        mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final boolean animate = ta.getBoolean(0, true);
        // Turning off either the animation or the border marks the view with -1. startShow then
        // never starts the timer, and onDraw goes straight to the final frame.
        if (!animate || !mBorder) {
            mAnimationStarted = -1L;
        }
        ta.recycle();

        // prepare the image and start the animation before each draw
        getViewTreeObserver().addOnPreDrawListener(new PreDrawListener());
    }

    public void onAnimationFinished(CircleAnimationFinished circleAnimationFinished) {
        circleAnimationFinishedCallback = circleAnimationFinished;
    }

    /**
     * Flags the picture so the next pre-draw masks and redraws it into the image bitmap. The view
     * is measured again, since its size follows the bitmap's.
     */
    public void setBitmap(Bitmap bitmap) {
        mOriginalBitmap = bitmap;
        pictureChanged = true;
        requestLayout();
        invalidate();
    }

    /**
     * The padding is used only by fadeImage's padded branch, where it shrinks the picture and
     * border inward.
     */
    public void padAndRedraw(float padding) {
        mPadding = padding;
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In the layout editor the view shows the profile_icon drawable stretched to the clip
        // bounds, instead of the real picture.
        if (isInEditMode()) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.profile_icon);
            mRectA.set(0, 0, image.getWidth(), image.getHeight());
            canvas.getClipBounds(mRectB);
            canvas.drawBitmap(image, mRectA, mRectB, new Paint());
            return;
        }

        // Nothing is drawn until init() has built the image bitmap and a picture has been set.
        if (mImageBitmap == null || mOriginalBitmap == null)
            return;

        long timeAnimating;
        // If the timer started at T, mAnimationStarted is T+800. At T+1050 the elapsed time is
        // 250, so the ring phase runs; at T+1500 it is 700, so the fade runs; from T+1800 on, the
        // full fade is drawn and the timer is cancelled. During the 800 ms wait the elapsed time
        // is negative, so nothing is drawn.
        if ((mAnimationStarted != 0) && ((timeAnimating = System.currentTimeMillis() - mAnimationStarted) > 0)) {
            if (timeAnimating < FADE_START) {
                animateCircle(canvas, timeAnimating);
            } else if (timeAnimating < ANIMATION_DURATION) {
                fadeImage(canvas, timeAnimating);
            } else {
                fadeImage(canvas, ANIMATION_DURATION);
                if (mTimer != null)
                    mTimer.cancel();
            }
            // The callback fires on the first frame drawn after 500 ms have elapsed, which is when
            // the ring phase ends.
            if (timeAnimating > FADE_START && !circleAnimationFinished) {
                circleAnimationFinished = true;
                if (circleAnimationFinishedCallback != null)
                    circleAnimationFinishedCallback.circleAnimationFinished();
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Without a picture the view asks for 64 px, capped by the parent under AT_MOST.
        if (mOriginalBitmap == null) {
            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                    mMeasuredWidth = Math.min(64, widthSize);
                    break;
                case MeasureSpec.EXACTLY:
                    mMeasuredWidth = widthSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    mMeasuredWidth = 64;
            }

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    mMeasuredHeight = Math.min(64, heightSize);
                    break;
                case MeasureSpec.EXACTLY:
                    mMeasuredHeight = heightSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    mMeasuredHeight = 64;
            }

            setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
        } else {
            // With a picture it asks for 6 px more than the bitmap. A 100 px bitmap gives 106 when
            // UNSPECIFIED, or 80 under an AT_MOST limit of 80.
            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                    mMeasuredWidth = Math.min(mOriginalBitmap.getWidth() + 6, widthSize);
                    break;
                case MeasureSpec.EXACTLY:
                    mMeasuredWidth = widthSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    mMeasuredWidth = mOriginalBitmap.getWidth() + 6;
            }

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    mMeasuredHeight = Math.min(mOriginalBitmap.getHeight() + 6, heightSize);
                    break;
                case MeasureSpec.EXACTLY:
                    mMeasuredHeight = heightSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    mMeasuredHeight = mOriginalBitmap.getHeight() + 6;
            }

            setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
        }
        measured = true;
    }

    /**
     * The first qualifying call sets the start time and the timer. Later calls, and a view marked
     * -1, skip it because the value is no longer 0. The timer task runs off the UI thread, hence
     * postInvalidate rather than invalidate.
     */
    public void startShow() {
        // Waits for a picture, so the animation shows it rather than the blank image bitmap.
        if (mImageBitmap == null || mOriginalBitmap == null)
            return;

        if (mAnimationStarted == 0L) {
            mAnimationStarted = System.currentTimeMillis() + ANIMATION_WAIT;
            mTimer = new Timer("animationTimer");
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    postInvalidate();
                }
            }, ANIMATION_WAIT, ANIMATION_STEP);
        }
    }

    /**
     * A view detached before the final frame cancels its timer here, as onDraw no longer runs.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The timer is cancelled here as well, so posts stop for a view detached mid-animation.
        super.onDetachedFromWindow();
        if (mTimer != null)
            mTimer.cancel();
    }

    /**
     * Rebuilds the masked image bitmap. It runs before every draw, so it redraws only when the
     * size or the picture has changed.
     */
    void init() {
        boolean pictureWasChanged = pictureChanged;

        // Requires a measured size with each side from 1 to 2047 px.
        if (!measured
                || mMeasuredWidth <= 0
                || mMeasuredHeight <= 0
                || mMeasuredWidth >= 2048
                || mMeasuredHeight >= 2048)
            return;

        final int width = mMeasuredWidth;
        final int height = mMeasuredHeight;

        // With no picture, a transparent bitmap of the measured size is kept and cleared.
        if (mOriginalBitmap == null) {
            if (mImageBitmap == null) {
                mImageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                imageBitmapCanvas = new Canvas(mImageBitmap);
            }
            pictureChanged = false;
            imageBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        } else {
            // Fits the picture inside the measured box while keeping its aspect ratio. For
            // example, a 100x200 bitmap (ratio 2) in a 106x106 box (ratio 1) gives acrChange 2, so
            // the result is 53x106.
            final float bitmapAcr = ((float)mOriginalBitmap.getHeight()) / mOriginalBitmap.getWidth();
            final float measuredAcr = ((float)mMeasuredHeight) / mMeasuredWidth;
            final float acrChange = bitmapAcr / measuredAcr;
            int finalWidth, finalHeight;
            if (acrChange > 1) {
                finalWidth = (int)(mMeasuredWidth / acrChange);
                finalHeight = mMeasuredHeight;
            } else {
                finalWidth = mMeasuredWidth;
                finalHeight = (int)(mMeasuredHeight * acrChange);
            }

            boolean imageChanged = false;
            // A size change creates a fresh bitmap, which forces both the mask and the picture to
            // be redrawn.
            if ((mImageBitmap == null) || (mImageBitmap.getWidth() != finalWidth) || (mImageBitmap.getHeight() != finalHeight)) {
                // Size has changed, so create the image bitmap.
                imageChanged = true;
                mImageBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
                imageBitmapCanvas = new Canvas(mImageBitmap);
                pictureWasChanged = true;
            }

            // Scale the image into the mask.
            if (pictureChanged || imageChanged) {
                // The mask oval is inset 2 px on each side; the same rectangle is later the
                // picture's target and the ring's reference.
                mCircleRect.set(2, 2, finalWidth - 2, finalHeight - 2);
                imageBitmapCanvas.drawArc(mCircleRect, -90, 360, false, mMaskPaint);
            }

            // The picture is scaled into mCircleRect over the mask through the SRC_IN paint.
            if (pictureWasChanged) {
                pictureChanged = false;
                mRectA.set(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
                imageBitmapCanvas.drawBitmap(mOriginalBitmap, mRectA, mCircleRect, mImagePaint);
            }
        }
    }

    /**
     * <p>Draw the ring that animates around the circumference of the image</p>
     * <p>The ring is centred on the canvas.</p>
     *
     * @param canvas      the canvas to draw on
     * @param currentTime milliseconds since the animation started
     */
    private void animateCircle(Canvas canvas, long currentTime) {
        // Centres the ring. With a 106 px canvas and a 53 px image, the offset is 26 px.
        int hBorder = Math.max(0, canvas.getWidth() - mImageBitmap.getWidth());
        int vBorder = Math.max(0, canvas.getHeight() - mImageBitmap.getHeight());
        int xPadding = hBorder / 2;
        int yPadding = vBorder / 2;
        // The fraction of the 500 ms ring phase. At 250 ms it is 0.5, eased by smoothstep and
        // turned into a sweep angle measured from the top (-90 degrees).
        float percentAnimationComplete = ((float)currentTime) / FADE_START;
        float degsRed = 360f * Interpolators.smoothstep(percentAnimationComplete);
        mRectF.set(mCircleRect.left + xPadding, mCircleRect.top + yPadding, mCircleRect.right + xPadding, mCircleRect.bottom + yPadding);
        canvas.drawArc(mRectF, -90, degsRed, false, mCirclePaint);
    }

    private void fadeImage(Canvas canvas, long currentTime) {
        // The fade runs over 500 to 1000 ms. At 750 ms the raw fraction is 0.5; the eased value
        // sets both the picture's alpha and the colour blend.
        float pct = Interpolators.smoothstep(((float)(currentTime - FADE_START)) / FADE_START);

        mFadePaint.setAlpha((int)(255 * pct));
        // A quarter of the size difference is kept on each side. With a 106 px canvas and a 53 px
        // image this gives 13, so the destination runs from 13 to 93.
        int hBorder = Math.abs(canvas.getWidth() - mImageBitmap.getWidth()) / 4;
        int vBorder = Math.abs(canvas.getHeight() - mImageBitmap.getHeight()) / 4;
        if (mPadding == 0) {
            mRectA.set(0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight());
            mRectB.set(hBorder, vBorder, canvas.getWidth() - hBorder, canvas.getHeight() - vBorder);
            canvas.drawBitmap(mImageBitmap, mRectA, mRectB, mFadePaint);
            if (mBorder) {
                // On API 21 and above the border blends from the animating colour to the final
                // colour; older versions use the final colour directly.
                if (Build.VERSION.SDK_INT >= 21) {
                    mCirclePaint.setColor(ColorTools.fadeColor(mAnimatingColor, mFinalColor, pct));
                } else {
                    mCirclePaint.setColor(mFinalColor);
                }
                // The border is drawn on the destination rectangle, inset by the mask's 2 px
                // margin.
                mRectF.set(
                        mRectB.left + mCircleRect.left,
                        mRectB.top + mCircleRect.top,
                        mRectB.right - mCircleRect.left,
                        mRectB.bottom - mCircleRect.top);
                canvas.drawArc(mRectF, -90, 360, false, mCirclePaint);
            }

        } else {

            // ellipse
            float xDelta, yDelta;
            // The padding is scaled by the oval's aspect ratio. For a 49x102 oval the ratio is
            // about 2.08, so the horizontal inset is the padding divided by 2.08 and the vertical
            // inset is the full padding.
            if (mCircleRect.height() == mCircleRect.width()) {
                xDelta = mPadding;
                yDelta = mPadding;
            } else {
                float min = mCircleRect.height() / mCircleRect.width();
                if (min > 1) {
                    // height gt width
                    xDelta = mPadding / min;
                    yDelta = mPadding;
                } else {
                    xDelta = mPadding;
                    yDelta = mPadding * min;
                }
            }

            Rect source = mRectA;
            Rect dest = mRectB;

            source.set(0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight());
            dest.set((int)(xDelta) + hBorder, (int)(yDelta) + vBorder, canvas.getWidth() - (int)xDelta - hBorder, canvas.getHeight() - (int)yDelta - vBorder);
            canvas.drawBitmap(mImageBitmap, source, dest, mFadePaint);
            if (mBorder) {
                // The colour is blended only when the two colours differ; otherwise the paint
                // keeps its current colour.
                if (mAnimatingColor != mFinalColor) {
                    mCirclePaint.setColor(ColorTools.fadeColor(mAnimatingColor, mFinalColor, pct));
                }
                // This border is placed from the measured view size, not from the canvas size.
                mRectF.set(2 + hBorder + xDelta, 2 + vBorder + yDelta, mMeasuredWidth - 2 - xDelta - hBorder, mMeasuredHeight - 2 - yDelta - vBorder);
                canvas.drawArc(mRectF, -90, 360, false, mCirclePaint);
            }
        }
    }

    public interface CircleAnimationFinished {
        void circleAnimationFinished();
    }

    /**
     * Returning true lets each frame go ahead after init() and startShow() have run.
     */
    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            init();
            startShow();
            return true;
        }
    }
}
