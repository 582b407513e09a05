/*
 * Shows, for one day, each user's calendar entries in a list, with a busy line summarising all
 * entries at the bottom. Subclasses supply the user ids through getUids and reloadUsers, and
 * reshowUsers starts loader 0 with Offline set to true. onLoadFinished builds User rows from the
 * user database and attaches each user's sorted entries. It then fills the busy line and the
 * adapter, and restarts the loader with Offline false, so a local pass is followed by a server
 * pass. The fragment registers with its parent root fragment and its hosting activity, and
 * timeline changes or user-update callbacks call reload.
 */
package com.ralvatia.zymo.calendar;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.PersonCalendarAdapter;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.CalendarEntryLoader;
import com.ralvatia.zymo.calendar.server.EntryResult;
import com.ralvatia.zymo.calendar.server.UserUpdaterTask;
import com.ralvatia.zymo.calendar.user.UserViewFragment;
import com.ralvatia.zymo.calendar.user.UserViewFragmentHost;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.listAdapters.Viewable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List view showing user calendar entries, time line and status.
 */
public abstract class PeopleCalendarFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<EntryResult>, TimeLineView.TimelineUpdatedListener, UserViewFragment {

    /**
     * Null until the first successful load, which marks that the list still shows the placeholder.
     * reshowUsers uses it to decide whether to show the progress view, and onLoadFinished uses it
     * to choose between building a new adapter and calling setUsers.
     */
    PersonCalendarAdapter mListAdapter;
    /**
     * Root RelativeLayout from the shell layout; onCreateView places the ListFragment's own view
     * in it above the busy line.
     */
    RelativeLayout mView;
    /**
     * Found inside the shell layout; onLoadFinished fills it with the combined entries of every
     * listed user.
     */
    BusyLineView mBusyline;

    /**
     * The date of the calendar entries shown
     */
    Date mDate;

    /**
     * Parses the "date" fragment argument, which must be eight digits in year, month, day order.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // If the argument does not parse, mDate stays null and reshowUsers never starts a
            // load.
            mDate = sdf.parse(this.getArguments().getString("date"));
        } catch (ParseException e) {
            Log.e("ERR", e.getStackTrace().toString());
        }
        // Lets the fragment add menu items; the UsersUpdated callbacks invalidate the menu to
        // rebuild them.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list picks up changes made while the fragment was paused.
        reloadUsers();
    }

    /**
     * Reloads the users shown in the list.
     */
    protected abstract void reloadUsers();

    /**
     * @return List of the uids
     */
    protected abstract List<String> getUids();

    /**
     *  Registers this fragment with the parent root fragment.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment must be nested inside a PeopleCalendarRootFragment; with any other parent
        // the cast throws.
        PeopleCalendarRootFragment parent = ((PeopleCalendarRootFragment) getParentFragment());
        // No parent, something is wrong
        if (parent == null) {
            return;
        }
        parent.registerFragment(this);
    }

    public void onDetach() {
        PeopleCalendarRootFragment parent = ((PeopleCalendarRootFragment) getParentFragment());
        // No parent, something is wrong
        if (parent == null) {
            return;
        }
        // Reverses the registration done in onAttach.
        parent.deregisterFragment(this);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity hosting = getActivity();
        Fragment parent = getParentFragment();
        // No parent and no hosting activity, something is wrong
        if ((hosting == null) || (parent == null)) {
            return;
        }

        // The list now holds the placeholder adapter, so clearing the field makes the next
        // successful load build and bind a new PersonCalendarAdapter rather than update one that
        // is no longer attached.
        mListAdapter = null;
        setListAdapter(new ArrayAdapter<>(hosting, android.R.layout.simple_list_item_1, new String[] { "Loading..."} ));

        ((PeopleCalendarRootFragment) parent).addTimelineUpdatedListener(this);

        // Register for update callbacks
        UserViewFragmentHost hoster = (UserViewFragmentHost)hosting;
        // The hosting activity must implement UserViewFragmentHost; it calls back through onError
        // and dataLoaded below.
        hoster.registerEventListener(this);
    }

    /**
     * Called when creating the view.
     * Wraps the list in the appointment list shell above the busy line.
     */
    @Override
    public View onCreateView(LayoutInflater parentInflater, ViewGroup container, Bundle savedInstanceState) {
        Activity hosting = getActivity();
        if (hosting == null) { return null; }

        // Inflates with the activity's inflater instead of the one passed in.
        LayoutInflater inflater = hosting.getLayoutInflater();
        // The ListFragment's default view includes the progress container that setListShown
        // toggles, so it is kept whole and wrapped rather than replaced.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDividerHeight(0);
        
        View entryList = inflater.inflate(R.layout.favorites_appointment_list_shell, container, false);
        mView = (RelativeLayout) entryList.findViewById(R.id.topLayout);
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the list above the busy line so the two views never overlap.
        lParam.addRule(RelativeLayout.ABOVE, R.id.busyline);
        mView.addView(view, lParam);
        mBusyline = (BusyLineView) mView.findViewById(R.id.busyline);
        // The shell, not the ListFragment view, becomes the fragment's root view.
        return entryList;
    }

