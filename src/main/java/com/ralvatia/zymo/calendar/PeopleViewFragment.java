/*
 * Shows the signed-in user's colleagues from the local user database in a list, with the user's
 * own record first, plus a search filter, a calendar timeline that can be toggled and a menu
 * action to download users again. onActivityCreated must run first: it finds mAllList and the
 * timeline and puts up a placeholder list. onResume then checks authorization and calls getUsers.
 * getUsers either shows the database rows at once or starts a UserUpdaterTask, whose UsersUpdated
 * callback calls getUsers again. showAllUsersFromDb builds the AllAdapter, the click, filter and
 * scroll listeners and the status provider. mUserAdapter, mAllStatusProvider and mAllList are
 * shared by the menu handlers, the search listener and the lifecycle methods, and each of them
 * checks that the adapter exists before touching it.
 */
package com.ralvatia.zymo.calendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.FragmentHost;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.PhoneType;
import com.ralvatia.zymo.calendar.listAdapters.AdapterStatusProvider;
import com.ralvatia.zymo.calendar.listAdapters.AllAdapter;
import com.ralvatia.zymo.calendar.listAdapters.CursorUserAdapterScrollListener;
import com.ralvatia.zymo.calendar.listAdapters.UserAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.UserUpdaterTask;
import com.ralvatia.zymo.calendar.user.UserViewFragment;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;

/**
 * The hosting activity must be a PeopleViewMaster, and this fragment registers with it as a
 * listener. The onError, loadingData and dataLoaded callbacks are empty here.
 */
public class PeopleViewFragment extends Fragment implements UserViewFragment {

    /**
     * Read from the "selected" key of the saved state and applied when the adapter is built. It
     * defaults to 0, which is the user's own row whenever the own id is known.
     */
    int mRestoredPosition = 0;
    /**
     * Stays null until showAllUsersFromDb runs, so reload() and the StatusLoader runnable only
     * work after the list has been loaded.
     */
    CursorUserAdapterScrollListener mAllStatusProvider;
    ListView mAllList;
    AllAdapter mUserAdapter;
    /**
     * Both indices are read from the merged cursor; getColumnIndex returns -1 if the column is
     * absent.
     */
    int mNamePos;
    int mUidPos;
    /**
     * Kept so the previous merged cursor can be closed once a new adapter replaces it.
     */
    private Cursor mAllUsersCursor;
    /**
     * Flips on each jiggle call so the list width goes back and forth by one pixel instead of
     * drifting.
     */
    private boolean FLAG_THUMB_PLUS = false;
    TimeLineView mTimeLine;
    /**
     * Both are filled in onPause; -1 means no pause has happened yet, so onResume skips the status
     * refresh.
     */
    int allListFirstItem = -1;
    int allListVisibleCount = -1;
    /**
     * These menu item ids are shared by onCreateOptionsMenu, onPrepareOptionsMenu and
     * onOptionsItemSelected.
     */
    private static final int TOGGLE_CALENDAR = 32;
    private static final int SEARCH = 31;
    private static final int RELOAD_USERS = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would never call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.people, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host that is not a PeopleViewMaster throws ClassCastException here; a null host means
        // the fragment is already detached.
        PeopleViewMaster activity = (PeopleViewMaster) getActivity();
        if(activity == null) return;

