/*
 * Shows an incoming call's name and queue in an overlay banner, then stops itself. Each start
 * discards any banner still showing, builds a new one from the NAME and QUEUE extras and schedules
 * stopSelf for that start id. onDestroy removes the last banner.
 */
package com.ralvatia.zymo.contactCenter;

import android.content.Intent;
import android.os.Handler;

import com.ralvatia.contrib.OverlayService;

public class PhoneOverlayServiceCallInfo  extends OverlayService {

    public static final String NAME = "NAME";
    public static final String QUEUE = "QUEUE";
    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the service only while it runs.
     */
    public static PhoneOverlayServiceCallInfo instance = null;
    private PhoneOverlayViewCallInfo mView;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        int rv = super.onStartCommand(intent, flags, startId);
        // The next call's banner replaces the one still shown.
        if (mView != null)
            mView.destory();
        mView = new PhoneOverlayViewCallInfo(this,  intent.getStringExtra(NAME), intent.getStringExtra(QUEUE) );

        // stop the service after 20 seconds
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stopSelf with a start id stops the service only if no later start has arrived,
                // so each new call keeps its banner for a full 20000 ms.
                stopSelf(startId);
            }
        }, 20000);

        return rv;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mView != null)
            mView.destory();

        instance = null;
    }
}
