/*
 * Hosts the find-available-time flow in a single container and holds the state its fragments
 * share: selected uids, search period, found intervals, chosen interval and meeting texts.
 * usersSelected, the available-time callback and intervalSelected each store their input, then
 * replace the container's fragment with the next step on the back stack, so Back returns one step
 * at a time. search sends the stored users and period to the server, with this activity as
 * callback. Users, intervals and the chosen interval are kept across recreation through the
 * saved-state bundle; the period data and meeting texts are not.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.FindAvailableTimePeriodData;
import com.ralvatia.zymo.calendar.data.TimeInterval;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FindAvailableTimeHost extends GenericFragmentActivity implements Actions.GetAvailableTimeCallback {

    /**
     * Fragment tags let onCreate detect fragments the FragmentManager has already restored.
     */
    private static final String FRAGMENT_USERS = "users";
    private static final String FRAGMENT_PERIOD = "period";
    private static final String FRAGMENT_RESULTS = "results";
    private static final String FRAGMENT_MEETING = "meeting";
    /**
     * Bundle keys for the state kept across recreation in onSaveInstanceState and onCreate.
     */
    private static final String STATE_USERS = "state_users";
    private static final String STATE_INTERVALS = "state_intervals";
    private static final String STATE_SELECTED_INTERVAL = "state_selected_interval";

    List<String> mUsers;
    FindAvailableTimePeriodData mPeriodData;
    List<TimeInterval> mIntervals;
    TimeInterval mSelectedInterval;

    /**
     * Start empty rather than null, so the getters return a usable string before the meeting
     * fragment's watcher writes to them.
     */
    String mSubject = "";
    String mDescription = "";
    String mLocation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_available_time_container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager re-adds whichever step was showing. The first step
        // is added only when none of the four tags exists, which avoids stacking a second fragment
        // in the container.
        if (fragmentManager.findFragmentByTag(FRAGMENT_USERS) == null
                && fragmentManager.findFragmentByTag(FRAGMENT_PERIOD) == null
                && fragmentManager.findFragmentByTag(FRAGMENT_RESULTS) == null
                && fragmentManager.findFragmentByTag(FRAGMENT_MEETING) == null) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, new FindAvailableTimeUsers(), FRAGMENT_USERS);
            transaction.commit();
        }

        // The list starts with the signed-in user's uid until usersSelected replaces it, and is
        // restored from the saved state on recreation, as are the results and the chosen one.
        mUsers = new ArrayList<String>();
        mUsers.add(Auth.getInstance(this).getUid());
        // A saved list replaces the default single-uid list entirely.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(STATE_USERS) != null) {
            mUsers = savedInstanceState.getStringArrayList(STATE_USERS);
        }
        if (savedInstanceState != null) {
            // Both entries may be absent, leaving the fields null. The casts are unchecked and
            // rely on the types written in onSaveInstanceState.
            mIntervals = (List<TimeInterval>) savedInstanceState.getSerializable(STATE_INTERVALS);
            mSelectedInterval = (TimeInterval) savedInstanceState.getSerializable(STATE_SELECTED_INTERVAL);
        }

        setTitle(R.string.find_available_time);

        // Default search settings, starting and ending at the current time. They are rebuilt on
        // every onCreate because the period is not saved in the bundle.
        mPeriodData = new FindAvailableTimePeriodData(new Date(), new Date(), 1, 0, 8, 0, 18, 0, 12, 0, 12, 30, false, false, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies into ArrayList because putStringArrayList needs an ArrayList and putSerializable
        // needs a Serializable, while the fields are typed as plain List.
        if (mUsers != null) {
            outState.putStringArrayList(STATE_USERS, new ArrayList<String>(mUsers));
        }
        if (mIntervals != null) {
            outState.putSerializable(STATE_INTERVALS, new ArrayList<TimeInterval>(mIntervals));
        }
        // Written even when null, in which case onCreate reads back null.
        outState.putSerializable(STATE_SELECTED_INTERVAL, mSelectedInterval);
    }

    @Override
    protected String getNavigationId() {
        return "::section::available_time";
    }

    @Override
    protected boolean drawerReplacesBack() {
        return true;
    }

    public UserDbAdapter getUserDb() {
        // Returns a field inherited from GenericFragmentActivity. The meeting fragment uses it for
        // name and email lookups.
        return mUserDb;
    }

    public void usersSelected(List<String> uids) {
        mUsers = uids;

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard's visibility as the screen moves to the period step.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The four animations apply to enter, exit, and then the reversed enter and exit used when
        // Back pops the transaction.
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.container, new FindAvailableTimePeriod(), FRAGMENT_PERIOD);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public List<String> getUsers() {
        return mUsers;
    }

    /**
     * The chosen period is kept, so getPeriodData returns it when the period fragment is recreated
     * after Back. Results arrive through one of the two getAvailableTimeCallback overloads.
     */
    public void search(FindAvailableTimePeriodData periodData) {
        mPeriodData = periodData;
        Actions actions = ActionsFactory.createInstance(Auth.getInstance(this));
        actions.getAvailableTime(this,
                mUsers,
                periodData.getFromDate(), periodData.getWorkingStartMinutesTotal(),
                periodData.getToDate(), periodData.getWorkingEndMinutesTotal(),
                periodData.isAllDay(),
                periodData.isWeekends(),
                periodData.isExclude(), periodData.getExcludeStartMinutesTotal(), periodData.getExcludeEndMinutesTotal(),
                periodData.getDurationMinutesTotal(),
                true);
    }

    @Override
    public void getAvailableTimeCallback(List<TimeInterval> intervals) {
        mIntervals = intervals;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.container, new FindAvailableTimeResults(), FRAGMENT_RESULTS);
        transaction.addToBackStack(null);
        // If this callback runs after onSaveInstanceState, plain commit would throw
        // IllegalStateException. This variant commits anyway, but the step can be lost if the
        // activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void getAvailableTimeCallback(GKError error) {
        Toast.makeText(this, R.string.error_contacting_server, Toast.LENGTH_LONG).show();
    }

    /**
     * The interval must be stored before the meeting fragment is created, because its summary
     * reads getSelectedInterval when it resumes.
     */
    public void intervalSelected(TimeInterval selectedInterval) {
        mSelectedInterval = selectedInterval;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.container, new FindAvailableTimeCreateMeeting(), FRAGMENT_MEETING);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public TimeInterval getSelectedInterval() {
        return mSelectedInterval;
    }

    /**
     * Called on every edit in the meeting fragment, so these fields always mirror its three text
     * fields.
     */
    public void setMeetingDescriptions(String subject, String description, String location) {
        mSubject = subject;
        mDescription = description;
        mLocation = location;
    }

    public String getMeetingTitle() {
        return mSubject;
    }
    public String getMeetingDescription() {
        return mDescription;
    }
    public String getMeetingLocation() {
        return mLocation;
    }
    public List<TimeInterval> getIntervals() {
        return mIntervals;
    }
    public FindAvailableTimePeriodData getPeriodData() {
        return mPeriodData;
    }

}
