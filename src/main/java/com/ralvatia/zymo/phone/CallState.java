/*
 * Call states with lowercase text forms; parseCallState maps text back case-insensitively, so
 * ON_HOLD round-trips, and turns any other text, or null, into UNKNOWN.
 */
package com.ralvatia.zymo.phone;

public enum CallState {
	TALKING,
	ON_HOLD,
	ALERTING,
	UNKNOWN;
	
	public String toString() {
		switch (this) {
		case ALERTING:		return "alerting";
		case ON_HOLD:		return "on_hold";
		case TALKING:		return "talking";
		case UNKNOWN:
		default:
			return "unknown";
		}
	}

	public static CallState parseCallState(String state) {
		if ("alerting".equalsIgnoreCase(state))
			return ALERTING;
		else if ("on_hold".equalsIgnoreCase(state))
			return ON_HOLD;
		else if ("talking".equalsIgnoreCase(state))
			return TALKING;
		else
			return UNKNOWN;
	}
}
