/*
 * An abstract activity base that shows one person's details card and calendar. On a layout that
 * contains the R.id.users pane they appear beside the list; otherwise, picking a person starts
 * UserView. The selected uid comes from saved state or the launching intent, survives recreation,
 * and drives the menu state, favorite toggling and server reloads. On a large layout, selecting a
 * person clears the back stack and mExtendedUser and loads data; userDataLoaded then swaps in
 * fresh fragments and blocks loads through mAnimating for 500 ms. Entry details and absence
 * creation are pushed over the calendar pane as back-stack entries, and their host callbacks pop
 * them.
 */
package com.ralvatia.zymo.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.user.CalendarEntryFragment;
import com.ralvatia.zymo.calendar.user.CalendarEntryFragmentHost;
import com.ralvatia.zymo.calendar.user.CreateAbsenceFragment;
import com.ralvatia.zymo.calendar.user.CreateAbsenceFragmentHost;
import com.ralvatia.zymo.calendar.user.UserCalendarFragment;
import com.ralvatia.zymo.calendar.user.UserDetailsCardFragment;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.calendar.user.UserViewFragment;
import com.ralvatia.zymo.calendar.user.UserViewMaster;

import java.util.Date;

public abstract class PeopleViewMaster extends UserViewMaster implements CalendarEntryFragmentHost, PeopleFragmentHost, CreateAbsenceFragmentHost {

	/**
	 * Tags used to find the hosted fragments; addFragments adds the initial pair only when none of
	 * these four tags is present.
	 */
	private static final String FRAGMENT_USERDETAILS = "userdetails";
	private static final String FRAGMENT_ENTRYDETAILS = "entrydetails";
	private static final String FRAGMENT_CREATEABSENCE = "createabsence";
	private static final String FRAGMENT_CALENDARDETAILS = "calendardetails";
	protected Date mDate;
	private String mUid;
	/**
	 * True when the layout contains the users pane; recomputed in every onResume, and the menu and
	 * selection handling branch on it.
	 */
	boolean mIsLarge;
	/**
	 * Set while the fragment swap animates; loadAllowed reports false until WaitReload clears it.
	 */
	boolean mAnimating = false;

	/**
	 * Set by setUserSelected so that the next userDataLoaded swaps in new fragments exactly once;
	 * cleared there.
	 */
	boolean mNewUserSelected = false;

