/*
 * Holds one hunt-group member as an id, display name and active flag, all fixed by the constructor
 * and read through getters; members sort by name.
 */
package com.ralvatia.zymo.phoneActions.data;

import android.support.annotation.NonNull;

public class HuntgroupUser implements Comparable<HuntgroupUser> {
    String uid;
    String name;
    boolean active;

    public HuntgroupUser(String uid, String name, boolean active) {
        this.uid = uid;
        this.active = active;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares names only, case-sensitively, so "Bob" sorts before "anna"; a null name throws.
     */
    @Override
    public int compareTo(@NonNull HuntgroupUser huntgroupUser) {
        return name.compareTo(huntgroupUser.name);
    }
}
