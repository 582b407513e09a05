/*
 * Runs the last step of finding a meeting time: editable subject, description and location fields,
 * a read-only summary of the meeting, and a button that sends the meeting to the server. All state
 * lives in the hosting FindAvailableTimeHost. Each text edit is copied into the host, and the
 * summary is rebuilt from the host's values rather than from the fields. Clicking create collects
 * attendee emails from the host's user database and calls createMeeting. Its callback shows a
 * toast and, on success, navigates to the available-time section.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.TimeInterval;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class FindAvailableTimeCreateMeeting extends Fragment {

    EditText mTitle;
    EditText mDescription;
    EditText mLocation;

    TextView mTitleSummary;
    TextView mDescriptionSummary;
    TextView mLocationSummary;
    TextView mStartTimeSummary;
    TextView mEndTimeSummary;
    TextView mDurationSummary;
    TextView mAttendeesSummary;

    /**
     * Rows that are hidden entirely when the host's description or location is empty, instead of
     * showing a blank value.
     */
    View mDescriptionRow;
    View mLocationRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find_available_time_create_meeting, container, false);

        mTitle = (EditText)view.findViewById(R.id.subject);
        mDescription = (EditText)view.findViewById(R.id.description);
        mLocation = (EditText)view.findViewById(R.id.location);
        mTitleSummary = (TextView)view.findViewById(R.id.summarySubject);
        mDescriptionSummary = (TextView)view.findViewById(R.id.summaryDescription);
        mLocationSummary = (TextView)view.findViewById(R.id.summaryLocation);
        mStartTimeSummary = (TextView)view.findViewById(R.id.summaryStartTime);
        mEndTimeSummary = (TextView)view.findViewById(R.id.summaryEndTime);
        mDurationSummary = (TextView)view.findViewById(R.id.summaryDuration);
        mAttendeesSummary = (TextView)view.findViewById(R.id.attendees);

        mDescriptionRow = view.findViewById(R.id.descriptionRow);
        mLocationRow = view.findViewById(R.id.locationRow);

        // Listeners are attached here, before onActivityCreated fills the fields, so those initial
        // setText calls already reach the watcher.
        view.findViewById(R.id.create).setOnClickListener(new OnCreateMeetingClickedListener());

        // One watcher serves all three fields because it always reads all three EditTexts, not
        // just the Editable it is given.
        SpecificsChangedWatcher watcher = new SpecificsChangedWatcher();
        mTitle.addTextChangedListener(watcher);
        mDescription.addTextChangedListener(watcher);
        mLocation.addTextChangedListener(watcher);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the fragment is only attached to FindAvailableTimeHost; any other
        // activity makes it throw ClassCastException.
        FindAvailableTimeHost activity = (FindAvailableTimeHost)getActivity();

        // All three values must be read before any setText. Each setText fires the watcher, which
        // writes all three current field texts back to the host. Setting the title first would
        // otherwise overwrite the host's description and location with the still-empty fields.
        String title = activity.getMeetingTitle();
        String description = activity.getMeetingDescription();
        String location = activity.getMeetingLocation();
        mTitle.setText(title);
        mDescription.setText(description);
        mLocation.setText(location);
    }

    @Override
    public void onResume() {
        super.onResume();

        FindAvailableTimeHost activity = (FindAvailableTimeHost)getActivity();
        if (activity == null)
            return;

        // Rebuilt on every resume so the summary matches the host's current interval and users,
        // for example after coming back to this fragment.
        updateSummary(activity);
    }

    /**
     * Fills every summary view from the host's stored values. It runs on resume and after each
     * keystroke, so the attendee query below may run often.
     */
    private void updateSummary(FindAvailableTimeHost activity) {
        String finalTitle = getFinalTitle(activity);
        String description = activity.getMeetingDescription();
        String location = activity.getMeetingLocation();

        mTitleSummary.setText(finalTitle);
        // A null or empty description hides the whole row. The same rule applies to location
        // below.
        if (description == null || description.length() == 0) {
            mDescriptionRow.setVisibility(View.GONE);
        }
        else {
            mDescriptionRow.setVisibility(View.VISIBLE);
            mDescriptionSummary.setText(description);
        }
        if (location == null || location.length() == 0) {
            mLocationRow.setVisibility(View.GONE);
        }
        else {
            mLocationRow.setVisibility(View.VISIBLE);
            mLocationSummary.setText(location);
        }

        // Uses the device's default locale and style for both the start and end timestamps.
        DateFormat format = DateFormat.getDateTimeInstance();
        mStartTimeSummary.setText(format.format(activity.getSelectedInterval().from));
        mEndTimeSummary.setText(format.format(activity.getSelectedInterval().to));
        // The difference is in milliseconds. For example, 10:00 to 11:30 gives 5,400,000 ms, which
        // DateTools formats with the app's resources.
        String duration = DateTools.formatDuration(
                activity.getSelectedInterval().to.getTime() - activity.getSelectedInterval().from.getTime(),
                getResources());
        mDurationSummary.setText(duration);

        StringBuilder attendees = new StringBuilder();
        List<String> uids = activity.getUsers();

        // Displaying the attendee names involves a database query.
        // So, if there are more than 10 attendees,
        // just display a generic attendees text instead.
        if (uids.size() > 10) {
            attendees.append(getString(R.string.find_available_time_n_attendees));
        }
        else {
            attendees.append(getString(R.string.find_available_time_attendees));

            // A cursor starts before its first row, so each moveToNext reads one user. Each name
            // goes on its own line under the header. The cursor is closed afterwards to release
            // it.
            final Cursor c = activity.getUserDb().fetchUsers(uids);
            final int nameColumnIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                String name = c.getString(nameColumnIndex);
                attendees.append('\n');
                attendees.append(name);
            }
            c.close();
        }
        mAttendeesSummary.setText(attendees.toString());
    }

    /**
     * Falls back to a generic meeting string when the host's title is null or empty. Both the
     * summary and the server request use this rule.
     */
    private String getFinalTitle(FindAvailableTimeHost activity) {
        String title = activity.getMeetingTitle();
        if (title == null || title.length() == 0) {
            return getString(R.string.find_available_time_meeting);
        }
        else {
            return title;
        }
    }

    /**
     * Keeps the host in sync with the three fields. Only afterTextChanged does work; the other two
     * callbacks are required by TextWatcher.
     */
    private class SpecificsChangedWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            FindAvailableTimeHost activity = (FindAvailableTimeHost)getActivity();
            if (activity == null)
                return;

            // Stores all three texts at once, so a change in any field also rewrites the other
            // two.
            activity.setMeetingDescriptions(mTitle.getText().toString(), mDescription.getText().toString(), mLocation.getText().toString());
            updateSummary(activity);
        }

    }

    /**
     * Acts as both the button listener and the server callback, passing itself to createMeeting so
     * the reply returns to this instance.
     */
    private class OnCreateMeetingClickedListener implements View.OnClickListener, Actions.CreateMeetingCallback {

        @Override
        public void onClick(View v) {
            FindAvailableTimeHost activity = (FindAvailableTimeHost)getActivity();
            if (activity == null)
                return;

            Auth auth = Auth.getInstance(activity);
            Actions actions = ActionsFactory.createInstance(auth);
            TimeInterval selectedInterval = activity.getSelectedInterval();

            UserDbAdapter dbAdapter = activity.getUserDb();
            List<String> emails = new ArrayList<String>();
            // Emails come from every uid in the host's user list. Rows without a matching user
            // contribute nothing.
            Cursor c = dbAdapter.fetchUsers(activity.getUsers());
            final int emailColumnIndex = c.getColumnIndex("email");
            while (c.moveToNext()) {
                emails.add(c.getString(emailColumnIndex));
            }
            c.close();
            // The sender is looked up separately by the signed-in user's uid.
            c = dbAdapter.fetchUser(auth.getUid());
            String senderEmail = c.getString(c.getColumnIndex("email"));
            c.close();

            // The title goes through getFinalTitle, but description and location are sent as
            // stored and may be empty.
            actions.createMeeting(this,
                    senderEmail, emails,
                    getFinalTitle(activity), activity.getMeetingDescription(), activity.getMeetingLocation(),
                    selectedInterval.from, selectedInterval.to,
                    true);
        }

        @Override
        public void createMeetingCallback(GKError error) {
            FindAvailableTimeHost activity = (FindAvailableTimeHost)getActivity();
            // The reply can arrive after the fragment is detached. In that case getActivity is
            // null and nothing is shown.
            if (activity == null)
                return;

            if (error == GKError.NONE) {
                Toast.makeText(activity.getActivity(), R.string.find_available_time_meeting_created, Toast.LENGTH_SHORT).show();
                // Navigates to the same id the host returns from getNavigationId.
                Navigator.navigateToActivity(activity, "::section::available_time");
            }
            else {
                Toast.makeText(activity.getActivity(), R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
