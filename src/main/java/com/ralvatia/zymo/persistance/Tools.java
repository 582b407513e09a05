package com.ralvatia.zymo.persistance;

import com.ralvatia.zymo.calendar.server.Conversion;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date formats of stored values, the same patterns the server uses (see Conversion).
 */
public class Tools {
	/**
	 * These instances are shared by all callers, on the main thread and in the background.
	 * SimpleDateFormat is not thread-safe, so each formats and parses one date at a time.
	 */
	public static final SimpleDateFormat dateFormat = new Shared(Conversion.getDateFormat());

	public static final SimpleDateFormat exactDateFormat = new Shared(Conversion.getExactDateFormat());

	private static class Shared extends SimpleDateFormat {
		Shared(SimpleDateFormat format) {
			super(format.toPattern());
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	}
}