        mAllList = (ListView) getView().findViewById(R.id.allList);
        // Placeholder adapter that stays until getUsers installs the real one.
        mAllList.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new String[] { "No colleagues..."}));

        mTimeLine = (TimeLineView) getView().findViewById(R.id.timeline);
        setTimeLine();

        activity.registerEventListener(this);
        // Only the position is restored here; the list itself is rebuilt later through onResume
        // and getUsers.
        if(savedInstanceState != null) {
            mRestoredPosition = savedInstanceState.getInt("selected", 0);
        }
    }

    void setTimeLine() {
        // The left padding is twice the first dimension plus the second. For example, 8 and 40
        // pixels give a left padding of 56 and a right padding of 8.
        int userListTextSize = (int)getResources().getDimension(R.dimen.timelineMarginRundown);
        int dateTextSize = (int)getResources().getDimension(R.dimen.userListTextLeft);
        int paddingLeft = 2 * userListTextSize + dateTextSize;
        mTimeLine.setPaddingLeft(paddingLeft);
        mTimeLine.setPaddingRight(userListTextSize);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no row is checked, this stores ListView.INVALID_POSITION (-1), and that value is
        // restored unchanged.
        outState.putInt("selected", mAllList.getCheckedItemPosition());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        // Built from the action bar's themed context so the search field matches the toolbar
        // styling.
        SearchView searchView = new SearchView(activity.getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search));

        MenuItem searchItem = menu.add(0, SEARCH, 0, R.string.search);
        searchItem.setIcon(R.drawable.ic_search);

        MenuItemCompat.setActionView(searchItem, searchView);
        // COLLAPSE_ACTION_VIEW keeps the search field hidden until the item is expanded. Expanding
        // sets SearchChangedListener.active, so typing filters only while the field is open.
        MenuItemCompat.setShowAsAction(searchItem,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // One instance handles both text and expand events, so they share the active and oldText
        // state.
        SearchChangedListener searchChangedListener = new SearchChangedListener();
        searchView.setOnQueryTextListener(searchChangedListener);

        MenuItemCompat.setOnActionExpandListener(searchItem, searchChangedListener);
        MenuItem calendarItem = menu.add(0, TOGGLE_CALENDAR, 0, R.string.toggle_calendar)
                .setIcon(R.drawable.toolbar_calendar);
        MenuItemCompat.setShowAsAction(calendarItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem syncItem = menu.add(0, RELOAD_USERS, 0, R.string.reload_users)
                .setIcon(R.drawable.ic_action_download);
        MenuItemCompat.setShowAsAction(syncItem,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        FragmentActivity activity = getActivity();
        if(activity == null) return;

        MenuItem reloadItem = menu.findItem(RELOAD_USERS);
        // Read every time the menu is prepared. UsersUpdated.updateAvailable invalidates the menu,
        // which is how the notify icon appears.
        SharedPreferences prefs = activity.getSharedPreferences("com.ralvatia.zymo_preferences", 0);
        boolean updateAvailable = prefs.getBoolean("updateAvailable", false);
        if(updateAvailable) {
            reloadItem.setIcon(R.drawable.ic_action_download_notify);
        } else {
            reloadItem.setIcon(R.drawable.ic_action_download);
        }

        MenuItem calendarItem = menu.findItem(TOGGLE_CALENDAR);
        // Before any adapter exists, the calendar is shown as off.
        if(mUserAdapter == null || (!mUserAdapter.isShowingCalendar())) {
            calendarItem.setIcon(R.drawable.toolbar_calendar);
        } else {
            calendarItem.setIcon(R.drawable.toolbar_calendar_active);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case RELOAD_USERS:
            reloadUsers();
            return true;
        case TOGGLE_CALENDAR:
            toggleCalendar();
            return true;
        default:
            // Ids not handled here go to the superclass.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Flips the adapter's calendar mode and slides the timeline at the bottom out or in, then
     * refreshes the menu icon.
     */
    private void toggleCalendar() {
        if (mUserAdapter == null) return;
        // Hiding path: the bottom padding is cleared first, the timeline slides down by its own
        // height over 250 ms and becomes invisible when the animation ends.
        if (mUserAdapter.isShowingCalendar()) {
            mUserAdapter.setShowCalendar(!mUserAdapter.isShowingCalendar());
            final View timeLine = getView().findViewById(R.id.timeline);
            // on API 16 or higher use animator
            if(Build.VERSION.SDK_INT >= 16) {
                        mAllList.setPadding(0, 0, 0, 0);
                timeLine.animate().yBy(timeLine.getHeight())
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            timeLine.setVisibility(View.INVISIBLE);
                        }
                    });;
            }
            else {
                mAllList.setPadding(0, 0, 0, 0);
                timeLine.setVisibility(View.INVISIBLE);
            }
        } else {
            // Showing path: the adapter switches mode before the timeline is laid out.
            mUserAdapter.setShowCalendar(!mUserAdapter.isShowingCalendar());
            final View timeLine = getView().findViewById(R.id.timeline);
            // on API 16 or higher use animator
            if(Build.VERSION.SDK_INT >= 16) {
                // With no rows in the adapter's list, the timeline stays hidden and only the list
                // is made visible, although the adapter has already switched mode.
                if (mUserAdapter.mList.getCount() == 0) {
                    Toast.makeText(getContext(), "mlist is -1", Toast.LENGTH_LONG);
                    getView().findViewById(R.id.allList).setVisibility(View.VISIBLE);
                }
                else{
                    timeLine.setVisibility(View.VISIBLE);
                    // The timeline starts one height below its place and moves up by that height.
                    // The bottom padding equal to the timeline height is added only after the
                    // slide, so the last rows are not left under it.
                    timeLine.setTranslationY(timeLine.getHeight());
                    timeLine.animate().yBy(-1 * timeLine.getHeight())
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mAllList.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.timelineHeight));
                        }
                    });
                }
            }
            else {
                timeLine.setVisibility(View.VISIBLE);
                mAllList.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.timelineHeight));
            }
        }
        // Invalidating the menu runs onPrepareOptionsMenu again, which swaps the calendar icon to
        // match the new mode.
        FragmentHost activity = (FragmentHost) getActivity();
        if(activity == null) return;
        activity.getActivity().supportInvalidateOptionsMenu();
    }


    /**
     * If the database already holds users they are shown at once. Otherwise a download starts, and
     * its usersUpdated callback calls this method again, which then finds the stored users.
     */
    void getUsers() {
        CalendarFragmentHost activity = (CalendarFragmentHost) getActivity();
        if(activity == null) return;
        UserDbAdapter userDb = activity.getUserDb();

        if(userDb.getUserCount() > 0) {
            showUsersFromDb();
        } else {
            Auth auth = Auth.getInstance(activity.getActivity());
            Actions actions = ActionsFactory.createInstance(auth);
            new UserUpdaterTask(actions, activity.getActivity(), userDb, new UsersUpdated()).execute();
        }
    }

    void showUsersFromDb() {
        showAllUsersFromDb();
    }

    /**
     * Builds the whole list: a merged cursor of own record plus all users, the adapter, the
     * listeners and the status provider. It then restores the selection and requests statuses for
     * the visible rows.
     */
    public void showAllUsersFromDb() {
        CalendarFragmentHost activity = (CalendarFragmentHost) getActivity();
        if(activity == null) return;

        Auth auth = Auth.getInstance(getActivity());
        UserDbAdapter db = activity.getUserDb();
        int phoneType = auth.getDefaultPhoneType();

        // The columns fetched depend on the user's default phone type.
        Cursor users = db.fetchAllUsers(PhoneType.getDatabaseColumns(phoneType));

        String myUID = Auth.getInstance(activity.getActivity()).getUid();
        Cursor[] allCursors;

        // Without an own id only the full user list is used; otherwise the own record is placed
        // first so row 0 is the user, which firstIsMe relies on.
        if(myUID == null) {
            Log.e("Ralvatia", "Own ID is null!");
            allCursors = new Cursor[] {users};
        } else {
            Cursor me = db.fetchUser(myUID);
            allCursors = new Cursor[] {me, users};
        }

        Cursor allUsers = new MergeCursor(allCursors);
        mUidPos = allUsers.getColumnIndex("_id");
        mNamePos = allUsers.getColumnIndex("name");

        Actions actions = ActionsFactory.createInstance(auth);
        UserPictureProvider pictureProvider = new UserPictureProvider(activity.getActivity(), actions);

        mUserAdapter = new AllAdapter(activity.getActivity(),
                allUsers,
                activity.getUserDb(),
                pictureProvider,
                new FilterProvider(),
                phoneType,
                mAllList);
        mAllList.setContentDescription("Colleagues");
        mAllList.setAdapter(mUserAdapter);
        // The old cursor is closed only after the new adapter is set, so the list never reads from
        // a closed cursor.
        if (mAllUsersCursor != null) mAllUsersCursor.close();
        mAllUsersCursor = allUsers;
        mAllList.setSmoothScrollbarEnabled(true);
        mAllList.setTextFilterEnabled(true);
        mAllList.setFastScrollEnabled(true);
        // The click listener is bound to this adapter instance and is replaced whenever the list
        // is rebuilt.
        mAllList.setOnItemClickListener(new ListClickListener(mUserAdapter));
        mAllList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mUserAdapter.firstIsMe(true, auth.getUid());

        mAllStatusProvider = new CursorUserAdapterScrollListener(mUserAdapter,
                new AdapterStatusProvider(mUserAdapter, mAllList, actions,
                        activity.getLoader().getLoaderCounter(),
                        new UsersUpdated(), activity.getActivity(), activity.getUserDb()),
                activity.getActivity());
        mAllList.setOnScrollListener(mAllStatusProvider);

        // Checking and selecting the restored row keeps the same user highlighted after a
        // configuration change.
        mAllList.setItemChecked(mRestoredPosition, true);
        mAllList.setSelection(mRestoredPosition);

        PhoneCallReceiver.setListener(mUserAdapter);

        // Statuses are requested from the restored position onward for a fixed count of 12 rows
        // rather than the list's child count.
        jiggle();
        mAllStatusProvider.update(mRestoredPosition, 12);

    }

    @Override
    public void onError(GKError error) {
    }

    @Override
    public void loadingData() {
    }

    @Override
    public void dataLoaded() {
    }

    @Override
    public void onStart() {
        // A view that comes back into view has its adapter status reset before being shown again.
        super.onStart();
        if(mUserAdapter != null) {
            mUserAdapter.resetStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CalendarFragmentHost activity = (CalendarFragmentHost) getActivity();
        if(activity == null) return;
        Auth auth = Auth.getInstance(activity.getActivity());
        // An unauthorized user finishes the host activity. An authorized one loads users only the
        // first time, when no adapter exists yet.
        if(auth.isAuthorized()) {
            setHasOptionsMenu(true);
            if(mUserAdapter == null) getUsers();
        }
        else {
            activity.getActivity().finish();
            return;
        }

            // Refreshes statuses for the rows that were visible when the fragment was paused.
            if(allListFirstItem != -1 && mAllStatusProvider != null)
                mAllStatusProvider.update(allListFirstItem,
                        allListVisibleCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible range so onResume can refresh statuses for the same rows.
        allListFirstItem = mAllList.getFirstVisiblePosition();
        allListVisibleCount = mAllList.getChildCount();
    }

    public void reload() {
        // Requires that showAllUsersFromDb has run, since mAllStatusProvider is null before that.
        mAllStatusProvider.update(mAllList.getFirstVisiblePosition(),
                mAllList.getChildCount());
    }

    /**
     * If the list had a width of 0 the scrollbars can disappear and not
     * return. Changing the width of the list by 1 pixel makes Android see
     * that things have changed, so the scrollbars (and the thumb) are drawn
     * again. This is harmless even if the scrollbars are there.
     */
    void jiggle() {
        // Example: a width of 480 becomes 481 on the first call and 480 on the next. The layout
        // width stays a fixed pixel value after the first call.
        if(mAllList.getWidth() <= 0) return;
        int width = FLAG_THUMB_PLUS ? mAllList.getWidth() - 1 : mAllList.getWidth() + 1;

        ViewGroup.LayoutParams params = mAllList.getLayoutParams();
        params.width = width;
        mAllList.setLayoutParams(params);
        FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Receives both the UserUpdaterTask results and the AdapterStatusProvider notifications; each
     * method returns early if the fragment is detached.
     */
    private class UsersUpdated implements UserUpdaterTask.UsersUpdatedCallback, AdapterStatusProvider.UpdateNotifier {

        @Override
        public void usersUpdated() {
            FragmentHost activity = (FragmentHost) getActivity();
            if(activity == null) return;
            activity.getActivity().supportInvalidateOptionsMenu();
            // After a successful download the menu is refreshed and the list is rebuilt from the
            // database.
            getUsers();
        }

        @Override
        public void usersUpdatedError(GKError error) {
            FragmentHost activity = (FragmentHost) getActivity();
            if(activity == null) return;

            // An authorization failure shows its message and sends the user to the logged-out
            // screen; any other error only replaces the list with an error line.
            if(error == GKError.COULD_NOT_AUTHORIZE) {
                mAllList.setAdapter(new ArrayAdapter<String>(activity.getActivity(),
                        android.R.layout.simple_list_item_1,
                        new String[] { getString(R.string.auth_cannot_authorize)}));

                Navigator.loggedOut(activity.getActivity());
            } else {
                mAllList.setAdapter(new ArrayAdapter<String>(activity.getActivity(),
                        android.R.layout.simple_list_item_1, new String[] { "Error retrieving colleagues!"}));

            }
        }

        @Override
        public void updateAvailable() {
            FragmentHost activity = (FragmentHost) getActivity();
            if(activity == null) return;
            activity.getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void updateSkipped() {
            // A skipped update still shows whatever the database already holds.
            getUsers();
        }
    }

    /**
     * When the insert task finishes, the list is rebuilt from the database.
     */
    class UsersInserted implements DeleteAndInsertUsersTask.Callback {
        @Override
        public void done() {
            showUsersFromDb();
        }
    }

    /**
     * Asks for confirmation before downloading users again. The host is fetched again inside the
     * click handler because the fragment may have been detached while the dialog was open.
     */
    public void reloadUsers() {
        CalendarFragmentHost activity = (CalendarFragmentHost) getActivity();
        if(activity == null) return;


        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());

        String updateTexts;
            updateTexts = getString(R.string.update_users_message_update_available_unknown);

        builder.setTitle(R.string.update_users)
            .setMessage(updateTexts)
            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();

                    CalendarFragmentHost activity = (CalendarFragmentHost) getActivity();
                    if(activity == null) return;

                    Actions actions = ActionsFactory.createInstance(Auth.getInstance(activity.getActivity()));
                    new UserUpdaterTask(actions, activity.getActivity(), activity.getUserDb(),
                            new UsersUpdated()).execute();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class ListClickListener implements AdapterView.OnItemClickListener {
        UserAdapter adapter;

        public ListClickListener(UserAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null id means the row has no user behind it, so the click does nothing.
            String uid = adapter.getId(position);
            if(uid != null) {
                FragmentHost activity = (FragmentHost) getActivity();
                // The host must also implement PeopleFragmentHost. The current calendar mode is
                // passed along so the selected user opens in the same mode.
                if(activity == null) return;
                ((PeopleFragmentHost)activity).setUserSelected(uid, view, adapter.isShowingCalendar());
            }
        }
    }

    /**
     * Runs the adapter's filter queries. A non-empty query uses findUsers. An empty query, or one
     * whose search throws, falls back to the full list with the own record first.
     */
    private class FilterProvider implements FilterQueryProvider {
        @Override
        public Cursor runQuery(CharSequence cs) {
            Log.d("Ralvatia", "runQuery: " + cs);
            CalendarFragmentHost activity = (CalendarFragmentHost) getActivity();
            // Returns null when the fragment is detached.
            if(activity == null) return null;

            UserDbAdapter db = activity.getUserDb();
            Cursor foundUsers = null;
            if(cs != null && cs.length() > 0) {
                try {
                    foundUsers = db.findUsers(cs);
                } catch (Exception e) {
                    Log.e("Ralvatia", "Unexpected exception caught while searching", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            }

            if(foundUsers == null) {
                Auth auth = Auth.getInstance(activity.getActivity());
                Cursor users = db.fetchAllUsers(PhoneType.getDatabaseColumns(auth
                        .getDefaultPhoneType()));

                Cursor me = db.fetchUser(Auth.getInstance(getActivity()).getUid());
                Cursor[] allCursors = new Cursor[] { me, users };
                foundUsers = new MergeCursor(allCursors);
            }

            return foundUsers;
        }
    }

    /**
     * Sleeps 100 ms on its own thread, then posts a StatusLoader to the UI thread. It must not run
     * on the UI thread because of the sleep.
     */
    class SearchUpdatedTimer implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("ERR", e.getStackTrace().toString());
            }
            FragmentActivity activity = getActivity();
            if(activity == null) return;
            activity.runOnUiThread(new StatusLoader());
        }
    }

    /**
     * Requests statuses for the first 12 rows, the top of the list after filtering. It needs
     * mAllStatusProvider to exist.
     */
    class StatusLoader implements Runnable {
        public StatusLoader() {
        }
        @Override
        public void run() {
            mAllStatusProvider.update(0, 12);
        }
    }

    class SearchChangedListener implements SearchView.OnQueryTextListener,
                MenuItemCompat.OnActionExpandListener {
            boolean active = false;
            String oldText = "";

        @Override
        public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Repeated text is ignored, and text arriving while the search item is collapsed
                // does not filter.
                if(newText.equals(oldText)) return false;
                if(!active) return false;

                this.oldText = newText;

                if(mUserAdapter != null) {
                    mUserAdapter.getFilter().filter(newText);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                active = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(mUserAdapter != null) {
                    // Collapsing clears the filter, so the full list comes back before active is
                    // switched off.
                    mUserAdapter.getFilter().filter("");
                }
                active = false;
                return true;
            }
        }
}
