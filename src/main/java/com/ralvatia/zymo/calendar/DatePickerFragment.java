/*
 * Hosts DatePickerDialog as a DialogFragment. The factories pack the initial date, an id and an
 * optional minimum date into the arguments Bundle, onCreate reads them back into fields, and
 * onCreateDialog builds the dialog from those fields. The listener is found when the dialog is
 * created: the host activity if it implements OnDateSetListener, otherwise the parent fragment.
 */
package com.ralvatia.zymo.calendar;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment {
	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int id, int year, int monthOfYear, int dayOfMonth);
	}

	int mInitialYear, mInitialMonth, mInitialDay, mId;
	long mMinDate = 0;

	/**
	 * Everything goes into the arguments Bundle, so the values are read again when the fragment is
	 * recreated.
	 */
	public static DatePickerFragment getInstance(OnDateSetListener callback,
			int id, int year, int month, int day) {

		DatePickerFragment fd = new DatePickerFragment();

		Bundle b = new Bundle();
		b.putInt("DAY", day);
		b.putInt("MONTH", month);
		b.putInt("YEAR", year);
		b.putInt("ID", id);
		fd.setArguments(b);

		return fd;
	}

	public static DatePickerFragment getInstance(OnDateSetListener callback,
			int id, int year, int month, int day, long minDate) {

		// getArguments returns the Bundle just set, so putLong adds the minimum to the fragment's
		// own arguments.
		DatePickerFragment fd = getInstance(callback, id, year, month, day);
		Bundle b = fd.getArguments();
		b.putLong("MIN_DATE", minDate);

		return fd;
	}
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// read initial dialog configuration from the parameters
		Bundle b = getArguments();

		mInitialYear = b.getInt("YEAR");
		mInitialMonth = b.getInt("MONTH");
		mInitialDay = b.getInt("DAY");
		mId = b.getInt("ID");
		// Falls back to 0, which the dialog reads as no minimum, when the shorter factory was
		// used.
		mMinDate = b.getLong("MIN_DATE", 0);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return null;

		OnDateSetListener listener;
		if (activity instanceof OnDateSetListener) {
			listener = (OnDateSetListener) activity;
		} else {
			// The parent fragment must implement OnDateSetListener; otherwise this cast throws.
			listener = (OnDateSetListener)getParentFragment();
		}
		return new DatePickerDialog(activity, listener, mId, mInitialYear, mInitialMonth, mInitialDay, mMinDate);
	}
}