	public PeopleViewMaster(Date toView) {
		mDate = toView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the intent extra; a null saved uid leaves mUid
		// unchanged.
		if (savedInstanceState != null) {
			String uid = savedInstanceState.getString("uid");
			if (uid != null) mUid = uid;
		} else {
			Intent i = getIntent();
			mUid  = i.getStringExtra("uid");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Computed before the authorization check, so the flag is set even when the activity
		// finishes.
		mIsLarge = getSupportFragmentManager().findFragmentById(R.id.users) != null;
		if (!Auth.getInstance(this).isAuthorized()) {
			finish();
			return;
		}
		if (mIsLarge) {
			if (mUid != null) reloadShowingUserFromServer(false);
		}
	}

	@Override
	protected void reload() {
		super.reload();
		if (mIsLarge) {
			reloadShowingUserFromServer(true);
		}
	}

	protected void setUid(String uid) {
		mUid = uid;
	}

	@Override
	public String getUid() {
		return mUid;
	}

	@Override
	public Date getSelectedDate() {
		return  mDate;
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uid", mUid);
	}

	@Override
	public void setEntry(CalendarEntry e) {
	}

	@Override
	public void setSelectedDate(Date date) {
		mDate = date;
	}

	protected void addFragments() {
		FragmentManager fm = getSupportFragmentManager();
		// Skipped when restored fragments already exist, for example after recreation, so the
		// panes are not added twice.
		if (fm.findFragmentByTag(FRAGMENT_USERDETAILS) == null && fm.findFragmentByTag(FRAGMENT_ENTRYDETAILS) == null && fm.findFragmentByTag(FRAGMENT_CREATEABSENCE) == null && fm.findFragmentByTag(FRAGMENT_CALENDARDETAILS) == null) {
			FragmentTransaction ft = fm.beginTransaction();
			UserDetailsCardFragment detailsCard = new UserDetailsCardFragment();
			ft.add(R.id.detailsContainer, detailsCard, FRAGMENT_USERDETAILS);
			UserCalendarFragment calendar = new UserCalendarFragment();
			ft.add(R.id.calendarContainer, calendar);
			ft.commit();
		}
	}

	// menu item ids: 71 = create absence, 73 = toggle favorite
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (mIsLarge) {
			MenuItem createAbsence = menu.add(Menu.NONE, 71, 0, R.string.calendar_menu_create_absence);
			MenuItemCompat.setShowAsAction(createAbsence, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			MenuItem addFavorite = menu.add(Menu.NONE, 73, 0, R.string.calendar_set_as_favorite).setIcon(R.drawable.favorite_off);
			MenuItemCompat.setShowAsAction(addFavorite, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (mIsLarge) {
			boolean show = super.onPrepareOptionsMenu(menu);
			// Create absence is shown only when the loaded user allows absence and the signed-in
			// account has the absence capability; while mExtendedUser is null after a new
			// selection, it stays hidden.
			boolean canAbsence = mExtendedUser != null && mExtendedUser.isCanAbsence() && Auth.getInstance(this).can(Capability.absence);
			MenuItem createAbsence = menu.findItem(71);
			createAbsence.setVisible(canAbsence);
			if (mUid == null) return true;
			MenuItem addFavorite = menu.findItem(73);
			// The favorite item is disabled when viewing one's own uid.
			if (mUid.equals(Auth.getInstance(this).getUid())) {
				addFavorite.setEnabled(false);
			} else {
				addFavorite.setEnabled(true);
				UserDbAdapter db = getUserDb();
				// The icon and title follow the local favorites table only while the database is
				// open; otherwise they keep their previous state.
				if (db.isOpen()) {
					if (db.containsFavorite(mUid)) {
						addFavorite.setIcon(R.drawable.favorite_on).setTitle(R.string.calendar_unset_as_favorite);
					} else {
						addFavorite.setIcon(R.drawable.favorite_off).setTitle(R.string.calendar_set_as_favorite);
					}
				}
				show = true;
			}
			// Non-short-circuit OR: the menu is shown if the superclass, the favorite branch or
			// the absence permission asks for it.
			return show | canAbsence;
		} else {
			return super.onPrepareOptionsMenu(menu);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 71:
				showAbsence();
				return true;
			case 73:
				favoriteClicked();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAbsence() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(
			R.anim.slide_in_right,
			R.anim.fade_out,
			R.anim.fade_in,
			R.anim.slide_out_right
		);
		ft.replace(R.id.calendarContainer, new CreateAbsenceFragment(), FRAGMENT_CREATEABSENCE);
		// Back, cancelAbsenceClicked and absenceCreated all pop this entry to restore the
		// calendar.
		ft.addToBackStack(null);
		ft.commit();
	}

	private void favoriteClicked() {
		UserDbAdapter db = getUserDb();
		Actions actions = ActionsFactory.createInstance(Auth.getInstance(this));
		// The local table changes first and the server call follows; AddRemoveFavorite reverts the
		// local change if the server reports an error.
		if (!db.containsFavorite(mUid)) {
			db.addFavorite(mUid);
			actions.addFavorite(new AddRemoveFavorite(mUid), mUid, false);
		} else {
			db.deleteFavorite(mUid);
			actions.removeFavorite(new AddRemoveFavorite(mUid), mUid, false);
		}
		// Rebuilds the menu so the icon and title flip to match the new state.
		supportInvalidateOptionsMenu();
	};

	@Override
	public void userDataLoaded() {
		if (mIsLarge) {
			if (mNewUserSelected) {
				mNewUserSelected = false;
				// While this flag is set, loadAllowed returns false until WaitReload resets it
				// after 500 ms.
				mAnimating = true;
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(
					R.anim.slide_in_left,
					R.anim.fade_out
				);
				ft.replace(R.id.detailsContainer, new UserDetailsCardFragment(), FRAGMENT_USERDETAILS);
				ft.replace(R.id.calendarContainer, new UserCalendarFragment(), FRAGMENT_CALENDARDETAILS);
				ft.commit();
				new Thread(new WaitReload()).start();
			}
		}
	};

	@Override
	public void setUserSelected(String uid, View sharedElement, boolean dateChanged) {
		mNewUserSelected = true;
		FragmentManager manager = getSupportFragmentManager();
		// Popping with a null name and the inclusive flag removes every back-stack entry, so an
		// open entry or absence pane closes before switching person.
		manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mUid = uid;
		// Cleared so the menu hides create absence until the new person's data arrives.
		mExtendedUser = null;
		if (mIsLarge) {
			supportInvalidateOptionsMenu();
			FragmentManager fm = getSupportFragmentManager();
			Fragment userFragment = fm.findFragmentByTag(FRAGMENT_USERDETAILS);
			Fragment calFragment = fm.findFragmentByTag(FRAGMENT_CALENDARDETAILS);
			// The old fragments stop receiving events before loadUserData; userDataLoaded then
			// replaces them.
			deregisterEventListener((UserViewFragment)userFragment);
			deregisterEventListener((UserViewFragment)calFragment);
			loadUserData();
		} else {
			Intent intent = new Intent(this, UserView.class);
			intent.putExtra("uid", uid);
			intent.putExtra("shared_name", uid);
			// Only when dateChanged, and then the selected date, formatted by Conversion.
			if (dateChanged) intent.putExtra("date", Conversion.getDateFormat().format(mDate));
			startActivity(intent);
		}
	};

	@Override
	public boolean loadAllowed() {
		// Loads are refused while the person-change animation runs.
		return !mAnimating;
	};

	@Override
	public void CalendarEntryClicked(CalendarEntry entry) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(
				R.anim.slide_in_right,
				R.anim.fade_out,
				R.anim.fade_in,
				R.anim.slide_out_right
		);
		ft.replace(R.id.calendarContainer, CalendarEntryFragment.createInstance(entry.getEntryId(), mUid), FRAGMENT_ENTRYDETAILS);
		ft.addToBackStack(null);
		ft.commit();
	};

	@Override
	public void absenceDeleted() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		// Reloads right after closing the absence pane.
		reload();
	}

	@Override
	public boolean canAbsenceForward() {
		return mExtendedUser.isCanAbsenceForward();
	};

	@Override
	public void cancelAbsenceClicked() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	};

	@Override
	public void absenceCreated() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		// Waits 500 ms on a background thread, then reloads on the UI thread.
		new Thread(new Runnable() {
			public void run() {
			try {
					Thread.sleep(500);
			} catch (InterruptedException e) {
					Log.e("ERR", e.getStackTrace().toString());
			}
			runOnUiThread(new Runnable() {
					public void run() {
					reload();
				};
			});
			}
		}).start();
	};

