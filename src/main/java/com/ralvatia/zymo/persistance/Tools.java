package com.ralvatia.zymo.persistance;

import com.ralvatia.zymo.calendar.server.Conversion;

import java.text.SimpleDateFormat;

/**
 * The date formats of stored values, the same patterns the server uses (see Conversion).
 */
public class Tools {
	/**
	 * These instances are shared by all callers. SimpleDateFormat is not thread-safe, so
	 * concurrent use from several threads can give wrong results.
	 */
	public static final SimpleDateFormat dateFormat = Conversion.getDateFormat();

	public static final SimpleDateFormat exactDateFormat = Conversion.getExactDateFormat();
}
