/*
 * Builds a form for searching free time: a date range, a meeting length, working hours with an
 * optional excluded block, a weekends toggle, and a choice between all day and working hours.
 * onCreateView finds the widgets and attaches listeners; onActivityCreated then gets a
 * FindAvailableTimePeriodData from the hosting activity and fills the widgets from it, so the
 * listeners rely on that call having run before they touch mData. Spinners act as buttons: a tap
 * or select key opens a date or time picker, and its result is written into mData and back into
 * the spinner as its single item. The search button hands that same mData object to the host.
 */
package com.ralvatia.zymo.calendar.findAvailableTime;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.ralvatia.contrib.SpinnerClickedListener;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.DatePickerFragment;
import com.ralvatia.zymo.calendar.data.FindAvailableTimePeriodData;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Also acts as the date picker's listener; the id passed back, SELECT_FROM or SELECT_TO, tells
 * onDateSet which end of the range to change.
 */
public class FindAvailableTimePeriod extends Fragment implements DatePickerFragment.OnDateSetListener {

    Spinner mDuration;
    Spinner mWorkingStart;
    Spinner mWorkingEnd;
    Spinner mExcludeStart;
    Spinner mExcludeEnd;
    Spinner mDateFrom;
    Spinner mDateTo;
    CheckedTextView mExclude;
    CheckedTextView mWeekends;
    Button mSearchButton;
    RadioGroup mSearchHours;
    RadioButton mSearchAllDay;
    RadioButton mSearchWorkingHours;

    /**
     * Locale time format taken from the host in onActivityCreated and used for every working and
     * excluded time; dates use a separate full date format instead.
     */
    DateFormat mDateFormat;

    /**
     * Request ids given to DatePickerFragment and returned in onDateSet, so one callback can serve
     * both date spinners.
     */
    private static final int SELECT_FROM = 0;
    private static final int SELECT_TO = 1;

