/*
 * Deletes every stored user and group through the shared user database adapter in the task's
 * background step, then runs the caller's callback after the base class's post-execute handling.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;

public class WipeDatabaseTask extends AbstractTask<Boolean, Boolean> {
	Runnable mCallback;

	public WipeDatabaseTask(Context context, Runnable onPostExec, boolean ignoreNetwork) {
		super(context, R.string.changing_user, ignoreNetwork);
		mCallback = onPostExec;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		UserDbAdapter udbInstance = UserDbAdapter.getInstance(context);
		udbInstance.deleteAllUsers();
		udbInstance.deleteAllGroups();
		// The result is always null, so the callback below cannot tell success from failure.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		mCallback.run();
	}

}
