/*
 * Receives a failed request's URL, its original callback, its id and the error.
 */
package com.ralvatia.zymo.tasks;

import com.ralvatia.zymo.GKError;

public interface ErrorCallback {
    void OnSendRequestError(final String url, final Callback callback, final int id, final GKError error);
}
