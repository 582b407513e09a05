/*
 * Shows one calendar entry. It first draws a cached copy from the host's calendar database, then
 * asks the server for the entry and its users, and fills up to five user rows whose live status
 * comes from a second request. The host activity must implement CalendarEntryFragmentHost. It
 * supplies the databases and a loader counter: each request adds to the counter and its callback
 * or error removes from it. Every callback looks up the host again and returns early once the
 * fragment is detached. Absence entries get a remove menu item that asks for confirmation, deletes
 * the entry on the server and offers a retry on failure.
 */
package com.ralvatia.zymo.calendar.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.PhoneType;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.phone.ContactCard;
import com.ralvatia.zymo.views.LoadingDots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CalendarEntryFragment extends Fragment implements
		Actions.GetEntryAndUsersCallback, Actions.GetUserStatusCallback {

	/**
	 * Starts as the UID argument so the owner picture can be drawn before any data exists, then is
	 * replaced by the loaded entry's uid; the owner is left out of the user rows.
	 */
	String mOwner;
	/**
	 * Uids of the entry's other users, rebuilt on every server response; the click listeners pass
	 * a copy of it with the owner appended.
	 */
	ArrayList<String> mUids;
	View mView;
	private CalendarEntry mCalendarEntry;
	/**
	 * Five fixed rows; row i is filled by the i-th non-owner user, so a row index later matches a
	 * status reply through the row's tag.
	 */
	View[] mUserViews;
	LoadingDots mLoading;
	/**
	 * Menu item id, shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	private final static int REMOVE_ENTRY = 91;

	public final static String ENTRY_ID = "ENTRY_ID";
	public final static String UID = "UID";

	public CalendarEntryFragment() {
	}

	/**
	 * Stores both ids as arguments so that onCreate can read UID and every onResume can read
	 * ENTRY_ID, even after the fragment is recreated.
	 */
	public static CalendarEntryFragment createInstance(String entryId, String uid) {
		CalendarEntryFragment ui = new CalendarEntryFragment();
		Bundle args = new Bundle();
		args.putString(CalendarEntryFragment.ENTRY_ID, entryId);
		args.putString(CalendarEntryFragment.UID, uid);
		ui.setArguments(args);
		return ui;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOwner = getArguments().getString(UID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.calendar_entry_view, container, false);

		findUserViews(mView);
		// The first row has nothing above it, so its separator line is hidden; all rows stay
		// hidden until the server response fills them.
		mUserViews[0].findViewById(R.id.sectionLine).setVisibility(View.GONE);
		hideUsers();

		mLoading = (LoadingDots)mView.findViewById(R.id.loadingDots);

		AnimatedProfilePicture view = (AnimatedProfilePicture) mView.findViewById(R.id.image);
		if(view != null)
		{
			Context context = mView.getContext();
			UserPictureProvider provider = new UserPictureProvider(context,
					ActionsFactory.createInstance(Auth.getInstance(context)));
			// The entry isn't loaded yet, so the owner picture uses the uid from the arguments.
			Bitmap bitmap = provider.getNoFetch(mOwner);
			view.setBitmap(bitmap);

			view.setOnClickListener(new ContactCard.ViewClickListener(mOwner));
		}

		return mView;
	}

	@Override
	public View getView() {
		// Returns the view kept from onCreateView, which entryLoaded and the callbacks read.
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		String entryId = getArguments().getString(ENTRY_ID);
		// Runs on every resume, so the entry and its users are reloaded each time the fragment
		// comes back.
		getEntry(entryId);
	}

	private void getEntry(String entryId) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;

		// Matched by delLoader in getEntryAndUsersCallback or getEntryAndUsersError.
		host.getLoader().getLoaderCounter().addLoader();
		CalendarDbAdapter calendarDb = host.getCalendarDbAdapter();
		Cursor cursor = calendarDb.fetchItem(entryId);
		Actions actions = ActionsFactory.createInstance(Auth.getInstance(host.getActivity()));
		if (cursor != null)
		{
			// A cached row is drawn at once and the loading dots are not started; without one, the
			// dots run until the server answers. Both paths still ask the server.
			if (cursor.moveToFirst()) {
				CalendarEntry entry = new CalendarEntry(cursor);
				entryLoaded(entry);
				cursor.close();
				actions.getEntryAndUsersAsync(this, entryId, false);
				return;
			}
			cursor.close();
		}
		actions.getEntryAndUsersAsync(this, entryId, false);
		mLoading.start();
	}

	/**
	 * Can run twice per load, once for the cached row and again for the server copy; each run
	 * rewrites every field from the entry passed in.
	 */
	void entryLoaded(CalendarEntry entry) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;

		host.setEntry(entry);

		mCalendarEntry = entry;
		View v = getView();
		TextView subject = (TextView) v.findViewById(R.id.subject);
		View categoryColor = v.findViewById(R.id.categoryColor);
		TextView categoryName = (TextView) v.findViewById(R.id.categoryName);
		View locationLabel = v.findViewById(R.id.locationLabel);
		CardView locationCard = (CardView) v.findViewById(R.id.locationCard);
		TextView locationText = (TextView) v.findViewById(R.id.locationText);

		TextView starting = (TextView) v.findViewById(R.id.starting);
		TextView ending = (TextView) v.findViewById(R.id.ending);
		TextView availability = (TextView) v.findViewById(R.id.availability);
		TextView duration = (TextView) v.findViewById(R.id.duration);
		TextView userWillBe = (TextView) v.findViewById(R.id.user_will_be);

		mOwner = mCalendarEntry.getUid();
		// Stays empty when the owner has no row in the local user database.
		String name = "";
		Cursor user_cursor = host.getUserDb().fetchUser(mOwner);
		if (user_cursor.moveToFirst())
			name = user_cursor.getString(user_cursor.getColumnIndex("name"));
		user_cursor.close();

		String location = mCalendarEntry.getLocation();
		if (location != null && location.length() > 0)
		{
			locationCard.setVisibility(View.VISIBLE);
			locationLabel.setVisibility(View.VISIBLE);
			locationText.setText(location);
			locationCard.setOnClickListener(new LocationClickListener());
		}
		else
		{
			locationCard.setVisibility(View.GONE);
			locationLabel.setVisibility(View.GONE);
		}

		userWillBe.setText(getString(R.string.calendar_entry_details_user_will_be, name));

		if (subject != null)
			subject.setText(mCalendarEntry.getSubject());

		categoryColor.setBackgroundColor(mCalendarEntry.getBackgroundColor());
		if (mCalendarEntry.getCategory() == null || mCalendarEntry.getCategory().length() == 0)
			categoryName.setText(R.string.no_category);
		else
			categoryName.setText(mCalendarEntry.getCategory());

		int iconId;
		String statusName;
		if (mCalendarEntry.isBookFreeTime()) {
			iconId = UserView.getIcon(Status.busy, StatusType.Calendar, false);
			statusName = getString(R.string.busy);
		}
		else {
			iconId = UserView.getIcon(Status.available, StatusType.Calendar, false);
			statusName = getString(R.string.available);
		}
		// The busy/available string is used as a format pattern filled with the owner's name.
		availability.setText(String.format(statusName, name));
		availability.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconId), null, null, null);

		// Duration is the gap between to and from in milliseconds, for example 10:00 to 11:30
		// gives 5,400,000. An empty formatted result is replaced by the zero-duration text shown
		// in gray.
		String durationStr = DateTools.formatDuration(
				mCalendarEntry.getTo().getTime()	- mCalendarEntry.getFrom().getTime(),
				getResources());
		if (durationStr.length() == 0)
		{
			durationStr = getString(R.string.zero_duration);
			duration.setTextColor(Color.GRAY);
		}
		duration.setText(durationStr);

		Calendar cal = Calendar.getInstance();
		cal.setTime(mCalendarEntry.getFrom());
		// The year is taken from a Calendar and placed between the formatted date and time, giving
		// date, space, year, comma and time.
		starting.setText(DateTools.formatDate(mCalendarEntry.getFrom()) + " " + cal.get(Calendar.YEAR) + ", " + DateTools.formatTime(mCalendarEntry.getFrom()));
		cal.setTime(mCalendarEntry.getTo());
		ending.setText(DateTools.formatDate(mCalendarEntry.getTo()) + " " + cal.get(Calendar.YEAR) + ", " + DateTools.formatTime(mCalendarEntry.getTo()));


		// The menu is requested only for absences; invalidating makes onPrepareOptionsMenu run
		// again with the new mCalendarEntry.
		if(mCalendarEntry.isAbsence())
			this.setHasOptionsMenu(true);

		host.getActivity().supportInvalidateOptionsMenu();

		mLoading.stop();
		// On API 16 and up the dots fade out and are hidden when the animation ends; older
		// versions hide them at once.
		if (Build.VERSION.SDK_INT >= 16)
			mLoading.animate().alpha(0).withEndAction(() -> mLoading.setVisibility(View.INVISIBLE));
		else
			mLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(Menu.NONE, REMOVE_ENTRY, 0, R.string.calendar_remove_absence).setIcon(R.drawable.clear);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item is added whenever the menu is built, so visibility is decided here from the
		// current entry.
		if(mCalendarEntry != null && mCalendarEntry.isAbsence())
			menu.findItem(REMOVE_ENTRY).setVisible(true);
		else
			menu.findItem(REMOVE_ENTRY).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case REMOVE_ENTRY:
				removeAbsenceClicked();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void findUserViews(View v) {
		// The array length of five caps how many users get a row.
		mUserViews = new View[5];
		mUserViews[0] = v.findViewById(R.id.user1);
		mUserViews[1] = v.findViewById(R.id.user2);
		mUserViews[2] = v.findViewById(R.id.user3);
		mUserViews[3] = v.findViewById(R.id.user4);
		mUserViews[4] = v.findViewById(R.id.user5);
	}

	private void hideUsers() {
		for (View view : mUserViews) {
	    	view.setVisibility(View.GONE);
	    }
	}

	/**
	 * Set only when the server lists more than five uids; opens the full list, owner included.
	 */
	private class ExpandClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
			if(host == null)
				return;

			ArrayList<String> uids = new ArrayList<String>(mUids);
			uids.add(mOwner);

			host.showUsers(mCalendarEntry.getSubject(), uids);
		}

	}

	/**
	 * Opens the full user list with this row's uid preselected.
	 */
	private class UserClickedListener implements View.OnClickListener {
		String uid;

		public UserClickedListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View arg0) {
			CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
			if(host == null)
				return;

			ArrayList<String> uids = new ArrayList<String>(mUids);
			uids.add(mOwner);
			host.selectUser(mCalendarEntry.getSubject(), uids, uid);
		}
	}

	void removeAbsenceClicked()
	{
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;

		// The id is captured before the dialog opens, so OK deletes the entry that was shown when
		// the item was clicked.
		final String entryId = mCalendarEntry.getEntryId();
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
		builder.setMessage(getString(R.string.calendar_do_you_want_to_remove_absence, mCalendarEntry.getSubject()))
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, (dialog, id1) -> {
					// The dialog can outlive the fragment's attachment, so the host is checked
					// again before the delete request is sent.
					CalendarEntryFragmentHost host1 = (CalendarEntryFragmentHost)getActivity();
					if (host1 == null)
						return;

					dialog.dismiss();
					List<String> entryIds = new ArrayList<>();
					entryIds.add(entryId);
					ActionsFactory.createInstance(Auth.getInstance(host1.getActivity())).deleteAbsence(new DeleteAbsenceCallback(entryId), entryIds, mCalendarEntry.getUid());
				})
				.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Keeps the entry id so that Retry can resend the same delete request; the retry passes this
	 * same callback, so another failure shows the dialog again.
	 */
	class DeleteAbsenceCallback implements com.ralvatia.zymo.calendar.server.Actions.DeleteAbsenceCallback {
		String id;

		public DeleteAbsenceCallback(String id) {
			super();
			this.id = id;
		}

		@Override
		public void absenceDeleted() {
			CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
			if(host == null)
				return;

			host.absenceDeleted();
		}

		@Override
		public void deleteAbsenceError(GKError error) {
			CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
			if(host == null)
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
			builder.setMessage(getString(R.string.absence_failed_removing_absence))
				.setCancelable(true)
				.setPositiveButton(R.string.retry, new RetryDeleteAbsenceOnClick())
				.setNegativeButton(android.R.string.cancel, new CancelDeleteAbsenceOnClick());

			AlertDialog alert = builder.create();
			alert.show();
		}

		class RetryDeleteAbsenceOnClick implements
				DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
				if(host == null)
					return;

				List<String> entryIds = new ArrayList<>();
				entryIds.add(id);
				ActionsFactory.createInstance(Auth.getInstance(host.getActivity())).deleteAbsence(DeleteAbsenceCallback.this, entryIds, mCalendarEntry.getUid());
			}
		}

		class CancelDeleteAbsenceOnClick implements
				DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}
	}

	@Override
	public void getEntryAndUsersCallback(List<String> uids, CalendarEntry entry) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;

		host.getLoader().getLoaderCounter().delLoader();

		// Reset first, because an earlier cached draw or a previous resume may already have filled
		// rows and uids.
		mUids = new ArrayList<String>();
		hideUsers();

		entryLoaded(entry);
		View v = getView();
		int defaultPhone = Auth.getInstance(host.getActivity()).getDefaultPhoneType();

		TextView loadingStatus = (TextView)v.findViewById(R.id.loadingStatus);
		v.findViewById(R.id.expand).setVisibility(View.GONE);

		// With no uids, only the no-users text is shown and no status request is made.
		if (uids.size() == 0)
		{
			loadingStatus.setVisibility(View.VISIBLE);
			loadingStatus.setText(R.string.no_users);
		}
		else
		{
			loadingStatus.setVisibility(View.GONE);
			List<UserData<List<StatusType>>> users = new ArrayList<>(5);

			// Example: eight uids give five rows plus a visible expand control for the remaining
			// ones.
			if (uids.size() > 5)
			{
				View expand = v.findViewById(R.id.expand);
				expand.setVisibility(View.VISIBLE);
				expand.setOnClickListener(new ExpandClickedListener());
			}

			Cursor cust_cursor = host.getUserDb().fetchUsers(uids);
			int id = cust_cursor.getColumnIndex("_id");
			if (cust_cursor.moveToFirst())
			{
				UserPictureProvider up = new UserPictureProvider(host.getActivity(), ActionsFactory.createInstance(Auth.getInstance(host.getActivity())));
				int idx = 0;
				// The first five users other than the owner get a view and a status request
				do {
					String uid = cust_cursor.getString(id);
					// In a do-while, continue jumps to the loop condition, so the owner's row is
					// skipped without using up a row index.
					if(uid.equals(mOwner))
						continue;

					if(idx < mUserViews.length)
						fillUserView(up, cust_cursor, mUserViews[idx]);
					mUids.add(uid);
					// Each shown user is asked for three status types: unified, the phone type
					// derived from the default phone setting and the cursor row, and contact
					// center.
					StatusType phoneType = PhoneType.toStatusType(defaultPhone, cust_cursor);
					users.add(new UserData<>(Arrays.asList(StatusType.Unified, phoneType, StatusType.ContactCenter), uid));

					idx++;
				} while (idx<5 && cust_cursor.moveToNext());
			}

			// Rows after the fifth shown user only add their uids for the expand list and get no
			// status. Example: owner plus seven others gives five rows, five status requests and
			// seven uids in mUids.
			while(cust_cursor.moveToNext())
				if(!cust_cursor.getString(id).equals(mOwner))
					mUids.add(cust_cursor.getString(id));
			cust_cursor.close();

			// Status is requested only when at least one non-owner user was found; the added
			// loader is removed in getUserStatusCallback or getUserStatusError.
			if(mUids.size() > 0)
			{
				host.getLoader().getLoaderCounter().addLoader();
				ActionsFactory.createInstance(Auth.getInstance(host.getActivity())).getUserStatus(users, this, false);
			}
		}

		host.getActivity().setProgressBarIndeterminateVisibility(false);
	}

	private void fillUserView(UserPictureProvider up, Cursor cursor, View userView) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if(host == null)
			return;

		userView.setVisibility(View.VISIBLE);
		int nameIdx = cursor.getColumnIndex("name");
		int idIdx = cursor.getColumnIndex("_id");
		String name = cursor.getString(nameIdx);
		String uid = cursor.getString(idIdx);
		((TextView)userView.findViewById(R.id.name)).setText(name);
		Bitmap bitmap = up.getNoFetch(uid);
		AnimatedProfilePicture view = (AnimatedProfilePicture) userView.findViewById(R.id.personIcon);
		view.setBitmap(bitmap);

		view.setOnClickListener(new ContactCard.ViewClickListener(uid));

		// The tag holds the uid so getUserStatusCallback can find this row's entry in the status
		// map.
		userView.setTag(uid);
		userView.setOnClickListener(new UserClickedListener(uid));
	}

	@Override
	public void getEntryAndUsersError(GKError error) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;

		View v = getView();
		host.getLoader().getLoaderCounter().delLoader();
		// Stops the dots, which getEntry started when there was no cached row.
		mLoading.stop();
		mLoading.setVisibility(View.INVISIBLE);

		if (error == GKError.COULD_NOT_AUTHORIZE)
		{
			// An authorization failure leaves the screen through the logged-out navigation; other
			// errors only change the status text.
			Navigator.loggedOut(host.getActivity());
		}
		else if (error == GKError.OFFLINE)
		{
			TextView loadingStatus = (TextView)v.findViewById(R.id.loadingStatus);
			loadingStatus.setText(R.string.device_is_offline);
		}
		else
		{
			TextView loadingStatus = (TextView)v.findViewById(R.id.loadingStatus);
			loadingStatus.setText(R.string.error_contacting_server);
		}
	}

	@Override
	public void getUserStatusCallback(Map<String, List<StatusBundle>> status,
			String version) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;
		host.getLoader().getLoaderCounter().delLoader();

		// Pairs row i with the map entry whose key is that row's tagged uid; rows were filled in
		// the same order as the users list sent in the request.
		for(int i=0; i < status.size(); ++i)
		{
			View userView = mUserViews[i];
			List<StatusBundle> statuses = status.get((String)userView.getTag());
			StatusBundle unified = getStatus(statuses, StatusType.Unified);
			StatusBundle cc = getStatus(statuses, StatusType.ContactCenter);

			ImageView overlay = (ImageView)userView.findViewById(R.id.specificStatus);
			TextView ccText = (TextView)userView.findViewById(R.id.statusText);

			if (unified != null) {
				ImageView statusView2 = (ImageView)userView.findViewById(R.id.status);
				// busy and do_not_disturb share the busy overlay, unknown hides the indicator, and
				// any other value leaves it as it was.
				switch (unified.getStatus()) {
				case available:
					statusView2.setImageResource(R.drawable.available_overlay);
					statusView2.setVisibility(View.VISIBLE);
					break;
				case busy:
				case do_not_disturb:
					statusView2.setImageResource(R.drawable.busy_overlay);
					statusView2.setVisibility(View.VISIBLE);
					break;
				case away:
					statusView2.setImageResource(R.drawable.away_overlay);
					statusView2.setVisibility(View.VISIBLE);
					break;
				case unknown:
					statusView2.setVisibility(View.INVISIBLE);
					break;
                default:
                    break;
				}
			}

			// Any contact-center status other than offline or unknown marks the user as a
			// logged-in agent, shown with an overlay and text in a fixed blue.
			boolean isContactCenter = (cc.getStatus() != Status.offline && cc.getStatus() != Status.unknown);

			if(isContactCenter)
			{
				overlay.setVisibility(View.VISIBLE);
				ccText.setText(R.string.logged_in_as_agent);
				ccText.setTextColor(Color.argb(255, 17, 111, 178));
			}
			else
				overlay.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the first bundle of the requested type, or StatusBundle.empty when the list has
	 * none.
	 */
	private StatusBundle getStatus(List<StatusBundle> statuses, StatusType statusType) {
		for (StatusBundle status : statuses) {
			if (status.getType() == statusType)
				return status;
		}
		return StatusBundle.empty;
	}

	@Override
	public void getUserStatusError(GKError error) {
		CalendarEntryFragmentHost host = (CalendarEntryFragmentHost)getActivity();
		if (host == null)
			return;
		host.getLoader().getLoaderCounter().delLoader();
	}

	class LocationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Builds a geo query: spaces are kept unencoded by Uri.encode and then turned into
			// plus signs, so "Main St 5" becomes "Main+St+5".
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("geo:0,0?q=" + Uri.encode(mCalendarEntry.getLocation(), " ").replace(" ", "+"))
			);
			startActivity(intent);
		}
	}
}
