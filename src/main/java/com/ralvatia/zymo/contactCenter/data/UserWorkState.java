/*
 * Work states, each with an integer rank. parse matches the exact constant name through valueOf,
 * so "Active" gives Active but "active" gives Unknown.
 */
package com.ralvatia.zymo.contactCenter.data;

import android.util.Log;

public enum UserWorkState implements Comparable<UserWorkState> {
    Unknown(-1),
    Active(1),
    Inactive(3),
    InactiveQC(4),
    Standby(5),
    Monitor(10);

    int val;

    UserWorkState(int value) {
        this.val = value;
    }

    /**
     * Package-private; compares by val, so Standby (5) against Active (1) gives 1.
     */
    int compare(UserWorkState other) {
        if (this.val == other.val) {
            return 0;
        }
        else if (this.val < other.val) {
            return -1;
        }
        else {
            return 1;
        }
    }

    public static UserWorkState parse(String value) {
        try {
            // valueOf throws for null as well as for unmatched names, and the catch turns both
            // cases into Unknown.
            return UserWorkState.valueOf(value);
        } catch (Exception e) {
            Log.e("ERR", e.getStackTrace().toString());
            return UserWorkState.Unknown;
        }
    }
}
