/*
 * A form for creating one absence. The user picks a day, start and end times through spinners that
 * open pickers instead of dropdowns, and can add a subject, a category and a forwarding number, or
 * prefill the form from a stored template. The chosen times live in the
 * startHour/startMinute/endHour/endMinute fields, and each spinner's one-entry adapter only
 * mirrors them. Every handler that changes them calls updateSummary to refresh the summary views.
 * On OK, addAbsence checks the order and length of the times, then addAbsencePartTwo builds an
 * Absence with tags and sends it through Actions, whose callbacks hand the outcome to the host
 * activity. The host must implement CreateAbsenceFragmentHost, and onActivityCreated must have run
 * before any time handler fires, because it sets mDateFormat and mDb.
 */
package com.ralvatia.zymo.calendar.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.canelmas.let.AskPermission;
import com.canelmas.let.DeniedPermission;
import com.canelmas.let.Let;
import com.canelmas.let.LetAspect;
import com.canelmas.let.RuntimePermissionListener;
import com.canelmas.let.RuntimePermissionRequest;
import com.ralvatia.contrib.SpinnerClickedListener;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.DatePickerFragment;
import com.ralvatia.zymo.calendar.data.Absence;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;
import com.ralvatia.zymo.calendar.persistance.AbsenceTemplateDbAdapter;
import com.ralvatia.zymo.calendar.persistance.AbsenceTemplateListAdapter;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.calendar.settings.EditTemplateList;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.phone.DataPicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Takes the server's create-absence callbacks, the date picker's result and the Let permission
 * callbacks itself, so every result of this form comes back to this fragment.
 */
