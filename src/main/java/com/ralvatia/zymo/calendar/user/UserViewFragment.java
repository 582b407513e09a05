/*
 * Events a user fragment handles: back press, data loading, errors, reload.
 */
package com.ralvatia.zymo.calendar.user;

import com.ralvatia.zymo.GKError;

public interface UserViewFragment
{
    boolean onBackPressed();

    void dataLoaded();

    void loadingData();

    void onError(GKError error);

    void reload();
}
