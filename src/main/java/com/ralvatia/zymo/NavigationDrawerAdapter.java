/*
 * Backs the app's navigation drawer. The outer adapter fills the main list with a status spacer, a
 * divider, feature sections chosen by the user's capabilities, the colleagues entries, pinned
 * groups, and the custom and public groups read from the database. An inner adapter fills a second
 * list with settings, feedback, log and version rows. The status header above the lists shows
 * do-not-disturb, forwarding, the current activity, the contact-center agent state and up to two
 * calendar entries; update() asks the server for this state, and getOwnStateCallback paints it,
 * stores the calendar entries and rebuilds both lists through updateMenu. The position fields
 * computed in createItems and setGroupSizes are shared by getCount, getItemViewType, getItem and
 * getNavigationView, so they must be recomputed before every notifyDataSetChanged that follows a
 * change to items or groups.
 */
package com.ralvatia.zymo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.contactCenter.CallControl;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.data.LogoutSafetyReason;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.settings.Preferences;
import com.ralvatia.zymo.settings.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NavigationDrawerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Actions.GetOwnStateCallback {
	private Callback mCallback;
	private boolean mShowMenu = false;
	private Activity mActivity;
	private LayoutInflater mInflater;
	private UserDbAdapter mDb;
	private DrawerLayout mDrawer;
	private View mMyStatus, mDnd, mDivider;
	private TextView mForwarded;
	private TextView mCalendar1;
	private TextView mCalendar2;
	private TextView mZyActivity;
	private TextView mAgentStatus;
	private Cursor mCursor;
	private ImageView mExpand;
	private ListView mListView, mMenuListView;
	
	/**
	 * Identifiers of the settings menu rows, matched in MenuAdapter.onItemClick. They are not
	 * positions: buildMenu adds the rows in the order settings, feedback, send log, version.
	 */
	private static final int SETTINGS = 0, VERSION = 1, FEEDBACK = 2, SEND_LOG = 3;
	/**
	 * The status spacer at position 0 and the divider at position 1 come before every navigable
	 * row, so a top-level item at list index i sits at position i + 2.
	 */
	private static final int PREPENDED_ITEMS = 2;
	/**
	 * First list position backed by the group cursor: the first custom group if any exist,
	 * otherwise the first public group. getItem and getNavigationView subtract it to get a cursor
	 * index.
	 */
	private int mGroupsStartsAt;
	
	/**
	 * Only wires views and listeners and paints the header. The list stays empty until updateMenu
	 * builds the items, because getCount returns 0 while mPeopleItems is null.
	 */
	public NavigationDrawerAdapter(Activity activity, UserDbAdapter db, final String idToHighlight, ListView listView, ListView menuListView, DrawerLayout drawer, View header, View divider, Callback callback) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDb = db;
		mDrawer = drawer;
		mMyStatus = header.findViewById(R.id.myStatus);
		mDivider = divider;
		mListView = listView;
		mCallback = callback;
		mMenuListView = menuListView;
		mCurrentNavigationPoint = idToHighlight;
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new ScrollListener());
		mDnd = mMyStatus.findViewById(R.id.dnd);
		mZyActivity = (TextView) mMyStatus.findViewById(R.id.activity);
		mForwarded = (TextView) mMyStatus.findViewById(R.id.forward);
		mCalendar1 = (TextView) mMyStatus.findViewById(R.id.calendar_1);
		mCalendar2 = (TextView) mMyStatus.findViewById(R.id.calendar_2);
		mAgentStatus = (TextView) mMyStatus.findViewById(R.id.agentStatus);
		AnimatedProfilePicture picture = (AnimatedProfilePicture) header.findViewById(R.id.picture);
		TextView nameView = (TextView) mMyStatus.findViewById(R.id.name);
		mExpand = (ImageView) header.findViewById(R.id.expand);

		// The agent state and the locally stored calendar are painted before the uid check, so the
		// header shows something even when the rest of the setup returns early.
		updateCC();
		readCalendarFromLocal();
		
		Auth auth = Auth.getInstance(activity);
		String myName = OwnDetailsProvider.getName(activity);
		auth.getLoginUser();
		String uid = auth.getUid();
		// Without a logged-in uid, the name, the picture, the click handlers and the demo check
		// are all skipped.
		if (uid == null)
			return;
		UserPictureProvider provider = new UserPictureProvider(activity, null);
		Bitmap unscaledBitmap = provider.getNoFetch(uid);
		// The picture is scaled so that its longer side equals the drawer_picture_max dimension in
		// pixels. For example, a 200x100 bitmap with a 96 px limit gives scale 0.48 and a 96x48
		// result.
		int originalSize = Math.max(unscaledBitmap.getWidth(), unscaledBitmap.getHeight());
		final float scale = activity.getResources().getDimension(R.dimen.drawer_picture_max) / originalSize; 
		int width = (int) (unscaledBitmap.getWidth() * scale);
		int height = (int) (unscaledBitmap.getHeight() * scale);
		nameView.setText(myName);
		
		// The original bitmap is reused when it already has the target size. Otherwise it is
		// recycled right after scaling, so only scaledBitmap may be used from here on.
		Bitmap scaledBitmap = unscaledBitmap.getWidth() == width && unscaledBitmap.getHeight() == height ? unscaledBitmap : Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
		if (scaledBitmap != unscaledBitmap)
			unscaledBitmap.recycle();
		picture.setBitmap(scaledBitmap);
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is the self page, so tapping the picture while already there just
				// closes the drawer.
				if (mCurrentPosition == 0) {
					mDrawer.closeDrawers();
					return;
				}
				Navigator.navigateToActivity(mActivity, "::section::self_page");
				Log.i("Ralvatia", Thread.getAllStackTraces().toString());
			}
		});
		
		mExpand.setOnClickListener(new OnExpand());
		View logout = header.findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The server is asked about logout safety only when the user has the logoutSafety
				// capability and is signed in to the contact center. LogoutSafetyCallback then
				// decides whether to warn or log out; in every other case logout happens at once.
				if (auth.can(Capability.logoutSafety) && ContactCenter.getState(mActivity) != UserState.Offline) {
					com.ralvatia.zymo.contactCenter.Actions actions = new com.ralvatia.zymo.contactCenter.Actions(auth);
					actions.getIsLogoutSafe(new LogoutSafetyCallback(), true);
				} else {
					logout();
				}	
			}
		});
		// Demo users cannot open the settings menu; the button keeps its space in the layout but
		// cannot be seen.
		if (auth.isDemo())
			mExpand.setVisibility(View.INVISIBLE);
	}

	/**
	 * Position of the row to highlight, or -1 when the current navigation point matches no fixed
	 * or pinned row. createItems resets and recomputes it.
	 */
	private int mCurrentPosition;
	private String mCurrentNavigationPoint;
	/**
	 * mItems, mIDs and mIcons are parallel lists for the top-level sections: string resource,
	 * navigation ID and drawable share an index.
	 */
	private List<String> mIDs;
	/**
	 * Parallel lists for the two fixed people rows, all colleagues and favorites, which start at
	 * mPeopleStartsAt.
	 */
	private List<String> mPeopleIDs;
	private List<Integer> mItems;
	private List<Group> mPinnedGroups;
	private List<Integer> mPeopleItems;
	private List<Integer> mIcons;
	private List<Integer> mPeopleIcons;
	/**
	 * mPeopleStartsAt is one past the Colleagues header. The private and public start fields are
	 * one past their headers, or -1 when that section is absent, so a header sits at start - 1.
	 */
	private int mPinnedStartsAt;
	private int mPeopleStartsAt;
	private int mPrivateGroupsStartsAt;
	private int mPublicGroupsStartsAt;
	private int mPrivateGroupSize;
	/**
	 * Voicemail count from the last status update. createItems reads it to pick the phone icon
	 * with the voicemail badge.
	 */
	private int newVoicemailMessages;
	
	public int getNewVoicemailMessages()
	{
		return newVoicemailMessages;
	}

	/**
	 * Clears the login, hands navigation to the logged-out screen and replaces the default
	 * transition with a fade.
	 */
	private void logout() {
		Auth.getInstance(mActivity).logout();
		Navigator.loggedOut(mActivity);
		mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private List<SettingsItem> mMenu;
	
	/**
	 * Rebuilt on each updateMenu, so the version row reflects the current newVersion preference.
	 */
	private void buildMenu(Context context) {
		mMenu = new ArrayList<SettingsItem>(4);
		mMenu.add(new SettingsItem(SETTINGS, context.getString(R.string.settings), null, R.drawable.drawer_settings));
		mMenu.add(new SettingsItem(FEEDBACK, context.getString(R.string.feedback), null, R.drawable.drawer_feedback));
		mMenu.add(new SettingsItem(SEND_LOG, context.getString(R.string.send_log), null, R.drawable.drawer_bug));
		addVersionMenuItem();
	}
	
	private void addVersionMenuItem() {
		SharedPreferences preferences = mActivity.getSharedPreferences("com.ralvatia.zymo_preferences", 0);  
		String newVersion = preferences.getString("newVersion", null);
		String version = Tools.getVersion(mActivity, Login.class);
		Spannable subText;
		int background;
		int drawable;
		boolean enabled;
		// An absent newVersion preference means up to date: grey text, a white background and a
		// disabled row, so MenuAdapter ignores taps on it. Any stored value shows a bold green
		// notice and makes the row open the store.
		if (newVersion == null) {
			subText = new SpannableString(mActivity.getString(R.string.up_to_date));
			subText.setSpan(new ForegroundColorSpan(Color.argb(255, 102, 102, 102)), 0, subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			background = android.R.color.white;
			drawable = R.drawable.drawer_check;
			enabled = false;
		} else {
			subText = new SpannableString(mActivity.getString(R.string.update_available));
			subText.setSpan(new ForegroundColorSpan(Color.argb(255, 18, 196, 0)), 0, subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			subText.setSpan(new StyleSpan(Typeface.BOLD), 0, subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			background = R.drawable.navigation_drawer_item_background;
			drawable = R.drawable.drawer_update;
			enabled = true;
		}
		SettingsItem versionItem = new SettingsItem(VERSION, mActivity.getString(R.string.version_x, version), subText, drawable);
		versionItem.background = background;
		versionItem.enabled = enabled;
		mMenu.add(versionItem);
	}
	
	/**
	 * Paints the header calendar from the local database, for the case where no server response
	 * has arrived yet.
	 */
	private void readCalendarFromLocal() {
		String uid = Auth.getInstance(mActivity).getUid();
		if (uid == null)
			return;
		try {
			CalendarDbAdapter db = CalendarDbAdapter.getInstance(mActivity);
			Cursor cursor = db.fetchAllItems(uid);
			List<CalendarEntry> entries = new ArrayList<CalendarEntry>(cursor.getCount());
			while (cursor.moveToNext()) {
				// A row that cannot be turned into a CalendarEntry is logged and skipped, so one
				// bad row does not hide the rest.
				try {
					entries.add(new CalendarEntry(cursor));
				} catch (Exception e) {
					Log.e("Ralvatia", "Unexpected exception caught: ", e);
				}
			}
			cursor.close();
			setCalendar(entries);
		} catch (Exception e) {
			Log.w("Ralvatia", "Stray exception caught adding calendar entries to database.");
		}
	}
	
	/**
	 * Asynchronous; the result arrives in one of the two getOwnStateCallback overloads.
	 */
	public void update() {
		Actions actions = ActionsFactory.createInstance(Auth.getInstance(mActivity));
		actions.getOwnStatusAsync(this, false);
	}
	
	@Override
	public void getOwnStateCallback(boolean dnd, Forward forward, List<CalendarEntry> entries, ZyActivity zyActivity,int newMM) {
		if (dnd)
			mDnd.setVisibility(View.VISIBLE);
		else
			mDnd.setVisibility(View.GONE);
		// A forward is shown only when it is active and of type Calendar, Normal, Permanent or
		// RemoteOffice. Any other type, an inactive forward or null hides the line.
		if (forward == null || !forward.isActive())
			mForwarded.setVisibility(View.GONE);
		else if (forward.getType() == ForwardType.Calendar || forward.getType() == ForwardType.Normal || forward.getType() == ForwardType.Permanent || forward.getType() == ForwardType.RemoteOffice) {
			String text = forward.getTarget();
			String forwardString = mActivity.getString(R.string.forwarded_to, text);
			mForwarded.setText(forwardString);
			mForwarded.setVisibility(View.VISIBLE);
		} else
			mForwarded.setVisibility(View.GONE);
		if (zyActivity == null)
			mZyActivity.setVisibility(View.GONE);
		else {
			mZyActivity.setVisibility(View.VISIBLE);
			mZyActivity.setCompoundDrawablesWithIntrinsicBounds(zyActivity.getIconResource(), 0, 0, 0);
			String activityString;
			// An activity with no end shows just its name. Otherwise the end time is formatted
			// relative to now and combined with the name.
			if (zyActivity.getEnd() == null)
				activityString = zyActivity.getDisplayName();
			else
				activityString = mActivity.getString(R.string.activity_until_acrivity, DateTools.formatDate(new Date(), zyActivity.getEnd().toDate()), zyActivity.getDisplayName());
			mZyActivity.setText(activityString);
		}
		// A null list leaves the calendar lines and the stored entries untouched. An empty list is
		// still stored, which clears the two dates in saveEntries, but the lines keep their old
		// text because setCalendar does nothing for an empty list.
		if (entries != null) {
			setCalendar(entries);
			saveEntries(entries);
		}
		// Must be stored before updateMenu, because createItems reads it to pick the phone icon.
		newVoicemailMessages = newMM;
		updateMenu(mActivity);
		mCallback.StatusUpdated(dnd, forward, entries, zyActivity, newMM);
	}
	
	/**
	 * Replaces the stored entries: it first deletes those for the two dates passed, now and 24
	 * hours later, then writes the new list, so repeated updates do not pile up duplicates.
	 */
	private void saveEntries(final List<CalendarEntry> entries) {
		String uid = Auth.getInstance(mActivity).getUid();
		if (uid == null)
			return;
		CalendarDbAdapter db = CalendarDbAdapter.getInstance(mActivity);
		db.deleteEntries(uid, new Date());
		db.deleteEntries(uid, new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
		db.addItems(entries, uid);
		
	}

	private void setCalendar(List<CalendarEntry> entries) {
		if (entries.size() > 0) {
			Collections.sort(entries);
			long now = System.currentTimeMillis();
			// Both lines are hidden first, so a line stays hidden if fewer than two entries
			// qualify.
			mCalendar1.setVisibility(View.GONE);
			mCalendar2.setVisibility(View.GONE);
			int entriesAdded = 0;
			TextView current = mCalendar1;
			Calendar utcCalendar = Calendar.getInstance();
			// Despite its name, this holds the current day of year. Entries whose start falls on a
			// different day of year get the tomorrow label.
			int tomorrow = utcCalendar.get(Calendar.DAY_OF_YEAR);
			for (CalendarEntry entry : entries) {
				String time = DateTools.formatTime(entry.getFrom());
				if (entry.getFrom().getTime() >= now) {
					utcCalendar.setTime(entry.getFrom());
					if (utcCalendar.get(Calendar.DAY_OF_YEAR) != tomorrow) {
						current.setText(mActivity.getString(R.string.tomorrow) + " " + time + ", " + entry.getSubject());
						current.setVisibility(View.VISIBLE);
						return;
					}
					
					current.setText(time + ", " + entry.getSubject());
					current.setVisibility(View.VISIBLE);
					// After the first line is filled, writing moves to the second; after the
					// second, the method returns.
					if (++entriesAdded == 1)
						current = mCalendar2;
					else
						return;
				} else if (entry.getTo().getTime() > now) {
					Spannable text = new SpannableString(time + ", " + entry.getSubject());
					text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
					current.setText(text);
					current.setVisibility(View.VISIBLE);
					if (++entriesAdded == 1)
						current = mCalendar2;
					else
						return;
				}
			}
		}
	}

	/**
	 * Shows the contact-center agent state with its icon, or hides the line when the agent is
	 * offline. The Idle state is refined by the work state. A state without a case keeps the
	 * previous text but is still made visible.
	 */
	public void updateCC() {
		UserState state = ContactCenter.getState(mActivity);
		TextView agentStatus = (TextView) mMyStatus.findViewById(R.id.agentStatus);
		if (state == UserState.Offline)
			agentStatus.setVisibility(View.GONE);
		else {
			switch (state) {
			case Busy:
				agentStatus.setText(R.string.agent_busy);
				agentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_busy, 0, 0, 0);
				break;
			case Idle:
				UserWorkState workState = ContactCenter.getWorkState(mActivity);
				switch (workState) {
				case Active:
					agentStatus.setText(R.string.agent_available);
					agentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_available, 0, 0, 0);
					break;
				case Inactive:
				case InactiveQC:
					agentStatus.setText(R.string.agent_inactive);
					agentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_inactive, 0, 0, 0);
					break;
				case Standby:
					agentStatus.setText(R.string.agent_on_standby);
					agentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_standby, 0, 0, 0);
					break;
				}
				break;
			case Unavailable:
				agentStatus.setText(R.string.agent_unavailable);
				agentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_unavailable, 0, 0, 0);
				break;
			case WrapUp:
				agentStatus.setText(R.string.agent_in_wrapup);
				agentStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contact_center_wrapup, 0, 0, 0);
				break;
			default:
				break;
			}
			
			agentStatus.setVisibility(View.VISIBLE);
		}
		// The header height can change when the line appears or disappears. The status spacer row
		// takes its height from mMyStatus, so the list is refreshed to resize it.
		mMyStatus.requestLayout();
		notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the sections, the pinned and database groups and the settings menu, then installs a
	 * new MenuAdapter. It must run before the main list shows any rows.
	 */
	public void updateMenu(Activity activity) {
		createItems();
		buildMenu(activity);
		MenuAdapter menuAdapter = new MenuAdapter();
		mMenuListView.setAdapter(menuAdapter);
		mMenuListView.setOnItemClickListener(menuAdapter);
		notifyDataSetChanged();
	}
	
	/**
	 * Builds the parallel item lists in display order and computes every section start. When the
	 * current navigation point matches a row, that row's position is recorded. For a row just
	 * added at index k of mItems, the position is k + PREPENDED_ITEMS; for example, the third
	 * section sits at position 4.
	 */
	private void createItems() {
		mCurrentPosition = -1;
		Auth auth = Auth.getInstance(mActivity);
		
		mItems = new ArrayList<Integer>();
		mIDs = new ArrayList<String>();
		mIcons = new ArrayList<Integer>();
		PackageManager packageManager = mActivity.getPackageManager();
		if (mCurrentNavigationPoint == "::section::self_page") {
			mCurrentPosition = 0;
			Log.i("Ralvatia", Thread.getAllStackTraces().toString());
		}
		// The call and phone sections exist only on devices with telephony.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			// By Java precedence, this is (in a call and allowed to transfer by USSD or by call)
			// or the contact center can transfer or resume a call. The current-call row is placed
			// before Phone.
			if (PhoneCallReceiver.isInCall(mActivity) &&
					(auth.can(Capability.USSDTransfer) || auth.can(Capability.callTransfer)) ||
					ContactCenter.canTransfer(mActivity) || ContactCenter.canResume(mActivity))
			{
				mItems.add(R.string.current_call);
				mIDs.add("::section::active_call");
				mIcons.add(R.drawable.drawer_active_call);
				if (mCurrentNavigationPoint == "::section::active_call")
					mCurrentPosition = mItems.size() - 1 + PREPENDED_ITEMS;
			}
			mItems.add(R.string.phone);
			mIDs.add("::section::phone");
			mIcons.add(newVoicemailMessages > 0 ? R.drawable.drawer_phone_vm : R.drawable.drawer_phone);
			if (mCurrentNavigationPoint == "::section::phone")
				mCurrentPosition = mItems.size() - 1 + PREPENDED_ITEMS;
		}
		if (auth.can(Capability.contactCenter) || auth.can(Capability.contactCenterNumberRequired)) {
			mItems.add(R.string.contact_center);
			mIDs.add("::section::contact_center");
			mIcons.add(R.drawable.drawer_cc);
			if (mCurrentNavigationPoint == "::section::contact_center")
				mCurrentPosition = mItems.size() - 1 + PREPENDED_ITEMS;
		}
		if (auth.can(Capability.chat)) {
			mItems.add(R.string.title_activity_chat);
			mIDs.add("::section::chat");
			mIcons.add(R.drawable.drawer_chat);
			if (mCurrentNavigationPoint == "::section::chat")
				mCurrentPosition = mItems.size() - 1 + PREPENDED_ITEMS;
		}
		if (auth.can(Capability.subscription)) {
			mItems.add(R.string.subscriptions);
			mIDs.add("::section::subscriptions");
			mIcons.add(R.drawable.drawer_notifications);
			if (mCurrentNavigationPoint == "::section::subscriptions")
				mCurrentPosition = mItems.size() - 1 + PREPENDED_ITEMS;
		}		
		if (auth.can(Capability.findAvailableTime)) {
			mItems.add(R.string.find_available_time);
			mIDs.add("::section::available_time");
			mIcons.add(R.drawable.drawer_available_time);
			if (mCurrentNavigationPoint == "::section::available_time")
				mCurrentPosition = mItems.size() - 1 + PREPENDED_ITEMS;
		}
		// The +1 leaves room for the Colleagues header. For example, with two sections, the header
		// is at 4 and the people rows start at 5.
		mPeopleStartsAt = mIDs.size() + PREPENDED_ITEMS + 1;
		mPeopleItems = new ArrayList<Integer>();
		mPeopleIDs = new ArrayList<String>();
		mPeopleIcons = new ArrayList<Integer>();
		mPeopleItems.add(R.string.colleagues_all);
		mPeopleIDs.add("::section::colleagues");
		mPeopleIcons.add(R.drawable.drawer_all_colleagues);
		if (mCurrentNavigationPoint == "::section::colleagues")
			mCurrentPosition = mPeopleStartsAt + mPeopleItems.size() - 1;
		mPeopleItems.add(R.string.calendar_favorites);
		mPeopleIDs.add("::section::favorites");
		mPeopleIcons.add(R.drawable.drawer_favourites);
		if (mCurrentNavigationPoint == "::section::favorites")
			mCurrentPosition = mPeopleStartsAt + mPeopleItems.size() - 1;
		
		// Demo users get no pinned groups, and loadPinnedGroups is not called for them, so it
		// cannot set the highlight.
		if (auth.isDemo())
			mPinnedGroups = new ArrayList<Group>();
		else
			loadPinnedGroups();
		// Pinned groups follow the two people rows directly and have no header of their own.
		mPinnedStartsAt = mPeopleStartsAt + mPeopleIDs.size();
		// When the groups section is hidden, both group starts are -1, so no group header ever
		// matches a position. mGroupsStartsAt is set only so that getItem and getNavigationView
		// treat the rows up to it as pinned groups.
		if (auth.getConfig(Config.hide_groups_section) != null) {
			mPrivateGroupsStartsAt = -1;
			mPublicGroupsStartsAt = -1;
			mPrivateGroupSize = 0;
			mGroupsStartsAt = mPinnedStartsAt + mPinnedGroups.size() + 1;
		} else {
			loadGroups();
			setGroupSizes();
		}
	}

	/**
	 * Lays out the group section after the pinned rows using mPrivateGroupSize from loadGroups.
	 * For example, with pinned rows starting at 7, one pinned group and 3 custom groups, the
	 * custom header is at 8, custom groups at 9–11, the public header at 12 and public groups from
	 * 13.
	 */
	private void setGroupSizes() {
		if (mPrivateGroupSize == 0) {
			mPrivateGroupsStartsAt = -1;
			mPublicGroupsStartsAt = mPinnedStartsAt + mPinnedGroups.size() + 1;
			mGroupsStartsAt = mPublicGroupsStartsAt;
		} else {
			mPrivateGroupsStartsAt = mPinnedStartsAt + mPinnedGroups.size() + 1;
			mPublicGroupsStartsAt = mPrivateGroupsStartsAt + mPrivateGroupSize + 1;
			mGroupsStartsAt = mPrivateGroupsStartsAt;
		}
	}
	
	/**
	 * Reads the pinned groups from their own preferences file, with the group id as the key; a
	 * String value is used as the display name, and the id is used otherwise. The list is sorted
	 * so that its order is stable.
	 */
	private void loadPinnedGroups() {
		Map<String, ?> pinned = mActivity.getSharedPreferences("com.ralvatia.zymo.groups.pinned", 0).getAll();
		mPinnedGroups = new ArrayList<Group>(pinned.size());
		for (Map.Entry<String, ?> entry : pinned.entrySet()) {
			String id = entry.getKey();
			Object value = entry.getValue();
			String name = value instanceof String ? (String) value : id;
			mPinnedGroups.add(new Group(name, id, false));
		}
		Collections.sort(mPinnedGroups);
		
		// The highlight is searched here only if no fixed row matched. Both the raw navigation
		// point and its form with the ::zycg:: prefix used for custom groups are accepted. The
		// position is computed from mPeopleStartsAt because mPinnedStartsAt is assigned only after
		// this method returns.
		if (mCurrentPosition == -1) {
			String altId = "::zycg::" + mCurrentNavigationPoint;
			for (int i = 0; i < mPinnedGroups.size(); ++i) {
				String id = mPinnedGroups.get(i).getId();
				if (id.equals(mCurrentNavigationPoint) || id.equals(altId))
					mCurrentPosition = mPeopleStartsAt + mPeopleItems.size() + i;
			}
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		//status
		if (position == 0)
			return 2;
		//divider
		if (position == 1)
			return 3;
		//Colleagues, custom groups, public groups
		else if (position == mPeopleStartsAt - 1 || position == mPrivateGroupsStartsAt - 1 || position == mPublicGroupsStartsAt - 1)
			return 0;
		//normal items
		else
			return 1;
	}
	
	/**
	 * Custom groups come first in the merged cursor, followed by public groups, so cursor index i
	 * is a custom group when i < mPrivateGroupSize. The previous cursor is closed before it is
	 * replaced.
	 */
	private void loadGroups() {
		if (mCursor != null)
			mCursor.close();
		Cursor customCursor = mDb.fetchAllCustomGroups();
		Cursor publicCursor = mDb.fetchAllGroups();
		mPrivateGroupSize = customCursor.getCount();
		mCursor = new MergeCursor(new Cursor[] { customCursor, publicCursor });
	}
	
	@Override
	public int getCount() {
		if (mPeopleItems == null)
			return 0;
		else {
			int abovePublicGroups = mPrivateGroupSize == 0 ? 0 : 1;
			int pinnedHeader = mPublicGroupsStartsAt == -1 ? 0 : 1;
			int groupSize = mCursor != null ? mCursor.getCount() : 0;
			return mPeopleStartsAt + mPeopleItems.size() + mPinnedGroups.size() + groupSize + abovePublicGroups + pinnedHeader;
		}
	}

	@Override
	public String getItem(int position) {
		if (position < PREPENDED_ITEMS) {			
			return null;
		}
		else if (position < mIDs.size() + PREPENDED_ITEMS)
			return mIDs.get(position - PREPENDED_ITEMS);
		else if (position == mPeopleStartsAt - 1)
			return null;
		else if (position < mPinnedStartsAt)
			return mPeopleIDs.get(position - mPeopleStartsAt);
		else if (position < mGroupsStartsAt - 1)
			return mPinnedGroups.get(position - mPeopleStartsAt - mPeopleIDs.size()).getId();
		else if (position == mPrivateGroupsStartsAt - 1)
			return null;
		else if (position < mPrivateGroupsStartsAt + mPrivateGroupSize) {
			mCursor.moveToPosition(position - mPrivateGroupsStartsAt);
			return "::zycg::" + mCursor.getString(mCursor.getColumnIndex("_id"));
		}
		else if (position == mPublicGroupsStartsAt - 1)
			return null;
		else {
			// Skips the public header that sits between the custom and public groups. For example,
			// position 13 maps to cursor index 13 − 9 − 1 = 3, the first public row after 3 custom
			// rows.
			int offset = position >= mPublicGroupsStartsAt && mPrivateGroupSize > 0 ? -1: 0;
			mCursor.moveToPosition(position - mGroupsStartsAt + offset);
			return mCursor.getString(mCursor.getColumnIndex("_id"));
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getNavigationView(position, convertView, parent);
	}

	/**
	 * Builds or recycles the view for each row type. Header and item rows are told apart from
	 * recycled views by their class, a LinearLayout for headers and a TextView for items.
	 */
	private View getNavigationView(int position, View convertView, ViewGroup parent) {
		View view;
		int type = getItemViewType(position);
		int drawableId = 0;
		int rightDrawableId = 0;
		String text;
		if (type == 0) {
			View refresh;
			if (convertView instanceof LinearLayout) {
				view = convertView;
				refresh = view.findViewById(R.id.refresh);
			} else {
				view = mInflater.inflate(R.layout.drawer_list_header, parent, false);
				refresh = view.findViewById(R.id.refresh);
				// The refresh listener is attached only when the header is inflated; recycled
				// headers keep theirs. A tap reloads the groups from the server.
				refresh.setOnClickListener(new RefreshClickedListener());
			}
			TextView textView = (TextView) view.findViewById(R.id.title);
			// The Colleagues header has no refresh button; both group headers show one.
			if (position == mPeopleStartsAt - 1) {
				textView.setText(R.string.colleagues);
				refresh.setVisibility(View.GONE);
			} else if (position == mPrivateGroupsStartsAt - 1) {
				textView.setText(R.string.custom_groups);
				refresh.setVisibility(View.VISIBLE);
			} else if (position == mPublicGroupsStartsAt - 1) {
				textView.setText(R.string.public_groups);
				refresh.setVisibility(View.VISIBLE);
			}
		} else if (type == 1) {
			view = convertView instanceof TextView ? convertView : mInflater.inflate(R.layout.drawer_list_item, parent, false);
			if (position < mPeopleStartsAt) {
				text = mActivity.getString(mItems.get(position - PREPENDED_ITEMS).intValue());
				drawableId = mIcons.get(position - PREPENDED_ITEMS).intValue();
			} else if (position < mPinnedStartsAt) {
				text = mActivity.getString(mPeopleItems.get(position - mPeopleStartsAt).intValue());
				drawableId = mPeopleIcons.get(position - mPeopleStartsAt).intValue();
			} else if (position < mGroupsStartsAt) {
				text = mPinnedGroups.get(position - mPinnedStartsAt).getName();
				drawableId = R.drawable.group;
			} else {
				int offset = position >= mPublicGroupsStartsAt && mPrivateGroupSize > 0 ? -1: 0;
				mCursor.moveToPosition(position - mGroupsStartsAt + offset);
				text = mCursor.getString(mCursor.getColumnIndex("name"));
				String id = mCursor.getString(mCursor.getColumnIndex("_id"));
				// Rows from the group cursor are marked by a check drawable on the right when
				// their raw id equals the navigation point, rather than by the background
				// highlight.
				if (id.equals(mCurrentNavigationPoint))
					rightDrawableId = R.drawable.drawer_selected;
				drawableId = R.drawable.group;
			}
			TextView textView = ((TextView) view);
			textView.setText(text);
			textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, rightDrawableId, 0);
			// A recycled view may still carry the highlight, so every row that is not current gets
			// the normal item background back.
			if (position == mCurrentPosition)
				view.setBackgroundColor(Color.parseColor("#fff0f0f0"));
			else
				textView.setBackgroundResource(R.drawable.navigation_drawer_item_background);
		} else if (type == 2){
			view = convertView == null ? new View(mActivity) : convertView;
			if (convertView == null)
				view.setBackgroundResource(R.drawable.drawer_status_background);
			// The spacer reserves the status header's height, plus one pixel, at the top of the
			// list. It is resized on each bind, because the header height changes in updateCC.
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mMyStatus.getHeight() + 1));
		} else {
			view = convertView == null ? new View(mActivity) : convertView;
			// A black row as tall as the divider view; ScrollListener hides that view while this
			// row is on screen.
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDivider.getHeight()));
			view.setBackgroundColor(Color.argb(255, 0, 0, 0));
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Group headers are not navigable. The Colleagues header and the divider are filtered
		// further down, by view type and by a null ID.
		if (position == mPrivateGroupsStartsAt - 1 || position == mPublicGroupsStartsAt - 1)
			return;
		if (mCurrentPosition == position) {
			mDrawer.closeDrawers();
			return;
		}
		if (position == 0) {
			Navigator.navigateToActivity(mActivity, "::section::self_page");
			Log.i("Ralvatia", Thread.getAllStackTraces().toString());
			return;
		}
		int viewType = getItemViewType(position);
		if (viewType == 2 || viewType == 0)
			return;
		String navigateTo = getItem(position);
		if (navigateTo != null) 
			Navigator.navigateToActivity(mActivity, navigateTo);
	}

	private class RefreshClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NavigationDrawerAdapter.this.reloadGroups();
			
		}	
	}
	
	/**
	 * Keeps a single divider on screen: while position 0 is visible the list's own divider row
	 * serves, otherwise the separate divider view is shown. A divider set to GONE is left alone.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if (firstVisibleItem == 0) {
				if (mDivider.getVisibility() == View.VISIBLE)
					mDivider.setVisibility(View.INVISIBLE);
			}
			else if (mDivider.getVisibility() == View.INVISIBLE)
				mDivider.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Switches between the navigation list and the settings menu. On API 16 and later, the list
	 * fades over 150 ms while the menu slides up from the list's bottom to its top; collapsing
	 * slides the menu back down and hides it when the animation ends, which needs withEndAction
	 * from API 16. Older devices just swap visibility and the arrow image.
	 */
	private class OnExpand implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mShowMenu = !mShowMenu;
			if (Build.VERSION.SDK_INT >= 16){
				if (mShowMenu) {
					mListView.animate().setDuration(150L).alpha(0);
					mMenuListView.setY(mListView.getBottom());
					mMenuListView.setVisibility(View.VISIBLE);
					mMenuListView.animate().setInterpolator(new DecelerateInterpolator()).setDuration(150L).y(mListView.getTop());
					// The arrow is reset to 0 or 180 degrees and then rotated by 180, so it rests
					// at 180 while the menu is open and at 360 while it is closed.
					mExpand.setRotation(0);
				} else {
					mListView.animate().setDuration(150L).alpha(1);
					mMenuListView.animate().setDuration(150L).setInterpolator(new AccelerateInterpolator()).y(mListView.getBottom()).withEndAction(new Runnable() {
						@Override
						public void run() {
							mMenuListView.setVisibility(View.GONE);
						}
					});
					mExpand.setRotation(180);
				}
				mExpand.animate().setInterpolator(new AccelerateDecelerateInterpolator()).rotationBy(180);
			} else {
				if (mShowMenu) { 
					mExpand.setImageResource(R.drawable.drawer_collapse);
					mListView.setVisibility(View.INVISIBLE);
					mMenuListView.setVisibility(View.VISIBLE);
				} else {
					mExpand.setImageResource(R.drawable.drawer_expand);
					mListView.setVisibility(View.VISIBLE);
					mMenuListView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	private class LogoutSafetyCallback implements com.ralvatia.zymo.contactCenter.Actions.GetIsLogoutSafeCallback {
		@Override
		public void getIsLogoutSafeCallback(List<LogoutSafetyReason> reasons, boolean hasXmppAddress) {
			// In follow-me mode the user chooses in a dialog. Otherwise a warning is shown only
			// when there are reasons and an XMPP address, and confirming it logs out; in every
			// other case logout happens at once.
			if (ContactCenter.isFollowMe(mActivity))
				askLogoutHost(mActivity, reasons);
			else if (reasons.size() != 0 && hasXmppAddress) {					
				CallControl.showLogoutWarning(mActivity, reasons, false, () -> logout());
			} else
				logout();
		}
		
		private void askLogoutHost(Context context, List<LogoutSafetyReason> reasons) {
			new android.app.AlertDialog.Builder(context);
			String title = context.getString(R.string.log_out);
			Spannable message;
			if (reasons.size() == 0)
				message = new SpannableString(context.getString(R.string.contact_center_do_you_want_to_exit_host)); 
			else {
				String reason = CallControl.reasonsToString(context, reasons);
				// Drops the last character of the joined reasons before appending them.
				reason = reason.substring(0, reason.length() - 1);
				message = new SpannableString(context.getString(R.string.contact_center_do_you_want_to_exit_host) + "\n\n" + reason);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.argb(255, 229, 72, 72));
				StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
				// The span covers just the appended reasons at the end of the message, shown in
				// red italics.
				message.setSpan(foregroundColorSpan, message.length() - reason.length(), message.length(), 0);
				message.setSpan(styleSpan, message.length() - reason.length(), message.length(), 0);
			}
			// Three choices: leave the host and then log out, log out but keep the host, or cancel
			// without logging out.
			final VerticalDialog dialog = new VerticalDialog(mActivity);
			dialog.setTitle(title)
				.setMessage(message)
				.setButton1(R.string.contact_center_follow_me_logout_host, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logoutHost();
					}
				})
				.setButton2(R.string.contact_center_follow_me_logout_keep_host, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logout();
					}
				})
				.setButton3(android.R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			dialog.create().show();
		}

		private void logoutHost() {
			Auth auth = Auth.getInstance(mActivity);
			com.ralvatia.zymo.contactCenter.Actions actions = new com.ralvatia.zymo.contactCenter.Actions(auth);
			// Logout runs when the exit-host call reports back, whether or not it returned an
			// error.
			actions.invokeFollowMeExitHost(error -> logout(), true);
		}
		
		@Override
		public void getIsLogoutSafeCallback(GKError error) {
			logout();
		}
	}
	
	private class GroupsCallback implements Actions.GetAllGroupsCallback {
		@Override
		public void getAllGroupsCallback(List<Group> groups,
				List<Group> customGroups) {
			// Database writes and adapter changes are moved to the UI thread before the result is
			// used.
			mActivity.runOnUiThread(new GroupLoader(groups, customGroups));
		}
		
		private class GroupLoader implements Runnable {
			List<Group> groups;
			List<Group> customGroups;
			public GroupLoader(List<Group> groups, List<Group> customGroups) {
				this.groups = groups;
				this.customGroups = customGroups;
			}
			
			/**
			 * Stores both lists, reopens the merged cursor and recomputes the group starts before
			 * notifying. The pinned start and the other sections are kept from the last
			 * createItems.
			 */
			@Override
			public void run() {
				mDb.setGroups(groups);
				mDb.setCustomGroups(customGroups);
				loadGroups();
				setGroupSizes();
				notifyDataSetChanged();
			}
		}

		@Override
		public void getAllGroupsCallback(GKError error) {
			// An aborted request stays silent; every other error shows a short toast.
			if (error != GKError.ABORTED)
				Toast.makeText(mActivity, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for an optional description of the problem, then hands a log-collection intent with
	 * recipient, subject and filters to whatever activity handles the custom action. If no
	 * activity resolves it, Next does nothing further.
	 */
	private void sendLog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.ZymoDialogStyle);
		final EditText editText = new EditText(mActivity);
		editText.setMinLines(3);
		editText.setMaxLines(6);
		editText.setHint(R.string.send_log_reason_hint);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Horizontal padding is 1.5 times the 16dp dimension, with half of that above and below.
		// For example, with 48 px for 16dp, that gives 72 px sides and 36 px top and bottom.
		int padding = (int) (mActivity.getResources().getDimensionPixelSize(R.dimen._16dp) * 1.5);
		int topBottomPadding = padding / 2;
		editText.setPadding(padding, topBottomPadding, padding, topBottomPadding);
		editText.setLayoutParams(params);
		editText.setGravity(Gravity.TOP|Gravity.LEFT);
		InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is toggled here to show it with the dialog, and toggled again on Next.
		// Cancelling instead sets the window to keep it hidden.
		manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		builder.setView(editText);
		builder.setTitle(R.string.send_log);
		builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String description = editText.getText().toString();
				Intent emailIntent = new Intent("com.ralvatia.contrib.action.SEND_LOG");
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailIntent.putExtra("com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION", Intent.ACTION_SENDTO);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zymo device log");
				emailIntent.putExtra("com.xtralogic.logcollector.intent.extra.DATA", Uri.parse("mailto:android@mail.example"));
				emailIntent.putExtra("com.xtralogic.logcollector.intent.extra.DESCRIPTION", description);
				// Logcat filter specs keep all Ralvatia tags, AndroidRuntime errors only, and
				// silence every other tag.
				emailIntent.putExtra("com.xtralogic.logcollector.intent.extra.FILTER_SPECS", new String[] { "Ralvatia:v", "AndroidRuntime:e", "*:s"});
				InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				if (emailIntent.resolveActivity(mActivity.getPackageManager()) != null) {
					mActivity.startActivity(emailIntent);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Asynchronous; GroupsCallback stores the result and refreshes the list.
	 */
	private void reloadGroups() {
		Auth auth = Auth.getInstance(mActivity);
		Actions actions = ActionsFactory.createInstance(auth);
		actions.getAllGroupsAsync(new GroupsCallback(), true);
	}
	
	/**
	 * Lets the owner react to each status update with the same values that were painted into the
	 * header.
	 */
	public interface Callback {
		public void StatusUpdated(boolean dnd, Forward forward, List<CalendarEntry> entries, ZyActivity activity, int newMM);
	}
	
	private class SettingsItem {
		public String text;
		public int id;
		public Spannable subText;
		public int drawableResource;
		public int background;
		/**
		 * Only the version row is ever disabled. background is read only when binding the version
		 * row.
		 */
		public boolean enabled = true;
		public SettingsItem(int id, String text, Spannable subString, int drawableResource) {
			super();
			this.id = id;
			this.text = text;
			this.drawableResource = drawableResource;
			this.subText = subString;
		}
	}
	
	/**
	 * Drives the settings list. Its first two rows mirror the main list's status spacer and
	 * divider so that both lists line up under the header; menu items start at position 2.
	 */
	private class MenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return mMenu.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Row types: 1 spacer, 2 divider, 3 version row with a subtitle and icon, 0 plain
			// item.
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			switch (position) {
			case 0:
				return 1;
			case 1:
				return 2;
			default:
				return mMenu.get(position - 2).id == VERSION ? 3 : 0;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//spacer
			View view;
			switch (position) {
			case 0:
				view = convertView == null ? new View(mActivity) : convertView;
				if (convertView == null)
					view.setBackgroundResource(R.drawable.drawer_status_background);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mMyStatus.getHeight() + 1));
				return view;
			case 1:
				if (convertView != null) {
					convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDivider.getHeight()));
					return convertView;
				}
				view = new View(mActivity);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDivider.getHeight() + 1));
				view.setBackgroundColor(Color.argb(255, 0, 0, 0));
				return view;
			default:
				SettingsItem item = mMenu.get(position - 2);
				if (item.id == VERSION) {
					if (convertView instanceof TextView)
						view = convertView;
					else
						view = mInflater.inflate(R.layout.drawer_version_list_item, parent, false);
					TextView textView = (TextView) view.findViewById(R.id.version);
					TextView updateView = (TextView) view.findViewById(R.id.update);
					ImageView imageView = (ImageView) view.findViewById(R.id.icon);
					view.setBackgroundResource(item.background);
					textView.setText(item.text);
					updateView.setText(item.subText);
					imageView.setImageResource(item.drawableResource);
				} else {
					if (convertView instanceof TextView)
						view = convertView;
					else
						view = mInflater.inflate(R.layout.drawer_list_item, parent, false);
					TextView textView = (TextView) view;
					textView.setText(item.text);
					textView.setCompoundDrawablesWithIntrinsicBounds(item.drawableResource, 0, 0, 0);
				}
				return view;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The spacer sits under the header, so a tap there behaves like a tap on the profile
			// picture.
			if (position == 0) {
				if (mCurrentPosition == 0) {
					mDrawer.closeDrawers();
					return;
				}
				Navigator.navigateToActivity(mActivity, "::section::self_page");
				Log.i("Ralvatia", Thread.getAllStackTraces().toString());
				return;
			}
			// the divider row has no menu item
			if (position < PREPENDED_ITEMS)
				return;
			SettingsItem item = mMenu.get(position - 2);
			// A disabled row, here the up-to-date version row, ignores taps.
			if (!item.enabled)
				return;
			switch (item.id) {
			case VERSION:
				openPlayStore();
				break;
			case SETTINGS:
				Intent sIntent = new Intent(mActivity, Preferences.class);
		    	mActivity.startActivity(sIntent);
				break;
			case FEEDBACK:
				Intent fIntent = new Intent(mActivity, Feedback.class);
		    	mActivity.startActivity(fIntent);
				break;
			case SEND_LOG:
				sendLog();
				break;
			}
		}
		
		/**
		 * Tries the store app's market scheme first. If no activity handles it, the web store page
		 * opens instead.
		 */
		private void openPlayStore() {
			String packageName = mActivity.getPackageName();
		    try {
		        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
		                Uri.parse("market://details?id=" + packageName)));
		    } catch (ActivityNotFoundException anfe) {
		    	mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
		                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		    }
		}
	}

	@Override
	public void getOwnStateCallback(GKError error) {	
	}
}
