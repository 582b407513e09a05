/*
 * Shows one day's calendar entries for the user's own account and the favorites list. reloadUsers
 * reads the favorite ids from the user database, and getUids turns them, after the own id, into
 * the ids to load. onLoadFinished builds the list, own user, a favorites header and then each
 * favorite, fills the busy line with the collected entries, and creates the list adapter or hands
 * it the new list. Display options come from shared preferences and are reapplied after each load,
 * because they only work once the adapter exists.
 */
package com.ralvatia.zymo.calendar;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.listAdapters.PersonCalendarAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.EntryResult;
import com.ralvatia.zymo.calendar.user.UserViewFragmentHost;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.listAdapters.Header;
import com.ralvatia.zymo.listAdapters.Viewable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FavoritesFragment extends PeopleCalendarFragment {

	List<String> mUids;
	String ownUid;

	/**
	 * The date travels as text in the arguments Bundle, formatted with sdf, together with the own
	 * user's id.
	 */
	static PeopleCalendarFragment newInstance(Date date, String uid) {
		PeopleCalendarFragment f = new FavoritesFragment();

		Bundle b = new Bundle();
		b.putString("date", sdf.format(date));
		b.putString("ownuid", uid);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Bundle b = getArguments();
		ownUid = b.getString("ownuid");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both calls return early while no adapter exists yet, so onLoadFinished calls them again
		// after building it.
		setShowVerbose();
		setShowEarlier();
	}

	public void setShowVerbose() {
		if (null == mListAdapter)
			return;
		Activity activity = getActivity();
		if (activity == null)
			return;
		// Reads the preferences file named after PeopleView, so both screens share these switches;
		// the default hides full entries.
		boolean fullEntries = activity.getSharedPreferences(PeopleView.class.getCanonicalName(), Context.MODE_PRIVATE).getBoolean("show calendar items", false);
		mListAdapter.setShowVerbose(fullEntries);
	}

	public void setShowEarlier() {
		if (null == mListAdapter)
			return;
		Activity activity = getActivity();
		if (activity == null)
			return;
		boolean showEarlier = activity.getSharedPreferences(PeopleView.class.getCanonicalName(), Context.MODE_PRIVATE).getBoolean("show earlier appointments", true);
		mListAdapter.setShowEarlierAppointments(showEarlier);
		// With earlier appointments hidden, the busy line starts at the current time instead of
		// the start of the day.
		mBusyline.showFromNow(!showEarlier);
	}

	@Override protected void reloadUsers() {
		UserViewFragmentHost activity = (UserViewFragmentHost) getActivity();
		if (activity == null)
			return;

		UserDbAdapter db = activity.getUserDb();
		Cursor favorites = db.fetchAllFavorites();

		if (favorites != null) {
			int idCol	= favorites.getColumnIndex("_id");
			// A fresh list replaces the old ids on every reload; with a null cursor the previous
			// ids stay and nothing is reshown.
			mUids		= new ArrayList<String>();
			while (favorites.moveToNext()) {
				mUids.add(favorites.getString(idCol));
			}

			favorites.close();
			reshowUsers();
		}
	}

	@Override
	protected List<String> getUids() {
		List<String> uids = new ArrayList<String>();
		// The own id always comes first, followed by the favorites in cursor order.
		uids.add(ownUid);
		uids.addAll(mUids);
		return uids;
	}

	@Override
	public void onLoadFinished(Loader<EntryResult> loader, EntryResult result) {
		UserViewFragmentHost activity = (UserViewFragmentHost)getActivity();
		if (activity == null)
			return;

		// An abandoned loader's result is dropped so that it cannot overwrite the list built by a
		// newer load.
		if (loader.isAbandoned()) {
			return;
		}

		if (result.error == GKError.NONE) {
			if (result.entries != null) {
				UserDbAdapter db = activity.getUserDb();
				if (!db.isOpen())
					return;

				// the own user
				Cursor users;
				users = db.fetchUser(ownUid);
				int nameCol = users.getColumnIndex("name");
				int broadworksCol = users.getColumnIndex("office_broadworks");
				int cucmCol = users.getColumnIndex("office_cucm");
				int mobileCol = users.getColumnIndex("mobile");
				int homeCol = users.getColumnIndex("home");
				int shortCol = users.getColumnIndex("shortNumber");
				int lyncCol = users.getColumnIndex("lyncNumber");
				int pagerCol = users.getColumnIndex("pagerNumber");
				int faxCol = users.getColumnIndex("faxNumber");
				int emailCol = users.getColumnIndex("email");
				// These column indices are reused on the favorites cursor below, so both queries
				// must return the same columns.
				int idCol = users.getColumnIndex("_id");
				int syncronizedCol = users.getColumnIndex("syncronized");
				int imageCol = users.getColumnIndex("has_image");
				User user;
				List<Viewable> viewablesList = new ArrayList<Viewable>();
				List<CalendarEntry> busylineEntries = new ArrayList<CalendarEntry>();

				if (users.moveToFirst()) {
					user = new User(users.getString(nameCol),
							users.getString(broadworksCol),
							users.getString(cucmCol),
							users.getString(mobileCol),
							users.getString(homeCol),
							users.getString(shortCol),
							users.getString(lyncCol),
							users.getString(pagerCol),
							users.getString(faxCol),
							users.getString(emailCol),
							users.getString(idCol),
							User.Type.Person,
							users.getInt(imageCol) == 1);
					// Only the own user reads the image flag from the database; favorites are
					// built with false.
					user.setSyncronized(users.getInt(syncronizedCol) == 1);
					List<CalendarEntry> entries = getEntriesForUser(user.getUid(), result);
					Collections.sort(entries);
					user.setEntries(entries);
					user.setShowEntries(true);
					viewablesList.add(user);
					busylineEntries.addAll(entries);
				}
				users.close();

				// favorites
				viewablesList.add(new Header(getString(R.string.calendar_favorites)));
				users = db.fetchAllFavorites();
				if (users.moveToFirst()) {
					do {
						user = new User(users.getString(nameCol),
								users.getString(broadworksCol),
								users.getString(cucmCol),
								users.getString(mobileCol),
								users.getString(homeCol),
								users.getString(shortCol),
								users.getString(lyncCol),
								users.getString(pagerCol),
								users.getString(faxCol),
								users.getString(emailCol),
								users.getString(idCol),
								User.Type.Person,
								false);
						user.setSyncronized(users.getInt(syncronizedCol) == 1);
						viewablesList.add(user);
						// Each favorite is listed even when its entries are denied; it then simply
						// has no entries attached and adds nothing to the busy line.
						if (!isEntriesDeniedForUser(user.getUid(), result)) {
							List<CalendarEntry> entries = getEntriesForUser(user.getUid(), result);
							Collections.sort(entries);
							user.setEntries(entries);
							user.setShowEntries(true);
							busylineEntries.addAll(entries);
						}
					} while (users.moveToNext());
				}
				BusyLineView busyline = (BusyLineView)mView.findViewById(R.id.busyline);
				// The row count is the list size plus one; for example the own user, the header
				// and three favorites give 5, so 6 is passed.
				busyline.setData(busylineEntries, viewablesList.size() + 1, mDate);
				busyline.setFooter(true);

				int phoneType = Auth.getInstance(activity.getActivity()).getDefaultPhoneType();
				try {
					// The first successful load creates the adapter with a picture provider and
					// the click listener; later loads only swap the rows.
					if (null == mListAdapter) {
						Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));
						UserPictureProvider pictureProvider = new UserPictureProvider(activity.getActivity(), actions);
						mListAdapter = new PersonCalendarAdapter(activity.getActivity(), viewablesList, mDate, pictureProvider, phoneType);
						getListView().setAdapter(mListAdapter);
						getListView().setOnItemClickListener(new ListClickListener(mListAdapter));
					} else {
						mListAdapter.setUsers(viewablesList);
					}
					setListShown(true);
					updateStatus();
					setShowVerbose();
					setShowEarlier();
					// The current adapter is registered with PhoneCallReceiver after each
					// successful load.
					PhoneCallReceiver.setListener(mListAdapter);
				} catch (IllegalStateException e) {
					Log.e("ERR", e.getStackTrace().toString());
				}
				users.close();
			}

			// start a second run for offline entries
			if (result.offlineRequest) {
				Bundle b = new Bundle();
				b.putBoolean("Offline", false);
				// Reuses loader id 0, so restartLoader replaces the running load and this method
				// runs again with the new result.
				getLoaderManager().restartLoader(0, b, this);
			}
		} else {
			String msg;
			if (result.error == GKError.OFFLINE) {
				msg = getString(R.string.device_is_offline);
			} else {
				msg = getResources().getString(R.string.favorites_cannot_download_calendar_data);
			}
			FragmentActivity a = getActivity();
			if (a == null)
				return;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[]{msg});
			// Clearing the adapter field makes the next successful load build a new
			// PersonCalendarAdapter, because the list now holds the message adapter.
			mListAdapter = null;
			setListAdapter(adapter);

			try {
				setListShown(true);
			} catch (IllegalStateException e) {
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	@Override
	public void loadingData() {
		// nothing here
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