    /**
     * Reloads information on all users.
     */
    public void reload() {
        // Timeline and user-update callbacks can still arrive after the fragment is detached; in
        // that case nothing is reloaded.
        if (isDetached()) {
            return;
        }

        reloadUsers();
    }

    protected void reshowUsers() {
        List<String> uids = getUids();
        // A null id list means the subclass has no users to show yet, so no load starts.
        if (uids == null) {
            return;
        }

        try {
            if (mDate != null) {
                // The progress view is shown only before the first successful load; later reloads
                // leave the current rows visible while loading.
                if (mListAdapter == null) {
                    setListShown(false);
                }

                Bundle offlineBundle = new Bundle();
                offlineBundle.putBoolean("Offline", true);
                // initLoader returns the existing loader 0 when one exists, and then ignores the
                // bundle. forceLoad starts a new load in either case.
                getLoaderManager().initLoader(0, offlineBundle, this).forceLoad();
            }
        } catch (Exception e) {
            // Any failure while starting the load is logged, not rethrown.
            Log.w("Ralvatia", "Reload failed", e);
            Log.e("ERR", e.getStackTrace().toString());
        }
    }

    /**
     * Creating calendar entry loader. Sets parameters. Called internally by LoaderManager.
     * @param id
     * @param args Arguments bundle
     * @return CalendarEntryLoader for the shown users and date
     */
    public Loader<EntryResult> onCreateLoader(int id, Bundle args) {
        UserViewFragmentHost hoster = (UserViewFragmentHost) getActivity();
        if (hoster == null) {
            // Without an activity no loader is created.
            return null;
        }

        boolean offline = args.getBoolean("Offline");

        List<String> ids = getUids();
        CalendarDbAdapter calendarDb = hoster.getCalendarDbAdapter();
        Actions actions = ActionsFactory.createInstance(Auth.getInstance(hoster.getActivity()));
        // The uids and mDate are read when the loader is created. A later change to the user list
        // reaches the loader only through a restart or a forced load that reads them again.
        return new CalendarEntryLoader(hoster.getActivity(), calendarDb, actions, ids, mDate, offline);
    }

