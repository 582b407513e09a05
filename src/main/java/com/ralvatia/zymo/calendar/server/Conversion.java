/*
 * Each call returns a new SimpleDateFormat for space-separated date-time text, the exact variant
 * adding milliseconds; fresh instances matter because SimpleDateFormat is not thread-safe.
 */
package com.ralvatia.zymo.calendar.server;

import java.text.SimpleDateFormat;

public class Conversion {
	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy MM dd HH mm ss");
	}

	public static SimpleDateFormat getExactDateFormat() {
		return new SimpleDateFormat("yyyy MM dd HH mm ss.SSS");
	}
}
