package com.ralvatia.zymo.phoneActions.data;

import android.support.annotation.NonNull;

/**
 * A hunt group with its number and how many of its users are active. The server reports a
 * logged-in state only for groups the user belongs to, so a reported state makes the user a
 * member. Natural order is by name alone, case-sensitive.
 */
public class Huntgroup implements Comparable<Huntgroup> {
    String name;
    String phonenumber;
    String id;
    int totalUsers;
    int activeUsers;
    boolean loggedIn;
    boolean member;

    public Huntgroup(String name, String phonenumber, String id, int totalUsers, int activeUsers,
                     boolean loggedIn, boolean member) {
        this.name = name;
        this.phonenumber = phonenumber;
        this.id = id;
        this.totalUsers = totalUsers;
        this.activeUsers = activeUsers;
        this.loggedIn = loggedIn;
        this.member = member;
    }

    public String getName() {
        return name;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getId() {
        return id;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public int getActiveUsers() {
        return activeUsers;
    }

    /**
     * Meaningful only when isMember is true; otherwise it is false.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isMember() {
        return member;
    }

    @Override
    public int compareTo(@NonNull Huntgroup huntgroup) {
        return name.compareTo(huntgroup.name);
    }
}
