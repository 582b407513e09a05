/*
 * User states, each with an integer rank. parse ignores case and toString gives the lowercase
 * name, so parse(s.toString()) returns s for every value, Unknown included.
 */
package com.ralvatia.zymo.contactCenter.data;

public enum UserState {
    Unknown(-1),
    Idle(0),
    WrapUp(1),
    Busy(2),
    Unavailable(3),
    Offline(20);

    int val;

    UserState(int value) {
        this.val = value;
    }

    public static UserState parse(String value) {
        // Null means Offline, while non-null text that matches nothing means Unknown.
        if (value == null)
            return UserState.Offline;
        switch(value.toLowerCase()) {
            case "idle":
                return Idle;
            case "wrapup":
                return WrapUp;
            case "busy":
                return Busy;
            case "unavailable":
                return Unavailable;
            case "offline":
                return Offline;
            default:
                return Unknown;
        }
    }

    /**
     * Orders by val and returns only -1, 0 or 1; for example, Busy (2) compared with Idle (0)
     * gives 1, and Offline (20) is greater than every other state.
     */
    public final int compare(UserState other) {
        if (this.val == other.val)
            return 0;
        else if (this.val < other.val)
            return -1;
        else
            return 1;
    }

    @Override
    public String toString() {
        switch(this) {
            case Unknown:
                return "unknown";
            case Idle:
                return "idle";
            case WrapUp:
                return "wrapup";
            case Busy:
                return "busy";
            case Unavailable:
                return "unavailable";
            case Offline:
                return "offline";
        }
        return "unknown";
    }
}
