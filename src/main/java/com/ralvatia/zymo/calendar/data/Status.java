/*
 * Lists presence states with fixed integer codes. parse converts from text, getVal and fromVal
 * convert to and from integers, and toStringResource gives a display string resource.
 */
package com.ralvatia.zymo.calendar.data;

import com.ralvatia.zymo.R;

public enum Status {

    unknown(0),
    offline(1),
    available(2),
    away(3),
    busy(4),
    do_not_disturb(5),
    not_offline(6);

    /**
     * Matching ignores case, so "Do_Not_Disturb" gives do_not_disturb. Unmatched text gives
     * unknown, and a null argument throws NullPointerException.
     */
    public static Status parse(String de) {
        String val = de.toLowerCase();

        if(val.equals("available")) return available;
        else if(val.equals("away")) return away;
        else if(val.equals("busy")) return busy;
        else if(val.equals("do_not_disturb")) return do_not_disturb;
        else if(val.equals("offline")) return offline;
        else if(val.equals("not_offline")) return not_offline;
        return unknown;
    }

    int val = 0;

    private Status(int i) {
        val = i;
    }

    public int getVal() {
        return val;
    }

    /**
     * Inverse of getVal; any code outside 0 to 6 falls back to unknown.
     */
    public static Status fromVal(int val) {
        switch (val) {
            case 0: return unknown;
            case 1: return offline;
            case 2: return available;
            case 3: return away;
            case 4: return busy;
            case 5: return do_not_disturb;
            case 6: return not_offline;
        }
        return unknown;

    }

    /**
     * unknown, offline and not_offline have no case here and share the available string.
     */
    public int toStringResource() {
        switch (this) {
            case available: return R.string.available;
            case away: return R.string.away;
            case busy: return R.string.busy;
            case do_not_disturb : return R.string.do_not_disturb;
        }

        return R.string.available;
    }
}
