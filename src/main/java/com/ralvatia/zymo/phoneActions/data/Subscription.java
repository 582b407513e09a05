/*
 * Mutable record of one status subscription: a calendar StatusType, a target status string, an id,
 * opaque callback data and a subscribing flag. The constructor sets every field, and each one can
 * later be replaced through its setter without any checks or side effects.
 */
package com.ralvatia.zymo.phoneActions.data;

import com.ralvatia.zymo.calendar.data.StatusType;

public class Subscription {

    StatusType type;
    String targetStatus;
    String id;
    String callbackData;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    boolean subscribing;

    public Subscription(StatusType type, String targetStatus, String id, String callbackData, boolean subscribing) {
        this.type = type;
        this.targetStatus = targetStatus;
        this.id = id;
        this.callbackData = callbackData;
        this.subscribing = subscribing;
    }

    public StatusType getType() {
        return type;
    }

    public void setType(StatusType type) {
        this.type = type;
    }

    public String getTargetStatus() {
        return targetStatus;
    }

    public void setTargetStatus(String targetStatus) {
        this.targetStatus = targetStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCallbackData() {
        return callbackData;
    }

    public void setCallbackData(String callbackData) {
        this.callbackData = callbackData;
    }

    public boolean isSubscribing() {
        return subscribing;
    }

    public void setSubscribing(boolean subscribing) {
        this.subscribing = subscribing;
    }
}
