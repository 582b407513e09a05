/*
 * Mutable holder for one call's details: caller identity and contact fields, queue name and color,
 * timing strings, and a CallState. Each field is package-private and has a plain getter and
 * setter, so code in this package can also write the fields directly without the setters. No
 * method validates or converts its input, so whatever a setter receives, including null, comes
 * back unchanged from the matching getter.
 */
package com.ralvatia.zymo.contactCenter.data;

import com.ralvatia.zymo.phone.CallState;

public class CCCallInfo {
    /**
     * Starts at 0, so getQueueColor returns 0 until setQueueColor runs; every other field starts
     * as null.
     */
    int queueColor = 0;

    /**
     * Duration, call time and wait time are kept as strings rather than numbers or dates, so any
     * formatting or parsing is left to the code that sets or reads them.
     */
    String callDuration;
    String callerID;
    String callID;
    String callerPhoneNumber;
    String callerInfo;
    String callerName;
    String callerTitle;
    String callerStreetAddress;
    String callerCity;
    String callerCompany;
    String callTime;
    String queueName;
    String waitTime;
    CallState callState; /*  A settable state indicating the state that this call is in. */

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public String getCallerCity() {
        return callerCity;
    }

    public void setCallerCity(String callerCity) {
        this.callerCity = callerCity;
    }

    public String getCallerCompany() {
        return callerCompany;
    }

    public void setCallerCompany(String callerCompany) {
        this.callerCompany = callerCompany;
    }

    public String getCallerPhoneNumber() {
        return callerPhoneNumber;
    }

    public void setCallerPhoneNumber(String callerPhoneNumber) {
        this.callerPhoneNumber = callerPhoneNumber;
    }

    public String getCallerStreetAddress() {
        return callerStreetAddress;
    }

    public void setCallerStreetAddress(String callerStreetAddress) {
        this.callerStreetAddress = callerStreetAddress;
    }

    public String getCallerTitle() {
        return callerTitle;
    }

    public void setCallerTitle(String callerTitle) {
        this.callerTitle = callerTitle;
    }

    public String getCallerInfo() {
        return callerInfo;
    }

    public void setCallerInfo(String callerInfo) {
        this.callerInfo = callerInfo;
    }

    public String getCallerID() {
        return callerID;
    }

    public void setCallerID(String callerID) {
        this.callerID = callerID;
    }

    public String getQueueName() {
        return this.queueName;
    }

    public void setQueueName(String value) {
        this.queueName = value;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) { this.callTime = callTime; }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public String getWaitTime() { return waitTime; }

    public void setWaitTime(String value) { waitTime = value; }

    public CallState getCallState() { return this.callState; }

    /**
     * Stored exactly as given; passing null clears the state back to its initial value.
     */
    public void setCallState(CallState value) { this.callState = value; }

    public int getQueueColor() { return this.queueColor; }

    public void setQueueColor(int value) { this.queueColor = value; }
}
