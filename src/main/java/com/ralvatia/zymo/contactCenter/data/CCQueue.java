/*
 * Mutable model of a queue: id, name, subscription flag, color, warning threshold, open flag,
 * standby status, a count, a list of subscribers and a list of call timestamps. Queues sort by
 * name and compare equal by name, so two queues with different ids but the same name count as
 * equal. Both lists are returned directly, so a caller that changes getSubscribers() or getCalls()
 * changes the queue itself.
 */
package com.ralvatia.zymo.contactCenter.data;

import android.support.annotation.NonNull;

import com.ralvatia.zymo.data.TriBool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CCQueue implements Comparable<CCQueue> {
    String id;
    String name;
    boolean subscribed;
    int color;
    int warningSecs;

    /**
     * Queues start open; the other booleans start false and standbyActive starts as null, so
     * isStandbyActive returns null until the setter runs.
     */
    boolean open = true;
    TriBool standbyActive;
    List<CCQueueSubscriber> subscribers = new ArrayList<>();
    List<Date> calls = new ArrayList<>();
    int noBackupReady;

    public CCQueue() {

    }

    public void addSubscriber(CCQueueSubscriber sub) {
        subscribers.add(sub);
    }

    public void addCall(Date callTime) { calls.add(callTime); }

    public List<CCQueueSubscriber> getSubscribers() { return subscribers; }

    public List<Date> getCalls() { return calls; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public int getWarningSecs() { return warningSecs; }

    public void setWarningSecs(int value) { this.warningSecs = value; }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public TriBool isStandbyActive() { return this.standbyActive; }

    /**
     * Takes a plain boolean and wraps it with TriBool.of, so callers can set true or false but
     * cannot return the field to its initial null.
     */
    public void setStandbyActive(boolean value) { this.standbyActive = TriBool.of(value); }

    /**
     * String.compareTo is case-sensitive, so a queue named "Zeta" sorts before one named "alpha";
     * name must be set on this queue here and in equals.
     */
    public int compareTo(@NonNull CCQueue another) {
        return this.name.compareTo(another.name);
    }

    public int getNoBackupReady() {
        return noBackupReady;
    }

    public void setNoBackupReady(int noBackupReady) {
        this.noBackupReady = noBackupReady;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject instanceof CCQueue) {
            return this.name.equals(((CCQueue) otherObject).name);
        }
        else {
            return super.equals(otherObject);
        }
    }
}
