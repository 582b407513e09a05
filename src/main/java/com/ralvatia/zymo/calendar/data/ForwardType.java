/*
 * Lists the forwarding kinds and maps their lower-case names to constants.
 */
package com.ralvatia.zymo.calendar.data;

public enum ForwardType {
	Normal, Permanent, Calendar, Busy, NoAnswer, NoService, RemoteOffice, Unknown;

	public static ForwardType parse(String str) {
		// Matching is exact and case-sensitive. "no_answer" and "not_reached" both give NoAnswer,
		// unmatched strings give Unknown, and a null string throws.
		switch (str) {
		case "normal":
			return Normal;
		case "permanent":
			return Permanent;
		case "calendar":
			return Calendar;
		case "busy":
			return Busy;
		case "no_answer":
			return NoAnswer;
		case "not_reached":
			return NoAnswer;
		case "remote_office":
			return RemoteOffice;
		case "none":
			return Unknown;
		}
		return Unknown;
	}
}
