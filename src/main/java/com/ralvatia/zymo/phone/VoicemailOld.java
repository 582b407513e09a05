/*
 * Shows counts of new and old voicemails, urgent and plain, taken from the hosting activity, which
 * must implement VoicemailProvider and, for the clear flow, LoaderCounter.Loader.
 * onActivityCreated reads the four counts and registers the fragment so the activity can push
 * later updates through setVoicemailData. The Listen button dials *86 through a chooser. The Clear
 * menu item confirms in a dialog and adds a loader to the activity's counter;
 * clearVoicemailCallback and clearVoicemailError remove it and then either hand new counts to the
 * provider or write an error text into all four fields.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.LoaderCounter;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.phoneActions.Actions;

/**Fragment that displays voicemail data.
 */
public class VoicemailOld extends Fragment implements Actions.ClearVoicemailCallback {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phone_voicemail_old, container, false);
		view.findViewById(R.id.listen).setOnClickListener(new ListenClickedListener());
		// Without this call, onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// CLEAR is the item id that onOptionsItemSelected matches.
		MenuItem item = menu.add(0, CLEAR, 0, R.string.clear).setIcon(R.drawable.clear);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CLEAR:
				clear();
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	public void clear() {
		final Activity activity = getActivity();
		// The fragment may be detached when the menu fires, leaving no activity for the dialog.
		if (activity == null) {
			return;
		}

		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.clear)
				.setCancelable(true)
				.setMessage(R.string.voicemail_clear_message)
				.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Auth auth = Auth.getInstance(activity);
						new Actions(auth);
						((LoaderCounter.Loader) activity).getLoaderCounter().addLoader();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//Show the activity's current voicemail data and register for updates to it.
		getVoiceMails();
	}

	private void getVoiceMails() {
		// The cast fails unless the host activity implements VoicemailProvider.
		VoicemailProvider activity = (VoicemailProvider) getActivity();
		setVoicemailData(activity.getNewUrgentMessages(), activity.getNewMessages(),
				activity.getOldUrgentMessages(), activity.getOldMessages());
		activity.registerVoicemail(this);
	}

	private static final int CLEAR = 0;

	/**The voicemail data for this fragment.
	 * It shows the number of new and old messages, urgent and not.
	 */
	public void setVoicemailData(int newUrgentMessages, int newMessages, int oldUrgentMessages, int oldMessages) {
		View view = getView();

		//This fragment is not created. We'll be told to update our displays in onActivityCreated()
		if (view == null) {
			// Before onCreateView there is no view; getVoiceMails pushes the counts again in
			// onActivityCreated.
			return;
		}

		TextView newUrgentView = (TextView) view.findViewById(R.id.new_urgent_messages);
		TextView newView = (TextView) view.findViewById(R.id.new_messages);
		TextView oldUrgentView = (TextView) view.findViewById(R.id.old_urgent_messages);
		TextView oldView = (TextView) view.findViewById(R.id.old_messages);

		newUrgentView.setText(Integer.toString(newUrgentMessages));
		newView.setText(Integer.toString(newMessages));
		oldUrgentView.setText(Integer.toString(oldUrgentMessages));
		oldView.setText(Integer.toString(oldMessages));
	}

	/**
	 * Displays an error accordingly to the screen
	 *
	 * @param error The error that we want to display
	 */
	private void onError(Activity activity, GKError error) {
		int string;

		// An authorization failure sends the user to login and leaves the fields untouched;
		// offline and other errors pick a message.
		switch (error) {
			case COULD_NOT_AUTHORIZE:
				//This is an auth error; change activities to Login
				Navigator.loggedOut(activity);
				return;
			case OFFLINE:
				string = R.string.offline;
				break;
			default:
				string = R.string.error_contacting_server;
				break;
		}

		//Fragment not yet created.
		View view = getView();
		if (view == null) {
			return;
		}

		TextView newUrgentView = (TextView) view.findViewById(R.id.new_urgent_messages);
		TextView newView = (TextView) view.findViewById(R.id.new_messages);
		TextView oldUrgentView = (TextView) view.findViewById(R.id.old_urgent_messages);
		TextView oldView = (TextView) view.findViewById(R.id.old_messages);

		// The same error text replaces all four counts.
		newUrgentView.setText(string);
		newView.setText(string);
		oldUrgentView.setText(string);
		oldView.setText(string);
	}

	@Override
	public void clearVoicemailCallback(int new_count, int new_urgent_count, int old_count, int old_urgent_count) {
		// Callbacks can arrive after the fragment is detached, and then there is no activity to
		// update.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		((LoaderCounter.Loader) activity).getLoaderCounter().delLoader();
		((VoicemailProvider) getActivity()).voicemailUpdated(new_count, new_urgent_count, old_count, old_urgent_count);
	}

	@Override
	public void clearVoicemailError(GKError errorCode) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		((LoaderCounter.Loader) activity).getLoaderCounter().delLoader();
		onError(activity, errorCode);
	}

	private class ListenClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}

			// Any exception from starting the call, for example no app to handle it, is logged and
			// swallowed.
			try {
				//Listen to ALL the messages!
				activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_CALL, Uri.parse("tel:*86")),
						activity.getText(R.string.call).toString() +
								activity.getText(R.string.voicemail)));
			} catch (Exception e) {
				Log.e("Ralvatia", "Could not dial voicemail", e);
				Log.e("ERR",e.getStackTrace().toString());
			}
		}
	}

	/**
	 * Implemented by the class that provides voicemail information
	 */
	public interface VoicemailProvider {
		/**
		 * The provider keeps the fragment so it can call setVoicemailData when the counts change.
		 */
		void registerVoicemail(VoicemailOld fragment);

		void voicemailUpdated(int new_count, int new_urgent_count, int old_count, int old_urgent_count);

		int getNewUrgentMessages();

		int getNewMessages();

		int getOldUrgentMessages();

		int getOldMessages();
	}
}
