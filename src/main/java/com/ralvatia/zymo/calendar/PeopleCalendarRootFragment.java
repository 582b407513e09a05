/*
 * Hosts a day-by-day people calendar in a ViewPager of TOTAL_DATES pages, where page
 * START_POSITION is today; subclasses supply the layout and the pager adapter. onActivityCreated
 * chains the pager, the ViewPagerIndicator and the DayInformation strip as page-change listeners.
 * A swipe flows from pager to indicator to day info to PageChangeListener, which fades the today
 * line and reports the date to the host. Child PeopleCalendarFragments register in a weak map, and
 * reload refreshes favorites first when the account may store them, reloading the pages after the
 * favorites callback. The host activity is cast to several host interfaces and to
 * AppCompatActivity, so it must be all of them.
 */
package com.ralvatia.zymo.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ralvatia.contrib.ViewPagerIndicator;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.UserUpdaterTask;
import com.ralvatia.zymo.calendar.user.UserViewFragment;
import com.ralvatia.zymo.calendar.user.UserViewFragmentHost;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Populate the people calendar with empty tabs on either side to
 * allow scrolling.
 */
public abstract class PeopleCalendarRootFragment extends Fragment
    implements DatePickerFragment.OnDateSetListener,
        UserViewFragment,
        Actions.GetFavoritesCallback
{
    /** Menu item id for reloading the users */
    private static final int RELOAD_USERS = 30;

    /** Which day is today */
    public static final int START_POSITION = 100;
    /** Total number of day pages */
    public static final int TOTAL_DATES = START_POSITION + 100;

    public static final String SHOW_CALENDAR_ITEMS = "show calendar items";
    public static final String SHOW_EARLIER_APPOINTMENTS = "show earlier appointments";

    /**
     * Track the people calendar fragments so they can be reloaded.
     */
    WeakHashMap<PeopleCalendarFragment, Boolean> mFragments = new WeakHashMap<PeopleCalendarFragment, Boolean>();

    /**
     * Receives results from the user updater task and the adapter status notifier; each handler
     * that touches the activity checks getActivity() first, because these callbacks can arrive
     * after the fragment is detached.
     */
    private class UsersUpdated implements UserUpdaterTask.UsersUpdatedCallback,
        AdapterStatusProvider.UpdateNotifier
    {

        @Override
        public void usersUpdated() {
            // Invalidating the options menu makes onPrepareOptionsMenu run again and pick the
            // reload icon from the stored updateAvailable flag; reload then refreshes favorites
            // and the day pages.
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
            reload();
        }

        @Override
        public void usersUpdatedError(GKError error) {
            // Only an authorization failure logs the user out; any other error is ignored here.
            if (error == GKError.COULD_NOT_AUTHORIZE) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                Navigator.loggedOut(activity);
            }
        }

        @Override
        public void updateAvailable() {
            // Only the menu icon is refreshed; nothing reloads until the user picks the reload
            // action.
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
        }

        @Override
        public void updateSkipped() {
            // A skipped update still reloads, so the pages match the current user database.
            reload();
        }
    }

    TimeLineView mTimeLine;

    DayInfoProvider mDayInfoProvider;

    PeopleCalendarPagerAdapter mPagerAdapter;
    ViewPagerIndicator mIndicator;
    DayInformation mDayInfo;
    /**
     * Creation time in milliseconds, also used as the starting value of mLastDay.
     */
    long mCreated;
    long mLastDay;

    ViewPager mCalendarPager;

    UserPictureProvider mPictureProvider;

    /**
     * Subclasses must inflate a layout with the pager, indicator, dayinfo, current and timeline
     * ids, because onActivityCreated and createAdapter look all of them up.
     */
    @Override
    public abstract View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();
        // Returns early when detached, since every step below needs the activity or its view.
        if (activity == null) return;

        View view = getView();
        mCreated = System.currentTimeMillis();
        mLastDay = mCreated;

        mCalendarPager = (ViewPager)view.findViewById(R.id.pager);
        // createAdapter also assigns mIndicator, so it must run before setArrows below.
        createAdapter();

        Resources res = getResources();
        Drawable previous = res.getDrawable(R.drawable.indicator_prev_arrow);
        Drawable next = res.getDrawable(R.drawable.indicator_next_arrow);
        mIndicator.setArrows(previous, next);

        View current = view.findViewById(R.id.current);
        current.setOnClickListener(new CurrentClickListener());

        mTimeLine = (TimeLineView)view.findViewById(R.id.timeline);
        setTimeLine();

        ((UserViewFragmentHost)activity).registerEventListener(this);

        // Favorites download at start only when the account can store them; the list arrives later
        // in getFavoritesCallback.
        Auth auth = Auth.getInstance(activity);
        if (auth.can(Capability.storeFavorites)) {
            //Start downloading favorites right away.
            Actions actions = ActionsFactory.createInstance(auth);
            actions.getFavorites(this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        @SuppressWarnings("RedundantCast")
        UserViewFragmentHost host = (UserViewFragmentHost)getActivity();
        if (host == null) return;
        // Calls deleteFavorite with the logged-in user's uid on every resume, the same uid
        // getFavoritesCallback strips from downloaded lists.
        host.getUserDb().deleteFavorite(Auth.getInstance(host.getActivity()).getUid());
        //Make sure the tab is labeled correctly.
        mIndicator.invalidateText();

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item;
        // The fixed id RELOAD_USERS lets onPrepareOptionsMenu and onOptionsItemSelected find this
        // item again.
        item = menu.add(0, RELOAD_USERS, 0, R.string.reload_users)
            .setIcon(R.drawable.ic_action_download);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final Activity activity = getActivity();
        if (activity == null) return;

        MenuItem item = menu.findItem(RELOAD_USERS);
        // The updateAvailable flag in the app preferences picks the notify or the plain download
        // icon; it reads false when never written.
        SharedPreferences prefs
            = activity.getSharedPreferences("com.ralvatia.zymo_preferences",
                    Context.MODE_PRIVATE);
        boolean available = prefs.getBoolean("updateAvailable", false);
        if (available) {
            item.setIcon(R.drawable.ic_action_download_notify);
        } else {
            item.setIcon(R.drawable.ic_action_download);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == RELOAD_USERS) {
            reloadUsers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before starting a UserUpdaterTask; its results go to a new
     * UsersUpdated, which reloads the pages or logs out on an authorization error.
     */
    public void reloadUsers() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.update_users);
        builder.setMessage(R.string.update_users_message_update_available_unknown);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                @SuppressWarnings("RedundantCast")
                CalendarFragmentHost host = (CalendarFragmentHost)getActivity();
                if (host == null) return;
                Actions actions = ActionsFactory.createInstance(Auth.getInstance(host.getActivity()));
                UserUpdaterTask task = new UserUpdaterTask(actions, host.getActivity(),
                        host.getUserDb(), new UsersUpdated());
                task.execute();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Used as a set with every value true; weak keys let fragments that are gone drop out even
     * without deregisterFragment.
     */
    public void registerFragment(PeopleCalendarFragment fragment) {
        mFragments.put(fragment, true);
    }

    public void deregisterFragment(PeopleCalendarFragment fragment) {
        mFragments.remove(fragment);
    }

    /**
     * Offsets today's date by the indicator position minus START_POSITION, keeping the current
     * time of day; for example position 103 gives three days from now, and position 98 two days
     * ago.
     */
    Date getCurrentPageDate()
    {
        int page = mIndicator.getCurrentPosition();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, (page - PeopleCalendarRootFragment.START_POSITION));
        Date date = cal.getTime();
        return date;
    }

    /**
     * Callback to goto the current date.
     */
    class CurrentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            currentClicked();
        }
    }

    /**
     * Opens the date picker preset to the day now on screen, with request code 0; the chosen date
     * comes back through onDateSet.
     */
    void currentClicked() {
        Calendar cal = Calendar.getInstance();
        Date date = getCurrentPageDate();
        cal.setTime(date);
        DatePickerFragment fragment = DatePickerFragment.getInstance(this, 0,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        FragmentManager fm = getChildFragmentManager();
        fragment.show(fm, "datePicker");
    }

    /**
     * Go to the selected date.
     */
    @Override
    public void onDateSet(DatePicker view, int requestCode,
            int year, int month, int day)
    {
        // Both times keep the current time of day, because cal.set below changes only year, month
        // and day.
        Calendar cal = Calendar.getInstance();
        Date date = getCurrentPageDate();
        cal.setTime(date);
        long current = cal.getTimeInMillis();

        cal.set(year, month, day);
        long next = cal.getTimeInMillis();

        // Rounding the millisecond difference over one day absorbs 23 or 25 hour days around
        // daylight saving changes; for example shown day the 10th and picked day the 13th give 3,
        // moving page 100 to 103.
        int pages = (int)Math.round((next - current)/(1000.0*60*60*24));

        int page = mIndicator.getCurrentPosition();

        int newPage = page + pages;
        // The target page is clamped to the range 0 to TOTAL_DATES before the pager moves.
        newPage = Math.min(PeopleCalendarRootFragment.TOTAL_DATES, newPage);
        newPage = Math.max(0, newPage);

        mCalendarPager.setCurrentItem(newPage);
    }

    /**
     * Starts the pager on today's page, then sets up the indicator and the day info strip with the
     * same START_POSITION and TOTAL_DATES so all three count pages alike.
     */
    private void createAdapter() {
        mPagerAdapter = getPagerAdapter();
        mCalendarPager.setAdapter(mPagerAdapter);
        mCalendarPager.setCurrentItem(START_POSITION);


        View view = getView();
        mIndicator = (ViewPagerIndicator)view.findViewById(R.id.indicator);
        mIndicator.init(START_POSITION, TOTAL_DATES, mPagerAdapter);

        mDayInfo = (DayInformation)view.findViewById(R.id.dayinfo);
        // Built with the same start page and the current time as the pager setup.
        mDayInfoProvider = new DayInfoProvider(START_POSITION,
                System.currentTimeMillis(), getResources());
        mDayInfo.init(START_POSITION, TOTAL_DATES, mDayInfoProvider);

        // Page changes go from the pager to the indicator, from the indicator to the day info
        // strip, and from there to PageChangeListener.
        mCalendarPager.setOnPageChangeListener(mIndicator);
        mIndicator.setOnPageChangeListener(mDayInfo);
        mDayInfo.setOnPageChangeListener(new PageChangeListener());

        // One listener serves both the indicator and the day info strip.
        IndicatorClickListener clickListener = new IndicatorClickListener();
        mIndicator.setOnClickListener(clickListener);
        mDayInfo.setOnClickListener(clickListener);
    }

    /**
     * Update the today line and the selected date when the page changes.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * While scrolling away from today's page the today line fades with the offset; for example
         * an offset of 0.25 gives (1 - 0.25) * 255 = 191. Scrolling from any other page hides it.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            if (arg0 == START_POSITION) {
                int alpha = (int)((1.0f - Math.abs(arg1))*255);
                mTimeLine.setTodayLineAlpha(alpha);
            } else {
                mTimeLine.setTodayLineAlpha(0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Nothing to do here
        }

        @Override
        public void onPageSelected(int arg0) {
            @SuppressWarnings("RedundantCast")
            PeopleFragmentHost host = (PeopleFragmentHost)getActivity();
            if (host == null) return;
            // Once a page settles the line is fully shown on today's page and hidden elsewhere,
            // and the page's date is passed to the host.
            mTimeLine.setTodayLineAlpha(arg0==START_POSITION ? 255 : 0);
            host.setSelectedDate(getCurrentPageDate());
        }

    }

    protected void pageChanged(Date date) {
    }

    class IndicatorClickListener implements ViewPagerIndicator.OnClickListener {

        @Override
        public void onCurrentClicked(View v) {
            currentClicked();
        }

        @Override
        public void onNextClicked(View v) {
            // Next and previous move one page, clamped to the last index TOTAL_DATES-1 and to 0.
            mCalendarPager.setCurrentItem(Math.min(PeopleCalendarRootFragment.TOTAL_DATES-1,
                        mIndicator.getCurrentPosition()+1));
        }

        @Override
        public void onPreviousClicked(View v) {
            mCalendarPager.setCurrentItem(Math.max(0, mIndicator.getCurrentPosition()-1));
        }
    }

    /**
     * Only today's page is refreshed, and only when getItemIfCreated returns a fragment for it.
     */
    public void updateStatus() {
        if (mIndicator.getCurrentPosition()==START_POSITION) {
            @SuppressWarnings("UnnecessaryLocalVariable")
            PeopleCalendarFragment fragment
                = (PeopleCalendarFragment)mPagerAdapter.getItemIfCreated(START_POSITION);
            if (fragment != null) {
                fragment.updateStatus();
            }
        }
    }




    /**
     * Determine what paddings are needed for the timeline.
     */
    void setTimeLine() {
        // Dimensions are rounded to whole pixels by adding .5 before truncation; the left side
        // also gets the small profile image width, so it is wider than the right.
        int rightPadding = (int)(getResources().getDimension(R.dimen.busyLineMargin)+.5f);
        int leftPadding = rightPadding;
        leftPadding += (int)(getResources().getDimension(R.dimen.smallProfileImageWidth)+.5f);

        mTimeLine.setPaddingLeft(leftPadding);
        mTimeLine.setPaddingRight(rightPadding);
    }

    public void addTimelineUpdatedListener(TimeLineView.TimelineUpdatedListener listener) {
        mTimeLine.addListener(listener);
    }

    protected abstract PeopleCalendarPagerAdapter getPagerAdapter();

    public boolean getShowItems() {
        return true;
    }

    public UserPictureProvider getPictureProvider() {
        return mPictureProvider;
    }

    @Override
    public void onError(GKError error) {
    }

    @Override
    public void dataLoaded() {
    }

    /**
     * When the favorites download starts, the pages reload later from getFavoritesCallback;
     * otherwise they reload at once.
     */
    @Override
    public void reload() {
        boolean updated = updateFavorites();
        if (updated) return;
        reloadFragments();
    }

    /**
     * Begin downloading the new favorites list.
     * @return True if the download began, false if the activity is gone or
     * favorites can't be stored.
     */
    private boolean updateFavorites() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return false;
        Auth auth = Auth.getInstance(activity);
        if (auth.can(Capability.storeFavorites)) {
            //Start downloading favorites right away.
            Actions actions = ActionsFactory.createInstance(auth);
            actions.getFavorites(this, false);
            return true;
        }
        return false;
    }

    @Override
    public void getFavoritesCallback(List<String> users) {
        @SuppressWarnings("RedundantCast")
        UserViewFragmentHost host = (UserViewFragmentHost)getActivity();
        if (host == null) return;
        // The logged-in user's uid is removed from the list in place before it is stored as the
        // favorites.
        users.remove(Auth.getInstance(host.getActivity()).getUid());
        host.getUserDb().setFavorites(users);
        reloadFragments();
    }

    @Override
    public void getFavoritesCallback(GKError error) {
        // On error the pages still reload with the favorites already stored.
        reloadFragments();
    }

    /**
     * Iterates the weak map's current keys, so fragments already collected are not reloaded.
     */
    private void reloadFragments() {
        for (PeopleCalendarFragment fragment : mFragments.keySet()) {
            fragment.reload();
        }
    }
}
