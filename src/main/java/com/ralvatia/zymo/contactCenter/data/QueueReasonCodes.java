/*
 * Holds the reason codes for one named queue, plus two flags. Name and flags are fixed by the
 * constructor, as there are no setters. The code list starts empty and grows only through
 * addReasonCode, which keeps duplicates. getReasonCodes returns the live list, so a caller that
 * adds to it changes this object.
 */
package com.ralvatia.zymo.contactCenter.data;

import java.util.ArrayList;
import java.util.List;

public class QueueReasonCodes {
    String queueName;
    List<String> reasonCodes;
    boolean forceReasonCodes;
    boolean multipleReasonCodes;

    public QueueReasonCodes(String queueName, boolean forceReasonCodes, boolean multipleReasonCodes) {
        this.queueName = queueName;
        this.forceReasonCodes = forceReasonCodes;
        this.multipleReasonCodes = multipleReasonCodes;
        this.reasonCodes = new ArrayList<>();
    }

    public void addReasonCode(String code) {
        this.reasonCodes.add(code);
    }

    public boolean isForceReasonCodes() {
        return forceReasonCodes;
    }

    public boolean isMultipleReasonCodes() {
        return multipleReasonCodes;
    }

    public List<String> getReasonCodes() {
        return reasonCodes;
    }

    public String getQueueName() {
        return queueName;
    }
}
