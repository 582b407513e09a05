/*
 * An activity that edits one absence template's description, subject, start time, duration and
 * forward flag, then hands the edits back to its caller as result extras without writing them
 * anywhere. onCreate takes the starting values from the launching intent's extras when id is
 * negative, or from a database row fetched by id otherwise, then fills the views and wires the
 * listeners. The start and duration spinners only display text: touching them or pressing a key on
 * them opens a TimePickerDialog. The dialog's callback updates the shared hour and minute fields
 * and unchecks the matching "from now" or "rest of day" box. Create packs those fields into the
 * result, Delete sends only the id with a delete flag, and both then finish the activity.
 */
package com.ralvatia.zymo.calendar.settings;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.TextBoxHinter;
import com.ralvatia.zymo.calendar.persistance.AbsenceTemplateDbAdapter;

import java.text.DateFormat;
import java.util.Calendar;

public class TemplateEditor extends AppCompatActivity {

	/**
	 * Result-bundle key that marks a removal; Delete sets it to true, while Create leaves it out,
	 * so the caller can tell the two results apart.
	 */
	public static final String DELETE = "delete";
	EditText nameView;
	TextBoxHinter nameHinter;
	EditText subjectView;
	TextBoxHinter subjectHinter;
	DateFormat mDateFormat;
	Spinner startView;
	Spinner durationView;
	CheckBox fromNow;
	CheckBox restOfDay;
	CheckBox forwardToMobile;
	Button createButton;
	/**
	 * Start time in 24-hour form; Create writes it as "HH:MM" only while fromNow is unchecked.
	 */
	int startHour;
	int startMinute;
	/**
	 * Duration is picked with a 24-hour time picker, so it holds 0 to 23 hours; the picker
	 * callback rejects 0:00.
	 */
	int durationHour;
	int durationMinute;
	/**
	 * A negative id means a new template whose values come from the intent extras; any other id is
	 * the database row to load.
	 */
	int id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String description;
		String subject;
		String start;
		String duration;
		String forward;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.absence_template_edit);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		id = extras.getInt("id");
		mDateFormat = android.text.format.DateFormat.getTimeFormat(this);
		if (id < 0) {
			description = extras.getString("description");
			subject = extras.getString("subject");
			start = extras.getString("start");
			duration = extras.getString("duration");
			forward = extras.getString("forward");
			setTitle(getString(R.string.calendar_new_template));
		}
		else {
			AbsenceTemplateDbAdapter mDbHelper = new AbsenceTemplateDbAdapter(this).open();
			// Values are read from the cursor's current row, and both the cursor and the adapter
			// are closed before the strings are used below.
			Cursor cursor =	mDbHelper.fetchItem(Integer.toString(id));
			description = cursor.getString( cursor.getColumnIndex("description") );
			subject = cursor.getString( cursor.getColumnIndex("subject") );
			start = cursor.getString( cursor.getColumnIndex("start") );
			duration = cursor.getString( cursor.getColumnIndex("duration") );
			forward = cursor.getString( cursor.getColumnIndex("forward") );
			cursor.close();
			mDbHelper.close();
			setTitle(subject);
		}
		// "09:30" splits into two parts, while an empty string gives one part, so the else
		// branches below treat an empty start as "from now" and an empty duration as "rest of
		// day".
		String[] startSplit = start.split(":");
		String[] durationSplit = duration.split(":");
		nameView = (EditText) findViewById(R.id.name);
		subjectView = (EditText) findViewById(R.id.subject);
		startView = (Spinner) findViewById(R.id.start_time);
		durationView = (Spinner) findViewById(R.id.duration);
		fromNow = (CheckBox) findViewById(R.id.from_now);
		restOfDay = (CheckBox) findViewById(R.id.rest_of_day);
		forwardToMobile = (CheckBox) findViewById(R.id.forward_to_mobile);
		nameHinter = (TextBoxHinter) findViewById(R.id.name_hint);
		subjectHinter = (TextBoxHinter) findViewById(R.id.subject_hint);

		nameView.setText(description);
		subjectView.setText(subject);

		nameHinter.setTextView(nameView);
		subjectHinter.setTextView(subjectView);

		createButton = (Button) findViewById(R.id.add);
		Button removeButton = (Button) findViewById(R.id.delete);
		// Any id other than -1 relabels the buttons as update and remove.
		if ( id != -1 ) {
			createButton.setText(R.string.calendar_actions_update);
			removeButton.setText(R.string.calendar_actions_remove);
		}
		createButton.setOnClickListener(new Create());
		removeButton.setOnClickListener(new Delete());

		StartClickedListener startClickedListener = new StartClickedListener();
		startView.setOnTouchListener(startClickedListener);
		startView.setOnKeyListener(startClickedListener);

		DurationClickedListener durationClickedListener = new DurationClickedListener();
		durationView.setOnTouchListener(durationClickedListener);
		durationView.setOnKeyListener(durationClickedListener);

		// This one Calendar serves both displays; only its hour and minute are set, so the date
		// stays today.
		Calendar time = Calendar.getInstance();
		if (startSplit.length == 2) {
			startHour = Integer.parseInt(startSplit[0]);
			startMinute = Integer.parseInt(startSplit[1]);
			fromNow.setChecked(false);
			time.set(Calendar.HOUR_OF_DAY, startHour);
			time.set(Calendar.MINUTE, startMinute);
		} else {
			startHour = time.get(Calendar.HOUR_OF_DAY);
			startMinute = time.get(Calendar.MINUTE);
			fromNow.setChecked(true);
		}
		setStartViewText(mDateFormat.format(time.getTime()));
		if (durationSplit.length == 2) {
			durationHour = Integer.parseInt(durationSplit[0]);
			durationMinute = Integer.parseInt(durationSplit[1]);
			time.set(Calendar.HOUR_OF_DAY, durationHour);
			time.set(Calendar.MINUTE, durationMinute);
			restOfDay.setChecked(false);
		} else {
			// This is display text only while rest of day is checked. durationHour and
			// durationMinute are set to match it.
			durationHour = 1;
			durationMinute = 0;
			time.set(Calendar.HOUR_OF_DAY, 1);
			time.set(Calendar.MINUTE, 0);
			restOfDay.setChecked(true);
		}
		// 1:00 becomes 3,600,000 ms before DateTools formats it.
		setDurationViewText(time);
		// Only the exact value "mobile" checks the box; Create writes back "mobile" or an empty
		// string.
		if (forward.equals("mobile"))
			forwardToMobile.setChecked(true);
		else
			forwardToMobile.setChecked(false);
		nameView.addTextChangedListener(new NameChangedListener());
		// Sets the starting enable state; NameChangedListener keeps it in step as the name is
		// edited.
		createButton.setEnabled(nameView.getText().length()>0);
	}
	/**
	 * Each setContentView variant installs the layout's toolbar as the support action bar, so the
	 * getSupportActionBar call in onCreate, made right after setContentView, returns the toolbar's
	 * bar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	/**
	 * The spinner acts as a read-only field, with an adapter of exactly one string that is
	 * replaced on every update.
	 */
	void setStartViewText(String text) {
		ArrayAdapter<String> a;
		a = new ArrayAdapter<String>(this, R.layout.dummy_spinner_item, new String[] {text} );
		startView.setAdapter(a);
	}

	void setDurationViewText(Calendar time) {
		ArrayAdapter<String> a;
		// Converts the Calendar's hour and minute into milliseconds, e.g. 2:15 gives 2*3,600,000 +
		// 15*60,000 = 8,100,000.
		int msSum = time.get( Calendar.HOUR_OF_DAY ) * 60 * 60 * 1000;
		msSum += time.get( Calendar.MINUTE ) * 60 * 1000;
		String duration = DateTools.formatDuration( msSum, getResources() );
		a = new ArrayAdapter<String>(this, R.layout.dummy_spinner_item, new String[] {duration} );
		durationView.setAdapter(a);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up restarts EditTemplateList with CLEAR_TOP, which clears this editor if the
				// list is already in the task; no result is set on this path.
				Intent intent = new Intent(this, EditTemplateList.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pads to two digits: 7 gives "07" and 12 gives "12".
	 */
	String toTimeString(int value) {
		String prefix = value < 10 ? "0" : "";
		return prefix + value;
	}

	class Create implements View.OnClickListener {
		@Override
		public void onClick(View buttonView) {
			// An empty subject falls back to the field's hint text.
			String subject = subjectView.getText().toString();
			if ( subject.length() == 0 )
				subject = subjectView.getHint().toString();
			// An empty start string is what onCreate reads back as "from now".
			String start = fromNow.isChecked() ? "" : toTimeString(startHour) + ":" + toTimeString(startMinute);
			String duration = restOfDay.isChecked() ? "" : toTimeString(durationHour) + ":" + toTimeString(durationMinute);
			String forward = forwardToMobile.isChecked() ? "mobile" : "";
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putString("description", nameView.getText().toString());
			bundle.putString("subject", subject);
			bundle.putString("start", start);
			bundle.putString("duration", duration);
			// Category, language and origin are fixed, the same for every template sent from here.
			bundle.putString("category", "");
			bundle.putString("language", "");
			bundle.putInt("origin", 11);
			bundle.putString("forward", forward);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	class Delete implements View.OnClickListener {
		@Override
		public void onClick(View buttonView) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putBoolean(TemplateEditor.DELETE, true);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private class StartClickedListener implements View.OnTouchListener, View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
		/**
		 * Holds the time the dialog was last shown. A touch gesture or key press delivers several
		 * events, and without this one tap would open stacked dialogs.
		 */
		long mStartTimePickerShownAt = 0;
		void showDialog() {
			long now = System.currentTimeMillis();
			long diff = now - mStartTimePickerShownAt;
			// Requests within 1000 ms of the last shown dialog are dropped.
			if ( diff < 1000 )
				return;
			mStartTimePickerShownAt = now;

			new TimePickerDialog(TemplateEditor.this, this, startHour, startMinute,
				android.text.format.DateFormat.is24HourFormat(TemplateEditor.this)).show();
		}
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// A pick of 23:59 is stored and shown as 23:58; every other time passes through
			// unchanged.
			if ( hour == 23 && minute == 59)
				minute = 58;

			Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
			setStartViewText(mDateFormat.format(time.getTime()));
			startHour = hour;
			startMinute = minute;
			// Choosing an explicit time turns off "from now", so Create will send "HH:MM".
			fromNow.setChecked(false);
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			showDialog();
			// Returning true consumes the event, so the spinner never opens its own dropdown.
			return true;
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			showDialog();
			return true;
		}
	}

	private class DurationClickedListener implements View.OnTouchListener, View.OnKeyListener, TimePickerDialog.OnTimeSetListener {
		long mDurationTimePickerShownAt = 0;
		void showDialog() {
			long now = System.currentTimeMillis();
			long diff = now - mDurationTimePickerShownAt;
			if ( diff < 1000 )
				return;
			mDurationTimePickerShownAt = now;
			// The duration picker is always in 24-hour mode whatever the locale, so the hour reads
			// directly as a number of hours.
			new TimePickerDialog(TemplateEditor.this, this,	durationHour, durationMinute, true).show();
		}
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// A zero duration is ignored, leaving the previous duration and the rest-of-day box
			// unchanged.
			if ( hour == 0 && minute == 0 )
				return;
			Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
			setDurationViewText(time);
			durationHour = hour;
			durationMinute = minute;
			// A set duration overrides "rest of day", so Create sends "HH:MM" instead of an empty
			// string.
			restOfDay.setChecked(false);
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			showDialog();
			return true;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			showDialog();
			return true;
		}
	}

	private class NameChangedListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Create is enabled only while the description is non-empty, e.g. clearing the last
			// character disables it.
			createButton.setEnabled(nameView.getText().length()>0);
		}
	}

}
