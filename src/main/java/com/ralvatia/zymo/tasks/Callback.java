/*
 * Callback that receives a request's id, its error status and its result text.
 */
package com.ralvatia.zymo.tasks;

import com.ralvatia.zymo.GKError;

public interface Callback {
    public void handleResult(int id, GKError error, String result);
}
