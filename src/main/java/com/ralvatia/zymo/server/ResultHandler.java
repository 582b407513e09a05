/*
 * Routes a Callback result to one of two subclass hooks: the result string when the error is NONE
 * or ABORTED, and the error otherwise. Nothing runs when callback is null.
 */
package com.ralvatia.zymo.server;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.tasks.Callback;

public abstract class ResultHandler<T extends Object> implements Callback {

	protected final T callback;

	protected ResultHandler(final T callback) {
		this.callback = callback;
	}

	@Override
	public void handleResult(final int requestTag, final GKError error,
	                         final String result) {
		if (callback != null) {
			if (error == GKError.NONE || error == GKError.ABORTED) {
				handleResult(result);
			} else {
				handleError(error);
			}
		}
	}

	protected abstract void handleError(GKError error);

	protected abstract void handleResult(String result);
}
