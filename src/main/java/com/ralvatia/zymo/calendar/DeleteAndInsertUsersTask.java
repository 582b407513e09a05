/*
 * Replaces every stored user with a given list as an AbstractTask. If the database is open, the
 * background step deletes all users and then adds the list; the callback runs after the task
 * completes.
 */
package com.ralvatia.zymo.calendar;

import android.content.Context;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.tasks.AbstractTask;

import java.util.List;

public class DeleteAndInsertUsersTask extends AbstractTask<Integer, Integer> {
	public interface Callback {
		void done();
	}
	List<User> mUsers;
	UserDbAdapter mDb;
	Callback mCallback;

	public DeleteAndInsertUsersTask(Context context, List<User> users, UserDbAdapter userDb, Callback callback) {
		super(context, R.string.people_saving_users);
		mUsers = users;
		mDb = userDb;
		mCallback = callback;
	}

	@Override
	protected Integer doInBackground(Integer... integers) {
		// When the database is closed nothing is written, yet the same result is returned and
		// done() is still called.
		if (!mDb.isOpen())
			return 1;

		// Deleting first means the table afterwards holds only the given users, not a merge with
		// the old rows.
		mDb.deleteAllUsers();
		mDb.addUsers(mUsers);
		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		mCallback.done();
	}
}
