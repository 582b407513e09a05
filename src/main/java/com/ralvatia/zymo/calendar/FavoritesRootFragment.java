/*
 * Keeps two display switches for the favorites calendar, whether calendar items are shown and
 * whether earlier appointments are shown, and exposes each as an options-menu item. Both are read
 * in onCreate from a private preferences file named after PeopleView's canonical class name, so
 * onCreate must run before onActivityCreated applies the earlier-appointments switch to mTimeLine.
 * A toggle flips its field, commits it to that file, redraws the menu through onPrepareOptionsMenu
 * and pushes the change to every child fragment in mFragments. A registered preference listener
 * also re-reads the calendar-items key when the same file changes.
 */
package com.ralvatia.zymo.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.user.UserViewFragmentHost;

import java.util.Date;

public class FavoritesRootFragment extends PeopleCalendarRootFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  /**
   * Mirrors the "show calendar items" preference; false when nothing is stored.
   */
  boolean mShowCalendarItems;
  /**
   * Mirrors the "show earlier appointments" preference; true when nothing is stored.
   */
  boolean mShowEarlierAppointments;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Activity activity = getActivity();
    // With no activity there is no preferences file to read, so both switches keep their Java
    // default of false.
    if (activity == null)
      return;
    // Every method in this class opens this same file by this same name, so reads, writes and the
    // listener all see one set of values.
    SharedPreferences preferences = activity.getSharedPreferences(PeopleView.class.getCanonicalName(),
            Context.MODE_PRIVATE);
    mShowCalendarItems = preferences.getBoolean("show calendar items", false);
    mShowEarlierAppointments = preferences.getBoolean("show earlier appointments", true);
    // Any later commit to this file, including the commits made by the toggles below, is reported
    // to onSharedPreferenceChanged.
    preferences.registerOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The timeline starts at the present only when earlier appointments are hidden, so a stored
    // true shows the full range.
    mTimeLine.showFromNow(!mShowEarlierAppointments);
  }
  
  /**
   * These ids link the items added in onCreateOptionsMenu to the switch in onOptionsItemSelected
   * and the findItem calls in onPrepareOptionsMenu.
   */
  private static final int SHOW_DETAILS = 101;
  private static final int SHOW_EARLIER = 102;
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, SHOW_DETAILS, Menu.NONE, R.string
            .calendar_show_details).setIcon(R.drawable.details), MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // Order Menu.NONE+1 places this item after the details item, and SHOW_AS_ACTION_NEVER keeps it
    // in the overflow menu.
    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, SHOW_EARLIER, Menu.NONE+1, R.string
        .show_earlier).setIcon(R.drawable.details), MenuItem.SHOW_AS_ACTION_NEVER);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case SHOW_EARLIER:
        toggleShowEarlierAppointments();
        return true;
      case SHOW_DETAILS:
        toggleShowFavoritesDetails();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
    
  }

  /**
   * The field is flipped before the activity check, then committed synchronously, then the menu is
   * invalidated so its icon and title follow the new value. The loop casts every key of mFragments
   * to FavoritesFragment and lets each re-read the switch through setShowVerbose.
   */
  public void toggleShowFavoritesDetails() {
    mShowCalendarItems = !mShowCalendarItems;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null)
      return;
    SharedPreferences preferences = activity.getSharedPreferences(PeopleView.class.getCanonicalName(),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("show calendar items", mShowCalendarItems);
    edit.commit();
    activity.supportInvalidateOptionsMenu();
    for (PeopleCalendarFragment fragment : mFragments.keySet()) {
      FavoritesFragment favFragment = (FavoritesFragment) fragment;
      favFragment.setShowVerbose();
    }
  }

  /**
   * Follows the same steps as the details toggle, then also moves the timeline; for example, going
   * from true to false makes showFromNow receive true.
   */
  public void toggleShowEarlierAppointments() {
    mShowEarlierAppointments = !mShowEarlierAppointments;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null)
      return;
    SharedPreferences preferences = activity.getSharedPreferences(PeopleView.class.getCanonicalName(),
        Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("show earlier appointments", mShowEarlierAppointments);
    edit.commit();
    activity.supportInvalidateOptionsMenu();
    for (PeopleCalendarFragment fragment : mFragments.keySet()) {
      FavoritesFragment favFragment = (FavoritesFragment) fragment;
      favFragment.setShowEarlier();
    }
    mTimeLine.showFromNow(!mShowEarlierAppointments);
  }

  /**
   * Each title names what the next tap will do: with calendar items on, the item shows the active
   * icon and the hide-details title; with them off, the inactive icon and the show-details title.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem setDetailsItem = menu.findItem(SHOW_DETAILS);
    if (mShowCalendarItems) {
      setDetailsItem.setIcon(R.drawable.details);
      setDetailsItem.setTitle(R.string.calendar_hide_details);
    } else {
      setDetailsItem.setIcon(R.drawable.details_inactive);
      setDetailsItem.setTitle(R.string.calendar_show_details);
    }
    setDetailsItem = menu.findItem(SHOW_EARLIER);
    if (mShowEarlierAppointments) {
      setDetailsItem.setIcon(R.drawable.details);
      setDetailsItem.setTitle(R.string.hide_earlier);
    } else {
      setDetailsItem.setIcon(R.drawable.details_inactive);
      setDetailsItem.setTitle(R.string.show_earlier);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = inflater.inflate(R.layout.people_favorites_tab, container, false);
    // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
    // called, and neither menu item appears.
    setHasOptionsMenu(true);
    return fragmentView;
  }

  @Override
  public void loadingData() {

  }

  @Override
  protected PeopleCalendarPagerAdapter getPagerAdapter() {
    // The hosting activity must implement UserViewFragmentHost; it supplies the context used to
    // get the signed-in user's uid.
    UserViewFragmentHost host  = (UserViewFragmentHost) getActivity();
    if (host == null)
      return null;
    // The adapter is built for that uid and the current date; it returns null while the fragment
    // has no activity.
    return new FavoritesPagerAdapter(getChildFragmentManager(), Auth.getInstance(host.getActivity()).getUid(), 200,
        100, new Date (), getResources());
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the calendar-items key is handled here, and children are refreshed only once a pager
    // adapter exists.
    if ("show calendar items".equals(key)) {
      mShowCalendarItems = sharedPreferences.getBoolean(key, false);
      if (mPagerAdapter != null) {
        for (PeopleCalendarFragment fragment : mFragments.keySet()) {
          FavoritesFragment favFragment = (FavoritesFragment) fragment;
          favFragment.setShowVerbose();
        }
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

}
