/*
 * Mutable status for the current user: state, work state, talking and holding flags, two login
 * flags and two reason-code strings. State and work state start as Unknown rather than null. Only
 * setLoggedInForeign changes a second field; every other setter stores its value and nothing else.
 */
package com.ralvatia.zymo.contactCenter.data;

public class CCStatus {
    private String requestReasonCodesCall;
    private String requestReasonCodes;

    private UserState state = UserState.Unknown;
    private UserWorkState workState = UserWorkState.Unknown;

    private boolean hasCallTalking;
    private boolean hasCallHolding;

    private boolean loggedIn;

    public boolean isLoggedInForeign() {
        return loggedInForeign;
    }

    /**
     * Setting true forces state to Offline, while setting false leaves state as it was, so a later
     * setState is needed to move it off Offline. A setState made after this call overrides the
     * Offline.
     */
    public void setLoggedInForeign(boolean value) {
        this.loggedInForeign = value;
        if (loggedInForeign)
            this.state = UserState.Offline;
    }

    private boolean loggedInForeign;


    public String getRequestReasonCodes() {
        return requestReasonCodes;
    }

    public void setRequestReasonCodes(String requestReasonCodes) {
        this.requestReasonCodes = requestReasonCodes;
    }

    public UserState getState() {
        return state;
    }

    public void setState(UserState state) { this.state = state; }

    public UserWorkState getWorkState() {
        return workState;
    }

    public void setWorkState(UserWorkState value) { this.workState = value; }

    public boolean hasCallTalking() {
        return hasCallTalking;
    }

    public void setHasCallTalking(boolean value) { hasCallTalking = value; }

    public boolean hasCallHolding() {
        return hasCallHolding;
    }

    public void setHasCallHolding(boolean value) { this.hasCallHolding = value; }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getRequestReasonCodesCall() {
        return requestReasonCodesCall;
    }

    public void setRequestReasonCodesCall(String requestReasonCodesCall) {
        this.requestReasonCodesCall = requestReasonCodesCall;
    }
}
