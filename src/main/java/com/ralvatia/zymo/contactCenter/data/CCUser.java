/*
 * Mutable model of a user: numeric id, login and display name, state, work state, device type,
 * call timestamps and a list of subscription types. Users sort by name but compare equal by id, so
 * two entries with the same id and different names are equal yet may sort apart.
 */
package com.ralvatia.zymo.contactCenter.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CCUser implements Comparable<CCUser>{

    public enum DeviceType {
        Mobile, Desktop, Web, Unknown;

        /**
         * Null yields Desktop, while any other unmatched text, including "web", yields Unknown, so
         * Web is never returned here.
         */
        public static DeviceType parseDeviceType(String value) {
            if (value == null)
                return Desktop;
            switch(value) {
                case "mobile":
                    return Mobile;
                case "desktop":
                    return Desktop;
                default:
                    return Unknown;
            }
        }
    }

    public enum SubscriptionType {
        User, Queue
    }

    int id;
    String user, name;
    UserState state = UserState.Unknown;
    UserWorkState workState = UserWorkState.Unknown;
    DeviceType deviceType = DeviceType.Unknown;
    List<Date> calls = new ArrayList<>();
    List<SubscriptionType> subscriptionTypes = new ArrayList<>();

    public CCUser() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public UserState getState() {
        return state;
    }

    public void setState(UserState state) {
        this.state = state;
    }

    public UserWorkState getWorkState() {
        return workState;
    }

    public void setWorkState(UserWorkState value) { this.workState = value; }

    public DeviceType getDeviceType() { return deviceType; }

    public void setDeviceType(DeviceType value) { deviceType = value; }

    public List<Date> getCalls() { return calls; }

    public void addCall(Date callTime) { calls.add(callTime); }

    /**
     * With no types added, the user counts as a User subscription only: isSubscriptionType(User)
     * is true and isSubscriptionType(Queue) is false. Once any type is added, only the added types
     * match, so adding Queue alone makes the User check false.
     */
    public boolean isSubscriptionType(SubscriptionType type) {
        if (subscriptionTypes.size() == 0)
            return type == SubscriptionType.User;
        else
            return subscriptionTypes.contains(type);
    }

    public void addSubscriptionType(SubscriptionType type) { subscriptionTypes.add(type); }

    /**
     * Case-sensitive String.compareTo on names; this user's name must be non-null.
     */
    public int compareTo(@NonNull CCUser another) {
        return this.name.compareTo(another.getName());
    }

    public boolean equals(Object otherObject) {
        if (otherObject instanceof CCUser) {
            return ((CCUser) otherObject).getId() == this.id;
        }
        else {
            return super.equals(otherObject);
        }
    }
}
