/*
 * Pairs a user id with a subscription type, and the nested enum turns lowercase strings such as
 * "backup_ready" into those types.
 */
package com.ralvatia.zymo.contactCenter.data;

public class CCQueueSubscriber {
    public enum SubscriptionType {
        Primary, Secondary, Backup, BackupReady, NotSet;

        /**
         * Matches exact lowercase strings only, so "Primary", null or any other text falls through
         * to NotSet; calling equals on the literal keeps null from throwing.
         */
        public static SubscriptionType parse(String value) {
            if("primary".equals(value))
                return Primary;
            else if("secondary".equals(value))
                return Secondary;
            else if("backup".equals(value))
                return Backup;
            else if("backup_ready".equals(value))
                return BackupReady;
            else
                return NotSet;
        }
    }

    int ccUserID;
    SubscriptionType subscriptionType;


    public CCQueueSubscriber(int ccUserID, SubscriptionType subscriptionType) {
        this.ccUserID = ccUserID;
        this.subscriptionType = subscriptionType;
    }

    public int getCcUserID() {
        return ccUserID;
    }

    public void setCcUserID(int ccUserID) {
        this.ccUserID = ccUserID;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }


}