    /**
     * Setting the adapter array of users. Called internally by LoaderManager.
     * @param loader
     * @param result
     */
    public void onLoadFinished(Loader<EntryResult> loader, EntryResult result) {
        UserViewFragmentHost hoster = (UserViewFragmentHost) getActivity();
        if (hoster == null) { return; }
        // Results from an abandoned loader are dropped.
        if (loader.isAbandoned()) {
            return;
        }

        if (result.error != GKError.NONE) {

            // OFFLINE gets its own message; every other error shows the generic download failure
            // text.
            String errorMessage = result.error == GKError.OFFLINE ?
                    getString(R.string.device_is_offline) :
                    getResources().getString(R.string.favorites_cannot_download_calendar_data);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Replaces the list content with a single message row.
            setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] { errorMessage }));
            try {
                // setListShown throws IllegalStateException when the content view does not exist
                // yet; that case is logged.
                setListShown(true);
            } catch (IllegalStateException e) {
                Log.e("ERR", e.getStackTrace().toString());
            }

            // Returning here also skips the offline-to-online restart at the end, so a failed pass
            // does not start a second one.
            return;
        }

        // With null entries no rows are rebuilt, but the online restart below can still run.
        if (result.entries != null) {
            UserDbAdapter userDb = hoster.getUserDb();
            if (!userDb.isOpen()) {
                // A closed user database ends handling here, before the online restart.
                return;
            }

            // Column indexes are looked up once, before the cursor is walked.
            Cursor c = userDb.fetchUsers(getUids());

            int friendlyName = c.getColumnIndex("name");
            int businessNumber = c.getColumnIndex("office_broadworks");
            int businessNumberCucm = c.getColumnIndex("office_cucm");
            int mobileNumber = c.getColumnIndex("mobile");
            int homeNumber = c.getColumnIndex("home");
            int shortPhoneNumber = c.getColumnIndex("shortNumber");
            int lyncPhoneNumber = c.getColumnIndex("lyncNumber");
            int pagerPhoneNumber = c.getColumnIndex("pagerNumber");
            int faxPhoneNumber = c.getColumnIndex("faxNumber");
            int email = c.getColumnIndex("email");
            int uid = c.getColumnIndex("_id");
            // Stored as an integer; only 1 counts as synchronised in the check below.
            int syncronized = c.getColumnIndex("syncronized");

            List<Viewable> users = new ArrayList<>();
            List<CalendarEntry> allEntries = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    User user = new User(
                            c.getString(friendlyName),
                            c.getString(businessNumber),
                            c.getString(businessNumberCucm),
                            c.getString(mobileNumber),
                            c.getString(homeNumber),
                            c.getString(shortPhoneNumber),
                            c.getString(lyncPhoneNumber),
                            c.getString(pagerPhoneNumber),
                            c.getString(faxPhoneNumber),
                            c.getString(email),
                            c.getString(uid),
                            User.Type.Person,
                            false
                    );
                    user.setSyncronized(c.getInt(syncronized) == 1);
                    users.add(user);
                    // Users whose entries are denied are still added to the list. They get no
                    // entries and keep their default show-entries setting, and nothing of theirs
                    // reaches the busy line.
                    if (isEntriesDeniedForUser(user.getUid(), result)) {
                        continue;
                    }
                    List<CalendarEntry> entries = getEntriesForUser(user.getUid(), result);
                    // Sorted by CalendarEntry's natural order before being handed to the user and
                    // the busy line.
                    Collections.sort(entries);
                    user.setEntries(entries);
                    user.setShowEntries(true);
                    allEntries.addAll(entries);
                } while (c.moveToNext());
            }

            // Passes one more row than there are users, so three users give 4, and the footer is
            // then switched on.
            mBusyline.setData(allEntries, users.size() + 1, mDate);
            mBusyline.setFooter(true);

            Auth auth = Auth.getInstance(hoster.getActivity());
            int defaultPhoneNum = auth.getDefaultPhoneType();

            try {
                // The first success builds the adapter with a picture provider and binds both it
                // and a click listener to the list; later successes only swap in the new users.
                if (mListAdapter == null) {
                    Actions actions = ActionsFactory.createInstance(Auth.getInstance(hoster.getActivity()));
                    UserPictureProvider uP = new UserPictureProvider(hoster.getActivity(), actions);
                    mListAdapter = new PersonCalendarAdapter(hoster.getActivity(), users, mDate, uP, defaultPhoneNum);
                    getListView().setAdapter(mListAdapter);
                    ((ListView)getListView()).setOnItemClickListener(new ListClickListener(mListAdapter));
                } else {
                    mListAdapter.setUsers(users);
                }
                setListShown(true);
                // Runs after the adapter holds the new users, so the status request covers exactly
                // these rows.
                updateStatus();
                PhoneCallReceiver.setListener(mListAdapter);
            } catch (IllegalStateException e) {
                // getListView and setListShown throw when the view is gone; the cursor is still
                // closed below.
                Log.e("ERR", e.getStackTrace().toString());
            }

            c.close();
        }

        // A result from an offline pass restarts loader 0 with Offline false. restartLoader makes
        // onCreateLoader build a fresh loader against the server, and the chain stops once a
        // result arrives whose offlineRequest is false.
        if (result.offlineRequest) {
            Bundle offlineBundle = new Bundle();
            offlineBundle.putBoolean("Offline", false);
            getLoaderManager().restartLoader(0, offlineBundle, this);
        }
    }

    /**
     * Resets the loader data. Called internally by LoaderManager.
     * @param loader
     */
    public void onLoaderReset(Loader<EntryResult> loader) {}

    /**
     * Implements UpdateNotifier and UsersUpdatedCallback
     */
    private class UsersUpdated implements UserUpdaterTask.UsersUpdatedCallback, AdapterStatusProvider.UpdateNotifier {

        /**
         * Triggers refresh of all lists to capture new users. Also updates Menu Button
         */
        public void usersUpdated() {
            // Both callbacks read the fragment's activity at call time and do nothing once it is
            // gone.
            Activity hosting = getActivity();
            if (hosting == null) {
                return;
            }

            // Users may have been removed. Refresh menu to capture that change.
            ((AppCompatActivity)hosting).supportInvalidateOptionsMenu();
            // Menu is rebuilt first so it reflects removed users, then the list reloads.
            reload();
        }

        /**
         * Handles unauthorized response. Triggers logout.
         */
        @Override
        public void usersUpdatedError(GKError error) {
            // Only an authorisation failure is acted on, by logging out; other errors are ignored.
            if (error == GKError.COULD_NOT_AUTHORIZE) {
                FragmentActivity hosting = getActivity();
                if (hosting == null) {
                    return;
                }

                Navigator.loggedOut(hosting);
            }
        }

        /**
         * Refresh menu if updates are available for user(s)
         */
        @Override
        public void updateAvailable() {
            Activity hosting = getActivity();
            if (hosting == null) {
                return;
            }

            ((AppCompatActivity)hosting).supportInvalidateOptionsMenu();
        }

        /**
         * All updated should have been skipped, just reload.
         */
        @Override
        public void updateSkipped() {
            // Nothing was updated, so the current data is simply loaded again.
            reload();
        }

    }

    public UsersUpdated getGetUsersCallback() {
        // Each call makes a new callback object; every one acts on this fragment.
        return new UsersUpdated();
    }

    /**
     * Get the preferred phone of a user..
     * @return List representing preferred phone
     */
    public List<UserData<List<StatusType>>> getPhoneTypes() {
        // Builds one entry per list row whose adapter user is not null. Each entry holds Unified,
        // ContactCenter and that row's phone type, so two users give two entries of three types
        // each. mListAdapter must not be null; updateStatus checks this first.
        List<UserData<List<StatusType>>> phoneTypes = new ArrayList<>();

        for (int i = 0; i < getListView().getCount(); i++) {
            User u = mListAdapter.getUser(i);
            if (u == null) {
                continue;
            }
            List<StatusType> types = Arrays.asList(
                    StatusType.Unified,
                    StatusType.ContactCenter,
                    mListAdapter.getPhoneType(i));
            phoneTypes.add(new UserData<>(types, u.getUid()));
        }

        return phoneTypes;
    }

 /**
     * Fetches information on status (in meeting/presence/...etc) for all users shown in the list.
     * Status is shown in the Entry View.
     */
    public void updateStatus() {
        FragmentActivity hosting = getActivity();
        if (hosting == null) { return; }
        // Status is fetched only when the shown day is today and the adapter exists.
        if ((mListAdapter != null) &&
            (DateTools.trivialIsSameDay(mDate, new Date())))
        {
            // The hosting activity must be a FavoritesTabPage; its loader counter is passed to the
            // status provider.
            FavoritesTabPage tabPage = (FavoritesTabPage) hosting;
            UsersUpdated callback = getGetUsersCallback();
            List<UserData<List<StatusType>>> phoneType = getPhoneTypes();
            try {
                Actions actions = ActionsFactory.createInstance(Auth.getInstance(hosting));
                // A new AdapterStatusProvider is built for each call, with this fragment's
                // UsersUpdated callback.
                AdapterStatusProvider statusProvider = new AdapterStatusProvider(
                    mListAdapter,
                    getListView(),
                    actions,
                    tabPage.getLoaderCounter(),
                    callback,
                    hosting,
                    null);
                statusProvider.updateStatus(phoneType);
            } catch (IllegalStateException e) {
                Log.w("Ralvatia", "Trying to update status, ignoring error", e);
                Log.e("ERR", e.getStackTrace().toString());
            }
        }
    }

    /**
     * Get a list of all calendar entries for a specific user.
     * @param uid
     * @param result
     * @return List of calendar entries
     */
    public List<CalendarEntry> getEntriesForUser(String uid, EntryResult result) {
        // Walks the whole result once per call. onLoadFinished calls it once per user, so the
        // total work is users times entries.
        ArrayList<CalendarEntry> entries = new ArrayList<>();
        for (CalendarEntry entry : result.entries) {
            if (entry.getUid().equals(uid)) {
                entries.add(entry);
            }
        }

        return entries;
    }

    public boolean isEntriesDeniedForUser(String uid, EntryResult result) {
        // True when the result lists this uid among the users whose entries were denied.
        return result.userEntriesDenied.contains(uid);
    }

    protected class ListClickListener implements ListView.OnItemClickListener {
        /**
         * Holds the adapter given at construction, which is the one bound to the list at that
         * time.
         */
        PersonCalendarAdapter adapter;

        public ListClickListener(PersonCalendarAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
            // The hosting activity must implement PeopleFragmentHost.
            PeopleFragmentHost hoster = (PeopleFragmentHost)getActivity();
            if (hoster == null) {
                return;
            }

            final User user = adapter.getUser(position);
            if (user != null) {
                // Rows whose adapter user is null ignore the click.
                hoster.setUserSelected(user.getUid(), clickedView, true);
            }
        }
    }

    /**
     * Reloads all users when the time line is updated.
     */
    public void timelineUpdated() {
        // Reloads the whole list rather than only redrawing it.
        reload();
    }

    @Override
    public void onError(GKError error) {}

    @Override
    public void dataLoaded() {
    }
}
