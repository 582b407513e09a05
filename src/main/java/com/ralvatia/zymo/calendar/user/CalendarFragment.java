/*
 * Shows one day of one user's calendar as a list with a busy-line view beneath it, inside a parent
 * UserCalendarFragment. The date, user id and page position arrive as fragment arguments. reload()
 * starts the SHOW_ENTRY loader with the Offline flag set to true. If the result reports
 * offlineRequest, the loader is restarted with the flag false, so a second result replaces the
 * first. Creating an absence opens CreateAbsence, and removing one goes through a confirmation
 * dialog and Actions.deleteAbsence. Both reload the day on success, as do timeline updates from
 * the parent.
 */
package com.ralvatia.zymo.calendar.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.BusyLineView;
import com.ralvatia.zymo.calendar.TimeLineView;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.CalendarEntryLoader;
import com.ralvatia.zymo.calendar.server.EntryResult;
import com.ralvatia.zymo.calendar.user.listAdapters.CalendarAdapter;
import com.ralvatia.zymo.persistance.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends ListFragment implements LoaderManager.LoaderCallbacks<EntryResult>, TimeLineView.TimelineUpdatedListener {

	/**
	 * Day shown, parsed from the "date" argument by loadArguments; if parsing never succeeds it
	 * stays null and reload does nothing.
	 */
	Date mDate;
	/**
	 * Page position passed to newInstance.
	 */
	int mId;
	String mUid;

	/**
	 * Root of the shell layout; onCreateView places the list in it above the busyline child, and
	 * onLoadFinished looks up the BusyLineView here.
	 */
	RelativeLayout mView;
	/**
	 * Null until the first successful load; the click listener compares it with the shown adapter,
	 * so rows of the placeholder or error adapters are not treated as entries.
	 */
	CalendarAdapter mAdapter;

	/**
	 * Loader id for the entry loader; onActivityResult also reloads when a result arrives with
	 * this request code.
	 */
	private static final int SHOW_ENTRY = 0;

	/**
	 * Day-only pattern, so the time of day is dropped on the way into the arguments and mDate
	 * parses back as midnight in the default zone.
	 */
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
			java.util.Locale.ENGLISH);

	/**
	 * Puts the day, uid and position into arguments rather than fields, so a fragment recreated by
	 * the framework shows the same day.
	 */
	static CalendarFragment newInstance(Date d, String uid, int id) {
		CalendarFragment ret = new CalendarFragment();
		Bundle args = new Bundle();
		args.putString("date", sdf.format(d));
		args.putString("uid", uid);
		args.putInt("id", id);
		ret.setArguments(args);

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the create-absence item never
		// appears.
		this.setHasOptionsMenu(true);
	}

	/**
	 * Called from onCreateView, onActivityCreated and reload; on a parse failure mDate keeps its
	 * previous value while uid and id are still read.
	 */
	void loadArguments() {
		try {
			mDate = sdf.parse(getArguments().getString("date"));

		} catch (ParseException e) {
			Log.w("Ralvatia", "Could not parse date", e);
                        Log.e("ERR", e.getStackTrace().toString());
                }
		mUid = getArguments().getString("uid");
		mId = getArguments().getInt("id");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The same id 71 is matched in onOptionsItemSelected and reused as the request code, which
		// lets onActivityResult reload after an absence is created.
		MenuItem item = menu.add(0, 71, 0, R.string.calendar_menu_create_absence);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 71) {
			Date d = mDate;
			Fragment fragment = getParentFragment();
			FragmentActivity a = getActivity();

			// The intent needs the activity, and the parent fragment supplies the absence-forward
			// flag, so without either the item is not handled.
			if (fragment == null || a == null) {
				return false;
			}
			Intent i = new Intent(a, CreateAbsence.class);
			i.putExtra(CreateAbsence.UID, mUid);
			// CreateAbsence parses this string back with the same Tools.dateFormat.
			i.putExtra(CreateAbsence.DATE, Tools.dateFormat.format(d));
			i.putExtra(CreateAbsence.CAN_ABSENCE_FORWARD, ((UserCalendarFragment) fragment).mAbsenceForwardEnabled);

			startActivityForResult(i, 71);

			
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadArguments();
		// The parent must be a UserCalendarFragment; without one this returns before any adapter,
		// click listener or loader is set up.
		UserCalendarFragment fragment = (UserCalendarFragment) getParentFragment();

		if (fragment == null) {
			return;
		}

		fragment.registerFragment(this);

		// Placeholder row shown until the loader delivers; mAdapter is not the list adapter yet,
		// so clicking it does nothing.
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[] { "Loading..." }));
		setEmptyText(this.getActivity().getString(R.string.calendar_actions_cannot_show_items_please_reload));

		getListView().setOnItemClickListener(new ItemClickListener());

		// The parent decides whether loading starts now; otherwise it starts on a later reload(),
		// such as the one from timelineUpdated.
		if (fragment.loadAllowed()) {
			reload();
		}

		FragmentActivity a = getActivity();
		Fragment fragment1 = getParentFragment();

		// Only after both checks does the fragment subscribe to the parent's timeline updates,
		// which call reload.
		if (fragment1 == null || a == null) {
			return;
		}
		((UserCalendarFragment) fragment1).addTimelineUpdatedListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes reload only on RESULT_OK; a cancelled or failed activity leaves the
		// list unchanged.
		switch(requestCode) {
			case SHOW_ENTRY:
				if (resultCode == Activity.RESULT_OK) {
					reload();
				}
				break;
			case 71:
				if (resultCode == Activity.RESULT_OK) {
					reload();
				}
				break;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mAdapter != null) {
				UserCalendarFragment fragment = (UserCalendarFragment) getParentFragment();
				if (fragment == null) {
					return;
				}

				// Clicks are handled only while mAdapter is the shown adapter, so clicks on the
				// placeholder or error row are ignored.
				if (getListAdapter() == mAdapter && mAdapter.getCount() > 0) {
					fragment.CalendarEntryClicked((CalendarEntry) mAdapter.getItem(position));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		loadArguments();
		LayoutInflater inflater2 = getActivity().getLayoutInflater();
		// super builds the standard ListFragment view, with list, progress and empty text, so
		// setListShown and setEmptyText keep working after it is wrapped in the shell.
		View lst = super.onCreateView(inflater2, container, savedInstanceState);
		View v = inflater2.inflate(
				R.layout.calendar_user_appointment_list_shell, container,
				false);
		mView = (RelativeLayout) v.findViewById(R.id.topLayout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Keeps the list above the busyline so the two never overlap.
		params.addRule(RelativeLayout.ABOVE, R.id.busyline);

		mView.addView(lst, params);

		return v;
	}

	/**
	 * initLoader reuses an existing SHOW_ENTRY loader, so forceLoad is what makes it fetch again.
	 * Any exception is logged and swallowed, so a reload during teardown has no visible effect.
	 */
	public void reload() {
		try {
			if (mDate == null) {
				loadArguments();
			}
			if (mDate != null) {
				if (!isDetached()) {
					// Swaps in the progress indicator until onLoadFinished or setError shows the
					// list again.
					setListShown(false);
				}

				Bundle args = new Bundle();
				args.putBoolean("Offline", true);
				Log.v("Ralvatia", "Loading entries from server for "
						+ mDate.toString());
				getLoaderManager().initLoader(SHOW_ENTRY, args, this)
						.forceLoad();
			}
		} catch (Exception e) {
			Log.v("Ralvatia", "Stray exception caught while reloading", e);
                        Log.e("ERR", e.getStackTrace().toString());
                }
	}

	@Override
	public Loader<EntryResult> onCreateLoader(int id, Bundle args) {

		FragmentActivity parent = this.getActivity();
		if (parent == null) {
			return null;
		}

		UserViewFragmentHost host = (UserViewFragmentHost) parent;

		boolean offline = args.getBoolean("Offline");

		List<String> uids = new ArrayList<>();
		uids.add(mUid);

		Actions actions = ActionsFactory
				.createInstance(Auth.getInstance(parent));
		CalendarEntryLoader loader = new CalendarEntryLoader(parent,
				host.getCalendarDbAdapter(), actions, uids, mDate, offline);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<EntryResult> loader, EntryResult entries) {

		// Results from an abandoned loader are dropped without touching the list.
		if (loader.isAbandoned()) {
			Log.v("Ralvatia", "Abandoned");
			return;
		}

		Activity parent = this.getActivity();
		if (parent == null) {
			return;
		}
		if (entries.error == GKError.NONE) {

			// If any user is listed as denied, the hidden-calendar message is shown instead of the
			// entries.
			if (!entries.userEntriesDenied.isEmpty()) {
				setError(R.string.calendar_is_hidden);
			} else {

				List<CalendarEntry> converged = entries.entries;
				if (converged != null) {

					// Sorted in place by CalendarEntry's natural order; the same list then feeds
					// both the adapter and the busyline.
					Collections.sort(converged);
					mAdapter = new CalendarAdapter(parent, converged,
							mDate);
					setListAdapter(mAdapter);

					BusyLineView busyline = (BusyLineView) mView.findViewById(R.id.busyline);
					busyline.setData(converged, 1, mDate);
					busyline.setFooter(true);

					
					// getListView and setListShown throw IllegalStateException when the content
					// view is gone; this is logged, and the remove-absence listener below is still
					// attached.
					try {
						this.getListView().setSelector(R.drawable.list_selector);
						setListShown(true);
						setEmptyText(parent.getString(R.string.calendar_actions_no_calendar_entries));
					} catch (IllegalStateException e) {
                                            Log.e("ERR", e.getStackTrace().toString());
                                        }

					mAdapter.setRemoveAbsenceClickListener(new RemoveAbsenceClickListener());

				} else {
					Log.v("Ralvatia",
							"Entries loaded from server but entry list was null :(");
				}
			}

			// Runs also when users were denied. Restarting with Offline false brings a second
			// result that replaces this one, and that result's own offlineRequest decides whether
			// it restarts again.
			if (entries.offlineRequest) {
				Bundle args = new Bundle();
				args.putBoolean("Offline", false);
				getLoaderManager().restartLoader(SHOW_ENTRY, args, this);
			}

		} else if (entries.error == GKError.OFFLINE) {
			setError(R.string.device_is_offline);
		} else {
			setError(R.string.absence_cannot_fetch_items);
		}
	}

	/**
	 * Replaces the shown list with a single message row; since mAdapter is then not the list
	 * adapter, taps on the row are ignored.
	 */
	private void setError(int stringresource) {
		String msg = getResources().getString(stringresource);

		Activity parent = this.getActivity();
		if (parent == null) {
			return;
		}

		setListAdapter(new ArrayAdapter<String>(parent,
				android.R.layout.simple_list_item_1, new String[] { msg }));
		try {
			this.setListShown(true);
		} catch (IllegalStateException e) {
                    Log.e("ERR", e.getStackTrace().toString());
                }
	}

	@Override
	public void onLoaderReset(Loader<EntryResult> loader) {
	}

	/**
	 * Asks the user to confirm removing absence absid, with the name appended to the question.
	 * Only OK sends the delete request for mUid, passing a callback that keeps absid for retries.
	 */
	class RemoveAbsenceClickListener implements
			CalendarAdapter.ItemClickedListener {
		@Override
		public void onClick(final String absid, String name, String date) {
			final Activity activity = CalendarFragment.this.getActivity();
			if (activity == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(
					CalendarFragment.this
							.getString(R.string.calendar_do_you_want_to_remove_absence)
							+ " " + name + "?")
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									List<String> absid2 = new ArrayList<>();
									absid2.add(absid);
									ActionsFactory
											.createInstance(
													Auth.getInstance(activity))
											.deleteAbsence(new DeleteAbsenceCallback(absid), absid2,
													mUid);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							});
			builder.create().show();
		}
	}

	/**
	 * Success reloads the day. Failure shows a dialog whose Retry resends the same one-id request
	 * with this same callback, so each further failure shows the dialog again.
	 */
	class DeleteAbsenceCallback implements Actions.DeleteAbsenceCallback {

		/**
		 * Absence id kept so Retry can resend the delete request.
		 */
		final String id;

		public DeleteAbsenceCallback(String id) {
			this.id = id;
		}

		@Override
		public void absenceDeleted() {
			reload();
		}

		@Override
		public void deleteAbsenceError(GKError error) {
			Activity activity = CalendarFragment.this.getActivity();
			if (activity == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(
					CalendarFragment.this
							.getString(R.string.absence_failed_removing_absence))
					.setCancelable(true)
					.setPositiveButton(R.string.retry,
							new RetryDeleteAbsenceOnClick())
					.setNegativeButton(android.R.string.cancel,
							new CancelDeleteAbsenceOnClick());
			builder.create().show();
		}

		class RetryDeleteAbsenceOnClick implements
				DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity activity = CalendarFragment.this.getActivity();
				if (activity == null) {
					return;
				}
				List<String> absid2 = new ArrayList<>();
				absid2.add(id);
				ActionsFactory.createInstance(Auth.getInstance(activity))
						.deleteAbsence(DeleteAbsenceCallback.this, absid2,
								mUid);

			}
		}

		class CancelDeleteAbsenceOnClick implements
				DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}

	}

	@Override
	public void timelineUpdated() {
		reload();
	}

}