    /**
     * The object every listener writes into and the search button hands to the host; it is null
     * until onActivityCreated has fetched it.
     */
    FindAvailableTimePeriodData mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstance) {

        // attachToRoot is false because the fragment manager adds the returned view to parent
        // itself.
        View result = inflater.inflate(R.layout.find_available_time_period, parent, false);

        mDuration = (Spinner) result.findViewById(R.id.duration);
        mWorkingStart = (Spinner) result.findViewById(R.id.start_time);
        mWorkingEnd = (Spinner) result.findViewById(R.id.end_time);
        mExcludeStart = (Spinner) result.findViewById(R.id.exclude_start_time);
        mExcludeEnd = (Spinner) result.findViewById(R.id.exclude_end_time);
        mDateFrom = (Spinner) result.findViewById(R.id.from);
        mDateTo = (Spinner) result.findViewById(R.id.to);
        mWeekends = (CheckedTextView) result.findViewById(R.id.weekends);
        mExclude = (CheckedTextView) result.findViewById(R.id.exclude);
        mSearchButton = (Button) result.findViewById(R.id.search);
        mSearchHours = (RadioGroup) result.findViewById(R.id.search_hours);
        mSearchAllDay = (RadioButton) result.findViewById(R.id.all_day);
        mSearchWorkingHours = (RadioButton) result.findViewById(R.id.working_hours);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is read at click time; when the fragment has no activity the click is
                // dropped.
                FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
                if (host == null) {
                    return;
                }
                // Sends mData as it stands; ordering such as end after start is kept by the time
                // listeners as each value is picked, not here.
                host.search(mData);
            }
        });

        mSearchHours.setOnCheckedChangeListener(new OnSearchHoursChanged());
        mExclude.setOnClickListener(new OnExcludeCheckedChanged(mExclude));
        mWeekends.setOnClickListener(new OnWeekendsCheckedChanged(mWeekends));

        // The exclude spinners start disabled; after this only OnSearchHoursChanged and
        // OnExcludeCheckedChanged change their enabled state.
        mExcludeStart.setEnabled(false);
        mExcludeEnd.setEnabled(false);

        // Each spinner gets one object as both touch and key listener, so a tap and a select key
        // reach the same picker and share its one-second guard.
        addListeners();

        return result;
    }

    private void addListeners() {
        // Both date spinners use the same listener class; the id chooses which mData date seeds
        // the picker and which end onDateSet updates.
        DateButtonListener fromListener = new DateButtonListener(SELECT_FROM);
        mDateFrom.setOnTouchListener(fromListener);
        mDateFrom.setOnKeyListener(fromListener);

        DateButtonListener toListener = new DateButtonListener(SELECT_TO);
        mDateTo.setOnTouchListener(toListener);
        mDateTo.setOnKeyListener(toListener);

        DurationClickedListener durationListener = new DurationClickedListener();
        mDuration.setOnTouchListener(durationListener);
        mDuration.setOnKeyListener(durationListener);

        WorkingStartClickedListener workingStartListener = new WorkingStartClickedListener();
        mWorkingStart.setOnTouchListener(workingStartListener);
        mWorkingStart.setOnKeyListener(workingStartListener);

        WorkingEndClickedListener workingEndListener = new WorkingEndClickedListener();
        mWorkingEnd.setOnTouchListener(workingEndListener);
        mWorkingEnd.setOnKeyListener(workingEndListener);

        ExcludeStartClickedListener excludeStartListener = new ExcludeStartClickedListener();
        mExcludeStart.setOnTouchListener(excludeStartListener);
        mExcludeStart.setOnKeyListener(excludeStartListener);

        ExcludeEndClickedListener excludeEndListener = new ExcludeEndClickedListener();
        mExcludeEnd.setOnTouchListener(excludeEndListener);
        mExcludeEnd.setOnKeyListener(excludeEndListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // The cast requires the activity to implement FindAvailableTimeHost, otherwise it throws
        // ClassCastException.
        FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();

        if (host == null) {
            return;
        }

        // Follows the device's 12 or 24 hour setting, the same setting the time dialogs read
        // through is24HourFormat.
        mDateFormat = android.text.format.DateFormat.getTimeFormat(host.getActivity());
        mData = host.getPeriodData();

        // Must run after mData and mDateFormat are set, since it reads both.
        setText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard for this fragment's window each time the fragment resumes.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void setText() {
        // Dates use the full date style of the default locale, with weekday, month name, day and
        // year, while the times below use mDateFormat.
        setSpinnerText(mDateFrom, DateFormat.getDateInstance(DateFormat.FULL).format(mData.getFromDate()));
        setSpinnerText(mDateTo, DateFormat.getDateInstance(DateFormat.FULL).format(mData.getToDate()));

        // One Calendar is reused for all four times; only hour and minute are set, and the date
        // part does not matter because mDateFormat prints the time alone.
        Calendar time = Calendar.getInstance();
        setSpinnerText(mDuration, getDurationText());

        time.set(Calendar.HOUR_OF_DAY, mData.getWorkingStartHour());
        time.set(Calendar.MINUTE, mData.getWorkingStartMinute());
        setSpinnerText(mWorkingStart, mDateFormat.format(time.getTime()));

        time.set(Calendar.HOUR_OF_DAY, mData.getWorkingEndHour());
        time.set(Calendar.MINUTE, mData.getWorkingEndMinute());
        setSpinnerText(mWorkingEnd, mDateFormat.format(time.getTime()));

        time.set(Calendar.HOUR_OF_DAY, mData.getExcludeStartHour());
        time.set(Calendar.MINUTE, mData.getExcludeStartMinute());
        setSpinnerText(mExcludeStart, mDateFormat.format(time.getTime()));

        time.set(Calendar.HOUR_OF_DAY, mData.getExcludeEndHour());
        time.set(Calendar.MINUTE, mData.getExcludeEndMinute());
        setSpinnerText(mExcludeEnd, mDateFormat.format(time.getTime()));

        mExclude.setChecked(mData.isExclude());
        mWeekends.setChecked(mData.isWeekends());
        // Checking a radio button in the group reports to OnSearchHoursChanged when the selection
        // changes, and that listener sets the enabled state of the time spinners and writes allDay
        // back.
        if (mData.isAllDay()) {
            mSearchAllDay.setChecked(true);
        } else {
            mSearchWorkingHours.setChecked(true);
        }

    }

    @Override
    public void onDateSet(DatePicker view, int id, int year, int month, int day) {
        // Builds midnight of the picked day in the default time zone with seconds and milliseconds
        // zeroed, so the stored Date has no time part; month is zero-based in both DatePicker and
        // Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Any id other than the two selectors is ignored.
        switch (id) {
        case SELECT_FROM:
            setSpinnerText(mDateFrom, DateFormat.getDateInstance(DateFormat.FULL).format(calendar.getTime()));
            // Each end is stored on its own, without being checked against the other end.
            mData.setFromDate(calendar.getTime());
            break;

        case SELECT_TO:
            setSpinnerText(mDateTo, DateFormat.getDateInstance(DateFormat.FULL).format(calendar.getTime()));
            mData.setToDate(calendar.getTime());
            break;

        }

    }

    private String getDurationText() {
        // Hours and minutes are each added only when non-zero, using plural resources. For
        // example, 1:30 gives the hours text, a space, then the minutes text; 0:45 gives only the
        // minutes text; 2:00 gives the hours text with a trailing space; and 0:00 gives an empty
        // string.
        String result = "";

        if (mData.getDurationHour() != 0) {
            result = getResources().getQuantityString(R.plurals.hours,
                    mData.getDurationHour(), mData.getDurationHour()) + " ";
        }

        if (mData.getDurationMinute() != 0) {
            result += getResources().getQuantityString(R.plurals.minutes,
                    mData.getDurationMinute(), mData.getDurationMinute());
        }

        return result;
    }

    // Spinners are only used as buttons; they show a single item holding the current value.
    void setSpinnerText(Spinner spinner, String text) {
        // Replacing the adapter on each call is how the shown value changes; without a host it
        // does nothing, and the spinner keeps its old text.
        FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();

        if (host == null) {
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(host.getActivity(),
                R.layout.dummy_spinner_item, new String[] { text });
        spinner.setAdapter(adapter);
    }

    /**
     * Only the working hours choice enables the working range and the Exclude toggle, and the
     * exclude spinners also need Exclude to be checked. allDay is stored as the opposite, so
     * picking all_day disables all five widgets and stores true.
     */
    private class OnSearchHoursChanged implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            boolean enabled = id == R.id.working_hours;

            mWorkingStart.setEnabled(enabled);
            mWorkingEnd.setEnabled(enabled);
            mExcludeStart.setEnabled(enabled && mExclude.isChecked());
            mExcludeEnd.setEnabled(enabled && mExclude.isChecked());
            mExclude.setEnabled(enabled);
            mData.setAllDay(!enabled);
        }
    }

    /**
     * Toggles by hand because a CheckedTextView does not flip itself on click, so the new state is
     * read as the inverse of the current one.
     */
    private class OnExcludeCheckedChanged implements View.OnClickListener {

        CheckedTextView view;

        public OnExcludeCheckedChanged(CheckedTextView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            boolean checked = !view.isChecked();
            view.setChecked(checked);
            mExcludeStart.setEnabled(checked);
            mExcludeEnd.setEnabled(checked);
            mData.setExclude(checked);
        }
    }

    /**
     * Uses the same manual toggle as Exclude but only stores the flag in mData; no other widget
     * here depends on it.
     */
    private class OnWeekendsCheckedChanged implements View.OnClickListener {

        CheckedTextView view;

        public OnWeekendsCheckedChanged(CheckedTextView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            boolean checked = !view.isChecked();
            view.setChecked(checked);
            mData.setWeekends(checked);
        }

    }

    /**
     * Taps arrive through the onClick hook of SpinnerClickedListener and select keys through
     * onKey; both routes end in pickDate.
     */
    private class DateButtonListener extends SpinnerClickedListener implements View.OnKeyListener {
        int id;
        /**
         * Time of the last picker this listener opened; it starts at 0, so the first click always
         * passes the one-second check.
         */
        long mDateClickTime = 0;

        public DateButtonListener(int id_) {
            id = id_;
        }

        public void pickDate() {
            FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
            if (host == null) {
                return;
            }

            // Ignore repeated clicks within a second so only one picker opens
            long timeNow = System.currentTimeMillis();
            if (timeNow - mDateClickTime < 1000) {
                return;
            }
            mDateClickTime = timeNow;

            // Seeds the picker with the date already stored for this end; for an unknown id, c
            // stays at the current time.
            Calendar c = Calendar.getInstance();
            switch (id) {
            case SELECT_FROM:
                c.setTime(mData.getFromDate());
                break;

            case SELECT_TO:
                c.setTime(mData.getToDate());
                break;

            default:
                break;
            }

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The fragment itself is passed as the listener, so the picked date comes back to
            // onDateSet with the same id.
            DatePickerFragment.getInstance(FindAvailableTimePeriod.this, id, year, month, day)
                    .show(getChildFragmentManager(), "datePicker");
        }

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            // Other keys return false, so the spinner keeps its normal key handling.
            if (arg1 != KeyEvent.KEYCODE_DPAD_CENTER && arg1 != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            pickDate();
            // Returning true consumes the select keys, both down and up, so the spinner never
            // opens its own dropdown. A single press reports twice, and the one-second window
            // stops it opening two pickers.
            return true;
        }

        @Override
        protected boolean onClick(View view) {
            // Returns true to report the tap as handled.
            pickDate();
            return true;
        }
    }

    /**
     * The duration is picked with a time dialog whose hour and minute are stored as a length and
     * shown through getDurationText, not mDateFormat.
     */
    private class DurationClickedListener extends SpinnerClickedListener implements View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
        long mTimePickerShownAt = 0;

        void showDialog() {
            FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
            if (host == null) {
                return;
            }
            long timeNow = System.currentTimeMillis();
            // Same one-second guard as the date spinners, but kept per listener, so two different
            // spinners can still open dialogs in quick succession.
            if (timeNow - mTimePickerShownAt < 1000) {
                return;
            }
            mTimePickerShownAt = timeNow;

            TimePickerDialog dialog = new TimePickerDialog(host.getActivity(), this,
                    mData.getDurationHour(), mData.getDurationMinute(),
                    android.text.format.DateFormat.is24HourFormat(host.getActivity()));
            dialog.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if (hour == 23 && minute == 59) {
                minute = 59;
            }

            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);

            // Stored as picked, then shown as text. For example, 2 and 15 give hours and minutes
            // text, and 0 and 0 give an empty spinner item.
            mData.setDurationHour(hour);
            mData.setDurationMinute(minute);

            setSpinnerText(mDuration, getDurationText());
        }

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            if (arg1 != KeyEvent.KEYCODE_DPAD_CENTER && arg1 != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            showDialog();
            return true;
        }

        @Override
        protected boolean onClick(View view) {
            showDialog();
            return true;
        }
    }

    /**
     * A new start keeps the working range non-empty by pushing the end forward when needed.
     */
    private class WorkingStartClickedListener extends SpinnerClickedListener implements View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
        long mTimePickerShownAt = 0;

        void showDialog() {
            FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
            if (host == null) {
                return;
            }
            long timeNow = System.currentTimeMillis();
            if (timeNow - mTimePickerShownAt < 1000) {
                return;
            }
            mTimePickerShownAt = timeNow;

            // The dialog opens on the stored start, so editing begins from the current value.
            TimePickerDialog dialog = new TimePickerDialog(host.getActivity(), this,
                    mData.getWorkingStartHour(), mData.getWorkingStartMinute(),
                    android.text.format.DateFormat.is24HourFormat(host.getActivity()));
            dialog.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Leave room for an end time at least one minute later on the same day
            if (hour == 23 && minute == 59) {
                minute = 58;
            }

            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            setSpinnerText(mWorkingStart, mDateFormat.format(time.getTime()));
            mData.setWorkingStartHour(hour);
            mData.setWorkingStartMinute(minute);
            // If the stored end is not after the new start, the end becomes start plus one minute.
            // For example, start 17:30 with end 17:00 sets the end to 17:31. Because of the 23:58
            // cap above, the added minute never reaches the next day.
            if (mData.getWorkingEndHour() < hour
                    || (mData.getWorkingEndHour() == hour && mData.getWorkingEndMinute() <= minute)) {
                time.add(Calendar.MINUTE, 1);
                setSpinnerText(mWorkingEnd, mDateFormat.format(time.getTime()));
                mData.setWorkingEndHour(time.get(Calendar.HOUR_OF_DAY));
                mData.setWorkingEndMinute(time.get(Calendar.MINUTE));
            }
        }

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            if (arg1 != KeyEvent.KEYCODE_DPAD_CENTER && arg1 != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            showDialog();
            return true;
        }

        @Override
        protected boolean onClick(View view) {
            showDialog();
            return true;
        }
    }

    private class WorkingEndClickedListener extends SpinnerClickedListener implements View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
        long mTimePickerShownAt = 0;

        void showDialog() {
            FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
            if (host == null) {
                return;
            }
            long timeNow = System.currentTimeMillis();
            if (timeNow - mTimePickerShownAt < 1000) {
                return;
            }
            mTimePickerShownAt = timeNow;

            TimePickerDialog dialog = new TimePickerDialog(host.getActivity(), this,
                    mData.getWorkingEndHour(), mData.getWorkingEndMinute(),
                    android.text.format.DateFormat.is24HourFormat(host.getActivity()));
            dialog.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            Calendar time = Calendar.getInstance();

            // End must be after start; otherwise use one minute past the start
            int minimalHour = mData.getWorkingStartHour();
            int minimalMinute = mData.getWorkingStartMinute();
            // For example, with a start of 09:00, a picked end of 08:45 becomes 09:01, and a
            // picked 09:00 also becomes 09:01, because an equal time is not accepted.
            if (hour < minimalHour || (hour == minimalHour && minute <= minimalMinute)) {
                time.set(Calendar.HOUR_OF_DAY, mData.getWorkingStartHour());
                time.set(Calendar.MINUTE, mData.getWorkingStartMinute());
                time.add(Calendar.MINUTE, 1);
                hour = time.get(Calendar.HOUR_OF_DAY);
                minute = time.get(Calendar.MINUTE);
            }

            // Sets hour and minute again on the same Calendar so the shown text matches the
            // possibly adjusted pair that is stored.
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            setSpinnerText(mWorkingEnd, mDateFormat.format(time.getTime()));
            mData.setWorkingEndHour(hour);
            mData.setWorkingEndMinute(minute);
        }

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            if (arg1 != KeyEvent.KEYCODE_DPAD_CENTER && arg1 != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            showDialog();
            return true;
        }

        @Override
        public boolean onClick(View view) {
            showDialog();
            return true;
        }
    }

    /**
     * Mirrors the working start listener for the excluded block, with the same 23:58 cap and the
     * same push of the end.
     */
    private class ExcludeStartClickedListener extends SpinnerClickedListener implements View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
        long mTimePickerShownAt = 0;

        void showDialog() {
            FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
            if (host == null) {
                return;
            }
            long timeNow = System.currentTimeMillis();
            if (timeNow - mTimePickerShownAt < 1000) {
                return;
            }
            mTimePickerShownAt = timeNow;

            TimePickerDialog dialog = new TimePickerDialog(host.getActivity(), this,
                    mData.getExcludeStartHour(), mData.getExcludeStartMinute(),
                    android.text.format.DateFormat.is24HourFormat(host.getActivity()));
            dialog.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Leave room for an end time at least one minute later on the same day
            if (hour == 23 && minute == 59) {
                minute = 58;
            }

            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            setSpinnerText(mExcludeStart, mDateFormat.format(time.getTime()));
            mData.setExcludeStartHour(hour);
            mData.setExcludeStartMinute(minute);
            // For example, an exclude start of 12:00 with an end of 11:30 moves the end to 12:01.
            // The exclude range is compared only with itself, not with the working hours.
            if (mData.getExcludeEndHour() < hour
                    || (mData.getExcludeEndHour() == hour && mData.getExcludeEndMinute() <= minute)) {
                time.add(Calendar.MINUTE, 1);
                setSpinnerText(mExcludeEnd, mDateFormat.format(time.getTime()));
                mData.setExcludeEndHour(time.get(Calendar.HOUR_OF_DAY));
                mData.setExcludeEndMinute(time.get(Calendar.MINUTE));
            }
        }

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            if (arg1 != KeyEvent.KEYCODE_DPAD_CENTER && arg1 != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            showDialog();
            return true;
        }

        @Override
        public boolean onClick(View view) {
            showDialog();
            return true;
        }
    }

    /**
     * Mirrors WorkingEndClickedListener but clamps against the exclude start.
     */
    private class ExcludeEndClickedListener extends SpinnerClickedListener implements View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
        long mTimePickerShownAt = 0;

        void showDialog() {
            FindAvailableTimeHost host = (FindAvailableTimeHost) getActivity();
            if (host == null) {
                return;
            }
            long timeNow = System.currentTimeMillis();
            if (timeNow - mTimePickerShownAt < 1000) {
                return;
            }
            mTimePickerShownAt = timeNow;

            TimePickerDialog dialog = new TimePickerDialog(host.getActivity(), this,
                    mData.getExcludeEndHour(), mData.getExcludeEndMinute(),
                    android.text.format.DateFormat.is24HourFormat(host.getActivity()));
            dialog.show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            Calendar time = Calendar.getInstance();

            // End must be after start; otherwise use one minute past the start
            int minimalHour = mData.getExcludeStartHour();
            int minimalMinute = mData.getExcludeStartMinute();
            // For example, an exclude start of 12:00 and a picked end of 12:00 store 12:01.
            if (hour < minimalHour || (hour == minimalHour && minute <= minimalMinute)) {
                time.set(Calendar.HOUR_OF_DAY, mData.getExcludeStartHour());
                time.set(Calendar.MINUTE, mData.getExcludeStartMinute());
                time.add(Calendar.MINUTE, 1);
                hour = time.get(Calendar.HOUR_OF_DAY);
                minute = time.get(Calendar.MINUTE);
            }

            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            setSpinnerText(mExcludeEnd, mDateFormat.format(time.getTime()));
            mData.setExcludeEndHour(hour);
            mData.setExcludeEndMinute(minute);
        }

        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            if (arg1 != KeyEvent.KEYCODE_DPAD_CENTER && arg1 != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            showDialog();
            return true;
        }

        @Override
        public boolean onClick(View view) {
            showDialog();
            return true;
        }
    }

}
