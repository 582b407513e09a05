/*
 * Three named configuration keys, with no values or behaviour attached.
 */
package com.ralvatia.zymo;

public enum Config {
    huntgroup_hide_general_logout,
    huntgroup_only_own_groups,
    hide_groups_section
}
