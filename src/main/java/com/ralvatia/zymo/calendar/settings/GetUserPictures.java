/*
 * Downloads pictures for every user in the local database who has one, on a background task with a
 * progress dialog. getUserPictures reads the user ids, then PictureFetcher clears the picture
 * cache and fetches the ids in batches of BATCH_SIZE through UserPictureProvider. When finished it
 * shows how many pictures were received and calls the optional callback after that dialog closes,
 * or straight away if the dialog cannot be shown.
 */
package com.ralvatia.zymo.calendar.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetUserPictures {

	/**
	 * Ids per request; for example 120 ids go out as batches of 50, 50 and 20.
	 */
	public static final int BATCH_SIZE = 50;

	public static void getUserPictures(Activity activity) {
		// Activity overload with no callback, so nothing is notified when the download ends.
		getUserPictures(activity, null);
	}

	public static void getUserPictures(Context context, GetUserPictureCallback callback) {
		Auth auth = Auth.getInstance(context);
		Actions actions = ActionsFactory.createInstance(auth);

		List<String> uids = getUids(context);
		UserPictureProvider provider = new UserPictureProvider(context, actions);
		new PictureFetcher(context, provider, callback).execute(uids.toArray(new String[uids.size()]));
	}

	private static List<String> getUids(Context context) {
		UserDbAdapter db = UserDbAdapter.getInstance(context);
		List<String> uids = new ArrayList<>();
		Cursor cursor = db.fetchUserIdsFromUsersWithPicture();
		int idCol = cursor.getColumnIndex("_id");
		// The cursor starts before the first row, so moveToNext alone visits every row and an
		// empty result yields an empty list.
		while (cursor.moveToNext())
			uids.add(cursor.getString(idCol));
		cursor.close();
		return uids;
	}

	private static class PictureFetcher extends AsyncTask<String, Integer, Integer> {
		protected ProgressDialog dialog;
		UserPictureProvider userPictureProvider;
		Context mContext;
		GetUserPictureCallback mCallback;

		public PictureFetcher(Context context, UserPictureProvider userPictureProvider,
						GetUserPictureCallback callback) {
			this.userPictureProvider = userPictureProvider;
			this.mContext = context;
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				dialog = new ProgressDialog(mContext);
				dialog.setTitle(R.string.getting_user_images);
				dialog.setProgress(10);
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				Log.w("Ralvatia", "Tried to do ui stuff after finish()", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}

		@Override
		protected Integer doInBackground(String... args) {
			userPictureProvider.clearCache();
			int i = 0;
			List<String> list = new ArrayList<>(BATCH_SIZE);
			int downloaded = 0;
			// Progress is published before each batch, so with 120 ids the dialog shows 0, 50 and
			// 100 of 120; with no ids the loop is skipped and 0 is returned.
			while (i < args.length) {
				publishProgress(i, args.length);
				int count = Math.min(args.length - i, BATCH_SIZE);
				list.clear();
				list.addAll(Arrays.asList(args).subList(i, i+count));
				// Counts what the provider returns for each batch, so the total can be lower than
				// the number of ids asked for.
				downloaded += userPictureProvider.getPicturesSynchronous(list).size();
				i += BATCH_SIZE;
			}
			return downloaded;
		}

		@Override
		protected void onProgressUpdate(Integer... args) {
			super.onProgressUpdate(args);
			int pos = args[0];
			int max = args[1];
			dialog.setMax(max);
			dialog.setProgress(pos);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Both OK and cancel of the result dialog run the callback, and so does any failure to
			// show it, so the caller is notified once the task ends.
			try {
				dialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(result + " " + mContext.getString(R.string.get_user_images_done))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										if (mCallback != null)
											mCallback.getUserPictureCallback();
									}

								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										if (mCallback != null)
											mCallback.getUserPictureCallback();
									}

								});
				builder.show();
			} catch (Exception e) {
				Log.w("Ralvatia", "Could not dismiss window", e);
				Log.e("ERR", e.getStackTrace().toString());
				if (mCallback != null)
					mCallback.getUserPictureCallback();
			}
		}
	}

	public interface GetUserPictureCallback {
		void getUserPictureCallback();
	}

}