	/**
	 * Undoes the optimistic local favorite change when the server call fails, using the uid
	 * the change was made for.
	 */
	private class AddRemoveFavorite implements Actions.AddFavoriteCallback, Actions.RemoveFavoriteCallback {

		private final String mFavoriteUid;

		AddRemoveFavorite(String uid) {
			mFavoriteUid = uid;
		}

		@Override
		public void removeFavoriteCallback(GKError success) {
			// The parameter holds an error code; anything other than GKError.NONE puts the
			// favorite back locally and shows a toast.
			if (success != GKError.NONE) {
				getUserDb().addFavorite(mFavoriteUid);
				Toast.makeText(PeopleViewMaster.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void addFavoriteCallback(GKError success) {
			// On failure the optimistic add is undone by deleting the uid locally.
			if (success != GKError.NONE) {
				getUserDb().deleteFavorite(mFavoriteUid);
				Toast.makeText(PeopleViewMaster.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Sleeps 500 ms off the UI thread, then on the UI thread clears mAnimating and reloads the
	 * shown user, passing false as onResume does.
	 */
	private class WaitReload implements Runnable {
		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e("ERR", e.getStackTrace().toString());
			}
			runOnUiThread(new Runnable() {
				public void run() {
					mAnimating = false;
					reloadShowingUserFromServer(false);
				};
			});
		}
	}
}
