package com.ralvatia.contrib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for com.ralvatia.contrib.OverlayService, from the maker's own library, which is not
 * available. A started (not bound) Service that OverlayViews are shown for; each OverlayView puts
 * itself in a window of its own over other apps, and the subclass removes it when it is done.
 */
public abstract class OverlayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Not restarted by the system: a start always carries the intent the overlay is built from.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
