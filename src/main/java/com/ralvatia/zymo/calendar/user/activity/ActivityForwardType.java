/*
 * Lists the targets a call can be forwarded to during an activity. The ids are grouped by whose
 * number is used: 1 to 7 for the user's own numbers, 21 to 27 for the alternative contact and 41
 * to 47 for the manager. 101 and 901 are the two separate kinds.
 */
package com.ralvatia.zymo.calendar.user.activity;

import android.util.Log;

public enum ActivityForwardType {
    none(0),
    activity_users_own_homeno(1),
    activity_users_own_officeno(2),
    activity_users_own_pagerno(3),
    activity_users_own_mobileno(4),
    activity_users_own_faxno(5),
    activity_users_own_shortno(6),
    activity_users_own_lyncno(7),
    activity_users_alternative_contact_homeno(21),
    activity_users_alternative_contact_officeno(22),
    activity_users_alternative_contact_pagerno(23),
    activity_users_alternative_contact_mobileno(24),
    activity_users_alternative_contact_faxno(25),
    activity_users_alternative_contact_shortno(26),
    activity_users_alternative_contact_lyncno(27),
    activity_users_manager_homeno(41),
    activity_users_manager_officeno(42),
    activity_users_manager_pagerno(43),
    activity_users_manager_mobileno(44),
    activity_users_manager_faxno(45),
    activity_users_manager_shortno(46),
    activity_users_manager_lyncno(47),
    activity_spoken_absence(101),
    activity_fixed_number(901);

    int id;

    private ActivityForwardType(int id) {
        this.id = id;
    }

    /**
     * Matches by constant name, not by id. "activity_users_manager_mobileno" yields that constant,
     * while "44" or any unknown name is logged and yields none. Null also yields none, before
     * valueOf is reached.
     */
    public static ActivityForwardType parse(String type) {
        if (type == null) {
            return none;
        }
        try {
            return valueOf(type);
        } catch (Exception e) {
            Log.w("Ralvatia", "Unknown activity forward type: " + type);
            Log.e("ERR", Log.getStackTraceString(e));
        }
        return none;
    }

}
