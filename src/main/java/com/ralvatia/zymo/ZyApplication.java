/*
 * Application subclass holding process-wide state: a static contact-center queue list and the
 * activity-running flag that Navigator checks before navigating.
 */
package com.ralvatia.zymo;

import android.app.Application;

import com.ralvatia.zymo.contactCenter.data.CCQueue;

import java.util.List;

public class ZyApplication extends Application {

    public static List<CCQueue> mQueues;
    boolean activityRunning = false;

    public boolean isActivityRunning() {
        return activityRunning;
    }

    public void setActivityRunning(boolean activityRunning) {
        this.activityRunning = activityRunning;
    }
}
