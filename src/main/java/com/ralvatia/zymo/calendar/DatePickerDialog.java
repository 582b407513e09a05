/*
 * Shows a date picker in a custom dialog and reports the chosen date to a
 * DatePickerFragment.OnDateSetListener. The constructor stores the initial date, an id and an
 * optional minimum date. onCreate inflates the layout, applies the minimum, seeds the picker and
 * registers the dialog as its change listener, so every picker change rewrites the date label. Set
 * passes the id and the picker's year, month and day to the callback and then closes; Cancel only
 * closes; the optional Today button moves the picker to the current date.
 */
package com.ralvatia.zymo.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralvatia.zymo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog implements DatePicker.OnDateChangedListener
{
	/**
	 * Minimum date supported by this DatePicker; 0 means no minimum is set.
	 */
	long mMinDate = 0;

	DatePicker mPicker;
	TextView mSelectedDay;
	View mTodayButton;
	/**
	 * Handed back unchanged with the chosen date so that one listener can tell several pickers
	 * apart.
	 */
	int mId;
	int mInitialYear, mInitialMonth, mInitialDay;
	DatePickerFragment.OnDateSetListener mCallback;

	/**
	 * Months use the Calendar numbering, so 0 is January; minDate is in milliseconds, the unit
	 * DatePicker.setMinDate takes.
	 */
	protected DatePickerDialog(Context context, DatePickerFragment.OnDateSetListener callback, int id, int initialYear, int initialMonth, int initialDay, long minDate) {
		super(context);
		mCallback = callback;
		mId = id;
		mInitialYear = initialYear;
		mInitialMonth = initialMonth;
		mInitialDay = initialDay;
		mMinDate = minDate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.datepicker_dialog);

		// setup button listners
		findViewById(R.id.set).setOnClickListener(new SetClickListener());
		findViewById(R.id.cancel).setOnClickListener(new CancelClickListener());

		mSelectedDay = (TextView)findViewById(R.id.date);
		mPicker = (DatePicker)findViewById(R.id.picker);

		// The bound is applied before init, so the picker already has its lower limit when the
		// initial date is set.
		if (mMinDate != 0) {
			mPicker.setMinDate(mMinDate);
		}

		// initialize state
		mPicker.init(mInitialYear, mInitialMonth, mInitialDay, this);

		mTodayButton = findViewById(R.id.today);
		// The layout may leave out the Today button, so the listener is attached only when the
		// view exists.
		if (mTodayButton != null) {
			mTodayButton.setOnClickListener(new TodayClickListener());
		}

		// Fills the label once for the initial date, before the picker has reported any change.
		updateSelectedDateText();
	}

	public void onDateChanged(DatePicker view, int year, int month, int day)
	{
		updateSelectedDateText();
	}

	/**
	 * Update the text that displays the currently selected date.
	 */
	void updateSelectedDateText()
	{
		if (mSelectedDay != null)
		{
			// format according to current locale
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy");
			Calendar cal = Calendar.getInstance();
			// The picker's month is 0-based like Calendar's, so it passes straight through; the
			// time of day is left at now and is not shown by the pattern.
			cal.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
			String date = sdf.format(cal.getTime());
			mSelectedDay.setText(date);
		}
	}

	private class SetClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			if (null != mCallback)
			{
				// The picker's current values are read at click time, so the date sent is whatever
				// is shown, including a Today jump.
				mCallback.onDateSet(mPicker, mId, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
			}
			dismiss();
		}
	}

	private class CancelClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			dismiss();
		}
	}

	private class TodayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			Calendar cal = Calendar.getInstance();
			// updateDate goes through the picker, so the minimum date still applies and
			// onDateChanged refreshes the label.
			mPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
	}
}
