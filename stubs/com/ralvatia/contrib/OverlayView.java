package com.ralvatia.contrib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Stands in for com.ralvatia.contrib.OverlayView, from the maker's own library, which is not
 * available. A FrameLayout that an OverlayService shows in a window of its own over other apps:
 * TYPE_APPLICATION_OVERLAY from Android 8 on, TYPE_PHONE before; both need the "draw over other
 * apps" permission, and without it nothing is shown. The layout is inflated into it and the
 * window added right after the constructor, once the subclass's own constructor has run too.
 */
public class OverlayView extends FrameLayout {

    /**
     * The window's parameters, made by onSetupLayoutParams.
     */
    protected WindowManager.LayoutParams layoutParams;

    private final int mLayoutResId;
    private final int mWindowFlags;
    private final WindowManager mWindowManager;
    private boolean mShown;
    private boolean mDestroyed;

    /**
     * windowFlags are WindowManager.LayoutParams flags added to the window's own (not focusable,
     * not touch modal), 0 for none.
     */
    public OverlayView(OverlayService service, int layoutResId, int windowFlags) {
        super(service);
        mLayoutResId = layoutResId;
        mWindowFlags = windowFlags;
        mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        new Handler(Looper.getMainLooper()).post(this::show);
    }

    /**
     * A full-width window as high as its content, at getLayoutGravity(). Subclasses change
     * layoutParams after calling this.
     */
    protected void onSetupLayoutParams() {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | mWindowFlags,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = getLayoutGravity();
    }

    /**
     * Called once, when the inflated layout has been laid out in its window, so its views can be
     * looked up and their sizes read.
     */
    protected void onInflateView() {
    }

    public int getLayoutGravity() {
        return Gravity.CENTER;
    }

    private void show() {
        if (mDestroyed) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            Log.w("OverlayView", "Not allowed to draw over other apps");
            return;
        }
        onSetupLayoutParams();
        LayoutInflater.from(getContext()).inflate(mLayoutResId, this);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onInflateView();
            }
        });
        mWindowManager.addView(this, layoutParams);
        mShown = true;
    }

    /**
     * Takes the view out of its window (the name is spelt as the app calls it).
     */
    public void destory() {
        mDestroyed = true;
        if (mShown) {
            mWindowManager.removeView(this);
            mShown = false;
        }
    }
}