public class CreateAbsenceFragment extends Fragment implements
        Actions.CreateAbsenceCallback, DatePickerFragment.OnDateSetListener, RuntimePermissionListener {
    /**
     * The date, start and end spinners act as buttons: each holds a single-entry adapter with the
     * formatted value, and touch or key events on it open a picker.
     */
    Spinner startView;
    Button setButton, cancelButton;
    Spinner category;
    View categoryLabel;
    Spinner dateButton;
    Spinner endView;
    CheckBox restOfDay;
    CheckBox fromNow;
    EditText subjectView;
    TextView summaryNameView;
    TextView summaryStartView;
    TextView summaryDurationView;
    TextView summaryForwardView;
    View summaryDescriptionForwardView;
    DateFormat mDateFormat;

    View forwardTitle;
    EditText forward;
    View browseForward;

    /**
     * Times of day in 24-hour form; these fields, not the spinner labels, are what updateSummary
     * and addAbsence read, while the day itself comes from mDate.
     */
    int startHour;
    int startMinute;
    int endHour;
    int endMinute;

    /**
     * Only the date fields of this value matter, because addAbsence overwrites hour and minute
     * with the start and end fields.
     */
    Date mDate;

    /**
     * Opened in onActivityCreated and closed in onDestroy; the template adapter is rebuilt each
     * time the template menu item is chosen and is read back by TemplateSelected.
     */
    AbsenceTemplateDbAdapter mDb;
    AbsenceTemplateListAdapter mTemplateAdapter;
    /**
     * Menu item id for the template chooser; onOptionsItemSelected passes every other id to the
     * superclass.
     */
    private final static int CHOOSE_TEMPLATE = 80;

    // Join point describing the execution of selectNumberFromPhonebook for the Let aspect
    private static JoinPoint.StaticPart phonebookJoinPoint;

    static {
        // Runs once when the class loads, so the join point exists before the first call to
        // selectNumberFromPhonebook.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // Builds the static description of selectNumberFromPhonebook that Factory.makeJP pairs
        // with the fragment instance on every call.
        Factory factory = new Factory("CreateAbsenceFragment.java", CreateAbsenceFragment.class);
        phonebookJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "selectNumberFromPhonebook",
                        "com.ralvatia.zymo.calendar.user.CreateAbsenceFragment", "", "", "", "void"), 774);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.absence_create, container, false);

        restOfDay = (CheckBox) v.findViewById(R.id.rest_of_day);

        startView = (Spinner) v.findViewById(R.id.start_time);

        fromNow = (CheckBox) v.findViewById(R.id.from_now);

        endView = (Spinner) v.findViewById(R.id.end_time);

        subjectView = (EditText) v.findViewById(R.id.subject);

        dateButton = (Spinner) v.findViewById(R.id.date);

        summaryNameView = (TextView) v.findViewById(R.id.summaryName);
        summaryStartView = (TextView) v.findViewById(R.id.summaryStartTime);
        summaryDurationView = (TextView) v.findViewById(R.id.summaryDuration);
        summaryDescriptionForwardView =  v.findViewById(R.id.summaryDescriptionForwarding);
        summaryForwardView = (TextView) v.findViewById(R.id.summaryForwarding);

        setButton = (Button) v.findViewById(R.id.set);
        cancelButton = (Button) v.findViewById(R.id.cancel);

        category = (Spinner) v.findViewById(R.id.category);
        categoryLabel = v.findViewById(R.id.categoryLabel);

        forwardTitle = v.findViewById(R.id.forwardLabel);
        forward = (EditText) v.findViewById(R.id.forward);
        browseForward = v.findViewById(R.id.browse);

        // These listeners act only when a box becomes checked; unchecking leaves the times as they
        // are.
        restOfDay.setOnCheckedChangeListener(new RestOfDayCheckedChanged());
        fromNow.setOnCheckedChangeListener(new FromNowCheckedChanged());

        // One listener object serves both touch and key events, so the debounce in pickDate covers
        // both kinds of input.
        final DateButtonListener dateListener = new DateButtonListener();
        dateButton.setOnTouchListener(dateListener);
        dateButton.setOnKeyListener(dateListener);

        final StartClickedListener startClickedListener = new StartClickedListener();
        startView.setOnTouchListener(startClickedListener);
        startView.setOnKeyListener(startClickedListener);

        final EndClickedListener endClickedListener = new EndClickedListener();
        endView.setOnTouchListener(endClickedListener);
        endView.setOnKeyListener(endClickedListener);

        setButton.setOnClickListener(new OkButtonClickedListener());
        cancelButton.setOnClickListener(new CancelButtonClickedListener());
        browseForward.setOnClickListener(new BrowseForwardListener());

        // Without this, onCreateOptionsMenu is not called and the template item never appears.
        setHasOptionsMenu(true);

        // Only onTextChanged is used, so the summary's forwarding line follows every edit of the
        // forward field.
        forward.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
                updateSummary();
			}});

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement CreateAbsenceFragmentHost or this cast throws; when
        // detached the method returns early and leaves mDb and mDateFormat unset.
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        mDb = new AbsenceTemplateDbAdapter(host.getActivity()).open();

        final Calendar calendar = Calendar.getInstance();

        // Uses the device's 12- or 24-hour setting, so all time labels follow the user's clock
        // format.
        mDateFormat = android.text.format.DateFormat.getTimeFormat( host.getActivity() );

        // Defaults: start now, end 30 minutes later, e.g. 09:10 gives a start of 09:10 and an end
        // of 09:40.
        setStartViewText(mDateFormat.format(calendar.getTime()));

        startHour = calendar.get(Calendar.HOUR_OF_DAY);
        startMinute = calendar.get(Calendar.MINUTE);

        calendar.add(Calendar.MINUTE, 30);

        setEndViewText(mDateFormat.format(calendar.getTime()));

        endHour = calendar.get(Calendar.HOUR_OF_DAY);
        endMinute = calendar.get(Calendar.MINUTE);

        // The host decides the initial day; later changes come only through onDateSet.
        mDate = host.getSelectedDate();
        setDateButtonText();

        AppCompatActivity context = host.getActivity();
        Auth auth = Auth.getInstance(context);
        // Server-known categories from Auth; setCategories hides the selector when there are none.
        Collection<KeyVal<String>> categories = auth.getCategories();
        setCategories(context, categories);
    }

    /**
     * Slot 0 of the array is a "no category" entry with an empty id, so real categories fill slots
     * 1 to n; the pre-increment puts the first one at 1, e.g. two categories give an array of
     * three entries.
     */
    private void setCategories(Context context, Collection<KeyVal<String>> categories) {
        if ( categories.size()==0 ) {
            category.setVisibility(View.GONE);
            categoryLabel.setVisibility(View.GONE);
        } else {
            Category[] categoryArray = new Category[categories.size()+1];
            categoryArray[0] = new Category("", getString(R.string.no_category));
            int i=0;

            for ( KeyVal<String> category: categories ) {
                categoryArray[ ++i ] = new Category( category.getKey(), category.getVal() );
            }
            ArrayAdapter<Category> arrayAdapter = new ArrayAdapter<Category>( context, android.R.layout.simple_spinner_item, categoryArray );
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            category.setAdapter(arrayAdapter);
        }
    }

    /**
     * Spinner item whose label comes from toString and whose id is sent as a tag in
     * addAbsencePartTwo.
     */
    class Category {
        String id;
        String description;
        public Category( String id, String description ) {
            this.id = id;
            this.description = description;
        }
        @Override
        public String toString() {
            return description;
        }
        public String getId() {
            return id;
        }
    }

    /**
     * Rereads the user's name and mobile number on every resume; mMobileNumber feeds the "mobile"
     * template keyword and the own-number forwarding choice.
     */
    @Override
    public void onResume() {
        super.onResume();
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        final Cursor user = host.getUserDb().fetchUser( host.getUid() );
        final String name = user.getString(user
                .getColumnIndex("name"));
        mMobileNumber = user.getString(user.getColumnIndex("mobile"));
        user.close();

        summaryNameView.setText(name);

        // Clearing the text as well as hiding the field keeps updateSummary from showing a
        // forwarding line and keeps addAbsencePartTwo from adding a forward tag.
        if ( !host.canAbsenceForward() ) {
            forward.setText("");
            forward.setVisibility(View.GONE);
            forwardTitle.setVisibility(View.GONE);
            browseForward.setVisibility(View.GONE);
        }

        updateSummary();
    }

    /**
     * Closes the adapter opened in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        mDb.close();
        super.onDestroy();
    }

    /**
     * Replaces the adapter instead of editing it, because the spinner only displays its single
     * entry; it does nothing while detached.
     */
    void setStartViewText(final String text) {
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( host.getActivity(), R.layout.dummy_spinner_item, new String[]{text} );
        startView.setAdapter( adapter );
    }

    void setEndViewText(final String text) {
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( host.getActivity(), R.layout.dummy_spinner_item, new String[]{text} );
        endView.setAdapter( adapter );
    }

    /**
     * Both times are placed on the same calendar day, so the duration is a plain difference, e.g.
     * 09:15 to 10:45 gives 5,400,000 ms; the seconds and milliseconds left from now are the same
     * in both and cancel out.
     */
    private void updateSummary() {
        final Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);

        summaryStartView.setText(mDateFormat.format(cal.getTime()));

        final long startTime = cal.getTimeInMillis();

        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);

        final long endTime = cal.getTimeInMillis();

        final String friendlyDuration = DateTools.formatDuration(endTime - startTime, this.getResources() );

        summaryDurationView.setText(friendlyDuration);

        // The forwarding summary line and its label appear only while the forward field has text.
        final int visibility = forward.getText().length()>0 ? View.VISIBLE : View.GONE;

        if (  visibility==View.VISIBLE ) {
             summaryForwardView.setText(forward.getText());
        }

        summaryForwardView.setVisibility(visibility);
        summaryDescriptionForwardView.setVisibility(visibility);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.add(0, CHOOSE_TEMPLATE, 0, R.string.choose_template);
        item.setIcon(R.drawable.ic_action_paste);

        // Keeps the template action in the bar rather than in the overflow menu.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return false;
        if (item.getItemId()!=CHOOSE_TEMPLATE) {
            return super.onOptionsItemSelected(item);
        }
        // The cursor stays open while the dialog shows its rows and is closed by the dismiss
        // listener below, so its lifetime is tied to the dialog.
        final Cursor cursor = mDb.fetchAllItems();

        mTemplateAdapter = new AbsenceTemplateListAdapter(
                host.getActivity(), cursor,
                R.string.absence_edit_templates);

        final AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setTitle(R.string.calendar_templates);
        // The adapter is kept in a field so TemplateSelected can look up the chosen row by
        // position.
        builder.setAdapter(mTemplateAdapter, new TemplateSelected());
        final AlertDialog templateDialog = builder.show();
        templateDialog.setOnDismissListener(d -> cursor.close());

        return true;
    }

    /**
     * Copies a template into the form; the adapter's last row is the edit-templates entry and
     * opens EditTemplateList instead.
     */
    class TemplateSelected implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
            if ( host==null ) return;
            if( which == mTemplateAdapter.getCount()-1 ) {
                // It's the add template view
                final Intent templates = new Intent(host.getActivity(),
                        EditTemplateList.class);

                startActivity( templates );
            } else {
                final AbsenceTemplate selected = (AbsenceTemplate) mTemplateAdapter
                        .getItem(which);

                subjectView.setText( selected.getSubject() );

                final Calendar cal = Calendar.getInstance();

                // A start containing a colon is a fixed "H:MM" time, e.g. "8:30" gives startHour 8
                // and startMinute 30; any other value means start now.
                if( selected.getStartTime().contains(":") ) {
                    fromNow.setChecked(false);
                    final String startAt[] = selected.getStartTime().split(":");
                    startHour = Integer.parseInt(startAt[0]);
                    startMinute = Integer.parseInt(startAt[1]);

                    cal.set(Calendar.HOUR_OF_DAY, startHour );
                    cal.set(Calendar.MINUTE, startMinute );

                    setStartViewText( mDateFormat.format(cal.getTime()) );
                } else {
                    // If the box was unchecked, checking it runs FromNowCheckedChanged, which also
                    // relabels the start and may move the end; the start fields are then set to
                    // the current time here.
                    fromNow.setChecked(true);
                    startHour = cal.get(Calendar.HOUR_OF_DAY);
                    startMinute = cal.get(Calendar.MINUTE);
                }

                // A duration with a colon is "H:MM" added to the start held in cal. Otherwise
                // restOfDay is checked, and its listener sets the end to 23:59 if the box was
                // unchecked.
                if( selected.getDuration().contains(":") ) {
                    restOfDay.setChecked(false);
                    final String duration[] = selected.getDuration().split(":");
                    final int durationHours = Integer.parseInt(duration[0]);
                    final int durationMinutes = Integer.parseInt(duration[1]);

                    // cal holds the start time, so just add the duration on.
                    cal.add(Calendar.HOUR, durationHours );
                    cal.add(Calendar.MINUTE, durationMinutes );

                    // An end that wrapped past midnight or equals the start is clamped to 23:59,
                    // e.g. start 22:00 plus 3:00 gives 01:00, which becomes 23:59.
                    if( cal.get(Calendar.HOUR_OF_DAY) < startHour
                            || cal.get(Calendar.HOUR_OF_DAY) == startHour
                            && cal.get(Calendar.MINUTE) <= startMinute ) {
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                    }

                    setEndViewText( mDateFormat.format(cal.getTime()) );

                    endHour = cal.get(Calendar.HOUR_OF_DAY);
                    endMinute = cal.get(Calendar.MINUTE);
                } else {
                    restOfDay.setChecked(true);
                }

                final String templateForward = selected.getForward();
                // The keyword "mobile" stands for the user's own number read in onResume and is
                // inserted without formatNumber; any other value is copied literally.
                if (templateForward.equals( "mobile" ) ) {
                    forward.setText( mMobileNumber );
                } else {
                    forward.setText( templateForward );
                }

                updateSummary();
            }
        }
    }

    /**
     * Opens the date picker; a second request within 1000 ms of the last one is ignored, so
     * several events in quick succession open only one picker.
     */
    private class DateButtonListener extends SpinnerClickedListener implements
            View.OnKeyListener {
        long mDateClickTime = 0;

        public void pickDate() {
            CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
            if ( host==null ) return;
            if (System.currentTimeMillis() - mDateClickTime < 1000)
                return;
            mDateClickTime = System.currentTimeMillis();

            final Calendar calendar = Calendar.getInstance();
            // The picker opens on the current mDate; the request code 0 is passed along but
            // onDateSet does not read it.
            calendar.setTime(mDate);

            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);

                final DatePickerFragment datePickerFragment = DatePickerFragment
                        .getInstance(CreateAbsenceFragment.this, 0, year, month,
                                day);
                datePickerFragment.show(getChildFragmentManager(),
                        "datePicker");
        }

        /**
         * Any key event on the focused spinner, down or up, opens the picker and is consumed; the
         * debounce keeps a down/up pair from opening two.
         */
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            pickDate();
            return true;
        }

        @Override
        protected boolean onClick(final View v) {
            pickDate();
            return true;
        }
    }

    /**
     * Calendar.getInstance keeps the current time of day, which does not matter because addAbsence
     * overwrites hour and minute; monthOfYear is zero-based like Calendar.MONTH.
     */
    @Override
    public void onDateSet(final DatePicker view, final int requestCode,
            final int year, final int monthOfYear, final int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        mDate = calendar.getTime();

        setDateButtonText();
    }

    /**
     * Uses the full date style of java.text's default locale, not the device time format used for
     * the hour labels.
     */
    void setDateButtonText() {
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        final String text = DateFormat.getDateInstance(DateFormat.FULL).format(mDate);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( host.getActivity(), R.layout.dummy_spinner_item, new String[]{text} );
        dateButton.setAdapter( adapter );
    }

    /**
     * Opens a time picker preset to the current end, with the same one-second debounce as the date
     * button.
     */
    private class EndClickedListener extends SpinnerClickedListener implements
            View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
        private long mEndTimePickerShownAt;

        void showDialog() {
            CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
            if ( host==null ) return;
            if (System.currentTimeMillis() - mEndTimePickerShownAt < 1000)
                return;
            mEndTimePickerShownAt = System.currentTimeMillis();

                final TimePickerDialog dialog = new TimePickerDialog(host.getActivity(),
                        this, endHour, endMinute, android.text.format.DateFormat.is24HourFormat(host.getActivity()));
                dialog.show();
        }

        @Override
        public void onTimeSet(final TimePicker view, int hourOfDay,
                int minute) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            // An end at or before the start becomes one minute after the start, e.g. start 10:00
            // and a picked 09:30 give 10:01.
            if( hourOfDay < startHour || hourOfDay==startHour && minute<=startMinute ) {
                // We better disallow absences < 1 min.
                cal.set(Calendar.HOUR_OF_DAY, startHour);
                cal.set(Calendar.MINUTE, startMinute);
                cal.add(Calendar.MINUTE, 1);
                hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            }
            setEndViewText(mDateFormat.format(cal.getTime()));
            endHour = hourOfDay;
            endMinute = minute;
            // Choosing an end by hand ends rest-of-day mode; unchecking does not fire the
            // listener's 23:59 logic.
            restOfDay.setChecked(false);

            updateSummary();
        }

        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            showDialog();
            return true;
        }

        @Override
        protected boolean onClick(final View v) {
            showDialog();
            return true;
        }
    }

    /**
     * Opens a time picker preset to the current start. Its onTouch override acts only on ACTION_UP
     * and consumes every touch, so the spinner never opens its own dropdown.
     */
    private class StartClickedListener extends SpinnerClickedListener implements
            View.OnKeyListener, TimePickerDialog.OnTimeSetListener {

        long mStartTimePickerShownAt = 0;

        void showDialog() {
            CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
            if ( host==null ) return;
            if (System.currentTimeMillis() - mStartTimePickerShownAt < 1000)
                return;
            mStartTimePickerShownAt = System.currentTimeMillis();

                final TimePickerDialog dialog = new TimePickerDialog(host.getActivity(),
                        this, startHour, startMinute, android.text.format.DateFormat.is24HourFormat(host.getActivity()));
                dialog.show();
        }

        @Override
        public void onTimeSet(final TimePicker view, int hourOfDay,
                int minute) {
            // 23:59 is lowered to 23:58 so there is still room for an end at least one minute
            // later.
            if( hourOfDay==23 && minute==59 ) {
                minute = 58;
            }
            // The differences may be negative, e.g. 09:45 to 10:15 gives +1 hour and -30 minutes,
            // and adding both still shifts the end by 30 minutes.
            final int startDiffHours = hourOfDay - startHour;
            final int startDiffMinutes = minute - startMinute;
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            setStartViewText(mDateFormat.format(cal.getTime()));
            startHour = hourOfDay;
            startMinute = minute;

            // Moves the end by the same shift as the start so the duration stays, e.g. 09:00-10:00
            // moved to 11:30 ends at 12:30; with rest-of-day checked the end stays at 23:59.
            if ( !restOfDay.isChecked() ) {
                // Also update end clock
                cal.set(Calendar.HOUR_OF_DAY, endHour);
                cal.set(Calendar.MINUTE, endMinute);
                cal.add(Calendar.HOUR_OF_DAY, startDiffHours);
                cal.add(Calendar.MINUTE, startDiffMinutes);
                // A shifted end that wrapped past midnight is clamped, e.g. 09:00-17:00 moved to
                // 20:00 would end at 04:00 and becomes 23:59.
                if( cal.get(Calendar.HOUR_OF_DAY) < hourOfDay ) {
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                }
                setEndViewText(mDateFormat.format(cal.getTime()));
                endHour = cal.get(Calendar.HOUR_OF_DAY);
                endMinute = cal.get(Calendar.MINUTE);
            }
            // An explicit start ends from-now mode.
            fromNow.setChecked(false);

            updateSummary();
        }

        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            showDialog();
            return true;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDialog();
            }
            // always need to consume the event
            return true;
        }

        @Override
        protected boolean onClick(final View v) {
            showDialog();
            return true;
        }
    }

    /**
     * Checking sets the end to 23:59 of the current day and refreshes the summary.
     */
    class RestOfDayCheckedChanged implements
            CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                final boolean isChecked) {
            if (isChecked) {
                final Calendar cal = Calendar.getInstance();

                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                setEndViewText(mDateFormat.format(cal.getTime()));
                endHour = cal.get(Calendar.HOUR_OF_DAY);
                endMinute = cal.get(Calendar.MINUTE);

                updateSummary();
            }
        }
    }

    /**
     * On check, start becomes now, with 23:59 lowered to 23:58. The end moves unless now's hour
     * equals the end hour with now still before the end. It then becomes now + 30 minutes, clamped
     * to 23:59 if it wrapped, e.g. 23:40 gives 00:10, which becomes 23:59.
     */
    class FromNowCheckedChanged implements
            CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                final boolean isChecked) {
            if (isChecked) {
                final Calendar cal = Calendar.getInstance();
                if( cal.get(Calendar.HOUR_OF_DAY)==23 && cal.get(Calendar.MINUTE)==59) {
                    cal.set(Calendar.MINUTE, 58);
                }

                startHour = cal.get(Calendar.HOUR_OF_DAY);
                startMinute = cal.get(Calendar.MINUTE);
                setStartViewText(mDateFormat.format(cal.getTime()));

                if( cal.get(Calendar.HOUR_OF_DAY) != endHour || cal.get(Calendar.MINUTE) >= endMinute ) {
                    cal.add(Calendar.MINUTE, 30);
                    // It could have gone to e.g. 00:25
                    if( cal.get(Calendar.HOUR_OF_DAY) < startHour ) {
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                    }
                    endHour = cal.get(Calendar.HOUR_OF_DAY);
                    endMinute = cal.get(Calendar.MINUTE);
                    setEndViewText(mDateFormat.format(cal.getTime()));

                    updateSummary();
                }
                
            }
        }
    }

    private class OkButtonClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            addAbsence();
        }
    }

    /**
     * Validates the chosen times and either shows an error, asks for confirmation, or submits
     * through addAbsencePartTwo.
     */
    void addAbsence() {
        final Calendar beginCal;
        final Calendar endCal;
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        beginCal = Calendar.getInstance();
        beginCal.setTime(mDate);
        beginCal.set(Calendar.HOUR_OF_DAY, startHour);
        beginCal.set(Calendar.MINUTE, startMinute);
        final Date beginHour = beginCal.getTime();

        // Cloning keeps the end on the same day as the begin, so only hour and minute differ.
        endCal = (Calendar) beginCal.clone();

        endCal.set(Calendar.HOUR_OF_DAY, endHour);
        endCal.set(Calendar.MINUTE, endMinute);
        // From here beginHour and endHour name the Date locals; the line above still read the int
        // field, because this declaration only starts shadowing it here.
        final Date endHour = endCal.getTime();


        // if the end date is before the begin date show an error
        if (endHour.getTime() < beginHour.getTime()) {
            final String dialogBody = getString(R.string.trying_to_create_absence_with_end_time_before_begin_time);

            final AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
            builder.setMessage(dialogBody)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        // also check for absences of about a minute
        else if( endHour.getTime() < beginHour.getTime() + 60001 ) {
            final String dialogBody = getString(R.string.are_you_sure_you_want_to_create_absence_of_duration_one_minute);

            final AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
            builder.setMessage(dialogBody)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    addAbsencePartTwo( beginCal, beginHour, endHour);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            addAbsencePartTwo( beginCal, beginHour, endHour );
        }
    }

    /**
     * Builds the Absence from the form and sends it. beginCal is changed here, but beginHour is a
     * Date captured earlier, so it only moves when from-now reassigns it.
     */
    void addAbsencePartTwo(final Calendar beginCal, Date beginHour, Date endHour)  {
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        final Actions actions = ActionsFactory.createInstance(Auth.getInstance(host.getActivity()));

        String subject = subjectView.getText().toString();

        // if the subject is all spaces or not set at all we let it be the default value
        // which is the hint of to the subject field
        if (subject.trim().length() == 0) {
            // A blank subject is replaced by the field's hint text.
            subject = subjectView.getHint().toString();
        }

        // Rest-of-day runs before from-now because both reuse beginCal: the end is taken at 23:59
        // first, then from-now sets hour and minute for the begin.
        if( restOfDay.isChecked() ) {
            beginCal.set(Calendar.HOUR_OF_DAY, 23);
            beginCal.set(Calendar.MINUTE, 59);
            endHour = beginCal.getTime();
        }
        if( fromNow.isChecked() ) {
            // From-now uses the time of submission, not the time the box was checked.
            final Calendar cal = Calendar.getInstance();
            beginCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
            beginCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
            beginHour = beginCal.getTime();
        }

        List<String> tags = new ArrayList<String>();
        // The forward tag needs the field both visible and non-empty, so a host that cannot
        // forward never sends one.
        if ( forward.getVisibility()==View.VISIBLE &&
                forward.getText().length()>0 ) {
            tags.add("absence_forward:" + forward.getText());
        }
        // Position 0 is the "no category" entry, so a category tag is added only for a real
        // selection.
        if ( category.getSelectedItemPosition()>0 ) {
            tags.add( ((Category)category.getSelectedItem()).getId() );
        }

        final Absence absence = new Absence(host.getUid(), subject,
                beginHour, endHour, tags);
        // The result arrives later through absenceCreated or createAbsenceError on this fragment.
        actions.addAbsence(this, absence);
    }

    private class CancelButtonClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
            if ( host==null ) return;
            host.cancelAbsenceClicked();
        }
    }

    /**
     * Success is passed on to the host, which decides what happens to the form.
     */
    @Override
    public void absenceCreated() {
        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        host.absenceCreated();
    }

    /**
     * OFFLINE gets its own message and every other error a generic one; both offer a retry.
     */
    @Override
    public void createAbsenceError(final GKError errorKey) {
        String dialogBody;

        CreateAbsenceFragmentHost host = (CreateAbsenceFragmentHost)getActivity();
        if ( host==null ) return;
        if (errorKey == GKError.OFFLINE) {
            dialogBody = getString(R.string.device_is_offline);
        } else {
            dialogBody = getResources().getString(
                    R.string.absence_failed_creating_absence);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setMessage(dialogBody)
                .setCancelable(true)
                .setPositiveButton(R.string.retry,
                        new RetryCreateAbsenceOnClick())
                .setNegativeButton(android.R.string.cancel,
                        new CancelCreateAbsenceOnClick());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    class RetryCreateAbsenceOnClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Retrying reruns addAbsence with the current form values, so the time checks and
            // their dialogs apply again.
            addAbsence();
            dialog.dismiss();
        }
    }

    class CancelCreateAbsenceOnClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Only closes the dialog; the form keeps its values.
            dialog.cancel();
        }
    }

    /**
     * Set in onResume and null until then.
     */
    String mMobileNumber;

    /**
     * Lets the user choose a forwarding source; the switch positions must line up with the entries
     * of absence_forward_sources, and other positions do nothing.
     */
    private class BrowseForwardListener implements View.OnClickListener {

        public void onClick(final View v) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.forward_select_number_from);

            dialog.setItems(R.array.absence_forward_sources,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                selectMobileNumber();
                                break;
                            case 1:
                                selectNumberFromZymo();
                                break;
                            case 2: selectNumberFromPhonebook(); break;
                            }
                        }
                    });

            dialog.create().show();
        }

        private void selectMobileNumber() {
            forward.setText( formatNumber( mMobileNumber ) );
        }

        /**
         * DataPicker returns its choice as the "number" extra, which onActivityResult reads under
         * PICK_COLLEAGUE.
         */
        private void selectNumberFromZymo() {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Intent i = new Intent(activity, DataPicker.class);
            i.putExtra("dataType", "number");
            startActivityForResult(i, PICK_COLLEAGUE);
        }
    }

    /**
     * A leading "00" becomes "+", e.g. "0012" gives "+12"; every other number is returned
     * unchanged.
     */
    public static String formatNumber(final String number) {
        if (number.startsWith("00")) {
            return "+" + number.substring(2);
        } else {
            return number;
        }
    }

    // Runs the body through the Let aspect, which asks for the contacts permission first.
    @AskPermission("android.permission.READ_CONTACTS")
    private void selectNumberFromPhonebook() {
        // The state array order, fragment first and join point second, must match the indexes
        // PhonebookPickClosure.run reads; the closure runs the body only when the aspect proceeds.
        try {
            JoinPoint joinPoint = Factory.makeJP(phonebookJoinPoint, this, this);
            LetAspect aspect = LetAspect.aspectOf();
            Object[] state = {this, joinPoint};
            aspect.annotatedMethods(new PhonebookPickClosure(state).linkClosureAndJoinPoint(69904), this);
        } catch (Throwable throwable) {
            // Passes any throwable from the aspect on unchanged, checked or not, instead of
            // wrapping it.
            throw rethrow(throwable);
        }
    }

    /**
     * Static and taking the fragment so the closure can call it; the pick type lists phone-number
     * rows, and the chosen row comes back to onActivityResult under PICK_CONTACT.
     */
    static final void selectNumberFromPhonebookBody(CreateAbsenceFragment fragment, JoinPoint joinPoint) {
        final Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/phone_v2");
        fragment.startActivityForResult(i, PICK_CONTACT);
    }

    /**
     * OK retries the pending permission request; the dialog has no other button, so closing it
     * leaves the request unanswered.
     */
    @Override
    public void onShowPermissionRationale(List<String> permissions, final RuntimePermissionRequest request) {
        FragmentActivity activity = this.getActivity();
        if (activity == null) return;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.rationale_absence_read_contacts_title);
        builder.setMessage(R.string.rationale_absence_read_contacts_reason);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> request.retry());
        builder.create().show();
    }

    /**
     * A denial only shows a toast; the forward field keeps its text.
     */
    @Override
    public void onPermissionDenied(List<DeniedPermission> permissions) {
        FragmentActivity activity = this.getActivity();
        if (activity == null) return;
        Toast.makeText(activity, R.string.access_denied_by_user, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the permission result to Let, which then runs the body or reports a denial through the
     * callbacks above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Let.handle(this, requestCode, permissions, grantResults);
    }

    /**
     * Request codes for the two pickers; onActivityResult ignores any other code.
     */
    private static final int PICK_CONTACT = 81;
    private static final int PICK_COLLEAGUE = 82;

    /**
     * Both branches run only on RESULT_OK and pass the number through formatNumber before putting
     * it in the forward field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity == null) return;
        switch (requestCode) {
        case PICK_CONTACT:
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // The picked URI points at one phone row, so only the first row's NUMBER column is
                // read, and the cursor is closed afterwards.
                Cursor c = activity.getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {
                    final String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (number != null) {
                        forward.setText( formatNumber( number ) );
                    }
                }
                c.close();
            }
            break;
        case PICK_COLLEAGUE:
            if (resultCode == Activity.RESULT_OK) {
                String number = data.getStringExtra("number");
                if (number != null) {
                    forward.setText( formatNumber( number ) );
                }
            }
            break;
        }
    }

    /**
     * The cast to T is erased at run time, so the original throwable is thrown as is; the
     * RuntimeException return type lets a caller write "throw rethrow(...)" and satisfy the
     * compiler.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
