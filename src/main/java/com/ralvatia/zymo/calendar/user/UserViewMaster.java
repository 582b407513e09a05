/*
 * Base activity that shows one user, identified by getUid(), and keeps a set of UserViewFragment
 * instances in step with that user's data. On resume it fills mUser from the local user table.
 * reloadShowingUserFromServer then asks the server for the user and today's calendar entries, and
 * setEntries or getEntriesError receives the answer, stores it and tells every registered
 * fragment. Fragments register through registerEventListener and are held weakly, so refresh, back
 * presses and load results fan out to whichever fragments are still alive. Subclasses supply
 * userDataLoaded, which runs after each successful local load.
 */
package com.ralvatia.zymo.calendar.user;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.calendar.persistance.CalendarDbAdapter;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.server.EntryResult;
import com.ralvatia.zymo.data.TriBool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.WeakHashMap;

public abstract class UserViewMaster extends GenericFragmentActivity implements
        UserViewFragmentHost,
        CalendarEntryFragmentHost,
        Actions.GetEntriesCallback {
    /**
     * Item id of the refresh entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int RELOAD = 0;

    protected CalendarDbAdapter mCalendarDb;
    /**
     * Set only from a server result in setEntries, so it stays null until the first result
     * arrives.
     */
    protected ExtendedUser mExtendedUser;
    /**
     * Filled from the local database by loadUserData, then replaced in setEntries by the server's
     * ExtendedUser, which is assignable here because it is a User.
     */
    protected User mUser;

    /**
     * Weak keys let a fragment that is no longer referenced drop out without deregistering. The
     * Boolean value carries nothing, since only the key set is read. Iteration order is
     * unspecified, which decides which fragment is asked first in onBackPressed.
     */
    WeakHashMap<UserViewFragment, Boolean> mFragments = new WeakHashMap<>();
    /**
     * Do-not-disturb state from the last server result; it stays NotSet until setEntries has run.
     */
    protected TriBool mDnd = TriBool.NotSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared instance; getCalendarDbAdapter hands this same object to the fragments.
        mCalendarDb = CalendarDbAdapter.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a uid there is no row to look up, so the local load is skipped entirely.
        if(getUid() != null) {
            loadUserData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first

    }

    /**
     * Builds mUser from the first row of this uid's record, calls userDataLoaded and returns true.
     * If there is no row, the user is treated as gone: a toast is shown, the session is logged
     * out, every stored user is deleted and the activity finishes. In that case it returns false
     * without calling userDataLoaded.
     */
    protected boolean loadUserData() {
        Cursor userCursor = mUserDb.fetchUserAll(getUid());
        if (userCursor.moveToFirst()) {
            int nameColumn = userCursor.getColumnIndex("name");
            int officeBroadworksColumn = userCursor.getColumnIndex("office_broadworks");
            int officeCucmColumn = userCursor.getColumnIndex("office_cucm");
            int mobileColumn = userCursor.getColumnIndex("mobile");
            int homeColumn = userCursor.getColumnIndex("home");
            int shortNumberColumn = userCursor.getColumnIndex("shortNumber");
            int lyncNumberColumn = userCursor.getColumnIndex("lyncNumber");
            int pagerNumberColumn = userCursor.getColumnIndex("pagerNumber");
            int faxNumberColumn = userCursor.getColumnIndex("faxNumber");
            int emailColumn = userCursor.getColumnIndex("email");
            int typeColumn = userCursor.getColumnIndex("type");
            int hasImageColumn = userCursor.getColumnIndex("has_image");

            String name = userCursor.getString(nameColumn);
            String officeBroadworks = userCursor.getString(officeBroadworksColumn);
            String officeCucm = userCursor.getString(officeCucmColumn);
            String mobile = userCursor.getString(mobileColumn);
            String home = userCursor.getString(homeColumn);
            String shortNumber = userCursor.getString(shortNumberColumn);
            String lyncNumber = userCursor.getString(lyncNumberColumn);
            String pagerNumber = userCursor.getString(pagerNumberColumn);
            String faxNumber = userCursor.getString(faxNumberColumn);
            String email = userCursor.getString(emailColumn);
            int type = userCursor.getInt(typeColumn);
            // Stored as an integer flag; only the value 1 gives true, so 0 or any other number
            // gives false.
            boolean hasImage = userCursor.getInt(hasImageColumn) == 1;

            // The uid comes from getUid() rather than from the row, and the numeric type column is
            // mapped through User.Type.getType.
            mUser = new User(name, officeBroadworks, officeCucm, mobile, home, shortNumber, lyncNumber, pagerNumber, faxNumber, email, getUid(), User.Type.getType(type), hasImage);

            // additional information:
            int departmentColumn = userCursor.getColumnIndex("department");
            int titleColumn = userCursor.getColumnIndex("title");
            int aliasColumn = userCursor.getColumnIndex("alias");
            int initialsColumn = userCursor.getColumnIndex("initials");
            int officeNameColumn = userCursor.getColumnIndex("officename");
            int companyColumn = userCursor.getColumnIndex("company");
            int streetAddressColumn = userCursor.getColumnIndex("streetaddress");
            int cityColumn = userCursor.getColumnIndex("city");
            int stateProvinceColumn = userCursor.getColumnIndex("stateprovince");
            int postalCodeColumn = userCursor.getColumnIndex("postalcode");
            int countryColumn = userCursor.getColumnIndex("country");
            int managerIdColumn = userCursor.getColumnIndex("manager_id");
            int alternativeIdColumn = userCursor.getColumnIndex("alternative_id");
            int noteColumn = userCursor.getColumnIndex("note");
            int descriptionColumn = userCursor.getColumnIndex("description");
            int infoColumn = userCursor.getColumnIndex("info");
            int keywordsColumn = userCursor.getColumnIndex("keywords");
            int systemKeywordsColumn = userCursor.getColumnIndex("system_keywords");

            mUser.setDepartment(userCursor.getString(departmentColumn));
            mUser.setTitle(userCursor.getString(titleColumn));
            mUser.setAlias(userCursor.getString(aliasColumn));
            mUser.setInitials(userCursor.getString(initialsColumn));
            mUser.setOfficeName(userCursor.getString(officeNameColumn));
            mUser.setCompany(userCursor.getString(companyColumn));
            mUser.setStreetAddress(userCursor.getString(streetAddressColumn));
            mUser.setCity(userCursor.getString(cityColumn));
            mUser.setStateProvince(userCursor.getString(stateProvinceColumn));
            mUser.setPostalCode(userCursor.getString(postalCodeColumn));
            mUser.setCountry(userCursor.getString(countryColumn));
            mUser.setManagerDn(userCursor.getString(managerIdColumn));
            mUser.setAlternativeDn(userCursor.getString(alternativeIdColumn));
            mUser.setNote(userCursor.getString(noteColumn));
            mUser.setDescription(userCursor.getString(descriptionColumn));
            mUser.setInfo(userCursor.getString(infoColumn));
            mUser.setKeywords(userCursor.getString(keywordsColumn));
            mUser.setSystemKeywords(userCursor.getString(systemKeywordsColumn));

            // The cursor is closed on both branches before anything else runs, so neither
            // userDataLoaded nor the logout path keeps it open.
            userCursor.close();
        } else {
            userCursor.close();
            // User not available
            Toast.makeText(this, R.string.could_not_find_user, Toast.LENGTH_SHORT)
                    .show();
            Auth.getInstance(this).logout();
            // Deletes every stored user, not only the row for this uid.
            this.getUserDb().deleteAllUsers();
            finish();
            return false;
        }

        // Runs only after every field of mUser has been set, so subclasses see a complete
        // getBaseUser() here.
        userDataLoaded();

        Log.d("Ralvatia", "UserData Loaded");

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.add(Menu.NONE, RELOAD, Menu.NONE, R.string.refresh);
        menuItem.setIcon(R.drawable.ic_action_refresh);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case RELOAD:
                reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tells each registered fragment that a load has started.
     */
    protected void loadingUserData() {
        for (UserViewFragment uvf : mFragments.keySet()) {
            uvf.loadingData();
        }
    }

    @Override
    public UserDbAdapter getUserDb() {
        return mUserDb;
    }

    /**
     * Requests the user plus the entries for the current local day. Called at 14:30, fetchDateFrom
     * becomes 00:00:00 today and fetchDateTo becomes 23:59:00 today, which is midnight plus one
     * day minus one minute. The call is asynchronous, and this activity receives the answer as the
     * callback in setEntries or getEntriesError.
     */
    @Override
    public void reloadShowingUserFromServer(boolean force) {
        Calendar todayMidnight = Calendar.getInstance();
        todayMidnight.setTimeInMillis(System.currentTimeMillis());
        // Keeps the year, month and day and sets hour, minute and second to zero.
        todayMidnight.set(todayMidnight.get(Calendar.YEAR), todayMidnight.get(Calendar.MONTH), todayMidnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date fetchDateFrom = todayMidnight.getTime();
        todayMidnight.add(Calendar.DAY_OF_MONTH, 1);
        todayMidnight.add(Calendar.MINUTE, -1);
        Date fetchDateTo = todayMidnight.getTime();

        // Counted before the request is sent, so a loader is registered while the asynchronous
        // call is outstanding.
        mLoaderCounter.addLoader();
        Actions actions = ActionsFactory.createInstance(Auth.getInstance(this));
        actions.getUserAndEntriesAsync(this, getUid(), fetchDateFrom, fetchDateTo, force);
    }

    public abstract void userDataLoaded();

    @Override
    public ExtendedUser getExtendedUser() {
        return mExtendedUser;
    }

    /**
     * A fragment passed here receives loadingData, reload, dataLoaded, onError and back-press
     * calls until it is removed or collected.
     */
    @Override
    public void registerEventListener(UserViewFragment uvf) {
        mFragments.put(uvf, true);
    }

    protected void deregisterEventListener(UserViewFragment uvf) {
        mFragments.remove(uvf);
    }

    /**
     * Triggered by the refresh menu item; each fragment decides what reloading means for itself.
     */
    protected void reload() {
        for (UserViewFragment uvf : mFragments.keySet()) {
            uvf.reload();
        }
    }

    /**
     * The first fragment that returns true consumes the press, and the rest are not asked. Only
     * when no fragment consumes it does the activity handle it the normal way.
     */
    @Override
    public void onBackPressed() {
        for (UserViewFragment uvf : mFragments.keySet()) {
            if (uvf.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public User getBaseUser() {
        Log.d("Ralvatia", "Base user requested");
        return mUser;
    }

    @Override
    public CalendarDbAdapter getCalendarDbAdapter() {
        return mCalendarDb;
    }

    @Override
    public TriBool getDnd() {
        return mDnd;
    }

    /**
     * Server callback for getUserAndEntriesAsync. A null result is passed on to getEntriesError as
     * OPERATION_FAILED.
     */
    @Override
    public void setEntries(EntryResult entries) {
        mLoaderCounter.delLoader();
        if (entries == null) {
            getEntriesError(GKError.OPERATION_FAILED);
        } else {
            mExtendedUser = entries.user;
            mUser = mExtendedUser; // Replaces the base user with the one from the server
            mDnd = entries.dnd;

            // This check comes after the fields above were set. A result without a user therefore
            // leaves mUser and mExtendedUser null, stores nothing and notifies no fragment.
            if (entries.user == null) {
                return;
            }

            if(mCalendarDb.isOpen()) {
                // Entries for this uid are deleted relative to the current time before new ones
                // are written. If the server denied the user's entries, the old ones are still
                // removed and nothing replaces them.
                mCalendarDb.deleteEntries(getUid(), new Date()); // Delete present entries in database
                if(entries.userEntriesDenied.isEmpty()) { // Store new items..
                    mCalendarDb.addItems(entries.entries, getUid());
                }
            }

            UserDbAdapter userDbAdapter = getUserDb();
            // Skipped when the adapter is closed or the server user has no uid, which leaves the
            // stored row unchanged.
            if(userDbAdapter.isOpen() && entries.user.getUid() != null) {
                userDbAdapter.updateItem(entries.user); // Update stored user data
            }

            // Forces the options menu to be built again against the new data.
            supportInvalidateOptionsMenu();

            for (UserViewFragment uvf : mFragments.keySet()) {
                uvf.dataLoaded();
            }
        }
    }

    @Override
    public void getEntriesError(GKError error) {

        // An authorization failure leaves the screen through Navigator.loggedOut instead of
        // passing the error to the fragments.
        if(error == GKError.COULD_NOT_AUTHORIZE) {
            Navigator.loggedOut(this);
        } else {
            mLoaderCounter.delLoader();
            for (UserViewFragment uvf : mFragments.keySet()) {
                uvf.onError(error);
            }
        }
    }

    /**
     * Opens the participant list with selectedUid marked. showUsers opens the same screen with the
     * same extras except "uid".
     */
    @Override
    public void selectUser(String title, ArrayList<String> uids, String selectedUid) {
        Intent intent = new Intent(this, CalendarEntryParticipantsView.class);
        intent.putExtra("uid", selectedUid);
        intent.putStringArrayListExtra("uids", uids);
        intent.putExtra("meeting", title);
        startActivity(intent);
    }

    @Override
    public void showUsers(String title, ArrayList<String> uids) {
        Intent intent = new Intent(this, CalendarEntryParticipantsView.class);
        intent.putStringArrayListExtra("uids", uids);
        intent.putExtra("meeting", title);
        startActivity(intent);
    }

    /**
     * Empty: this activity does nothing with the shared icon view.
     */
    @Override
    public void sharedIconViewLoaded(View iconView) {
    }

}
