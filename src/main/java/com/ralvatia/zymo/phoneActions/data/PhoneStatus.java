/*
 * String values for the phone states alerting, idle and busy.
 */
package com.ralvatia.zymo.phoneActions.data;

public class PhoneStatus {
    public static final String ALERTING = "alerting";
    public static final String IDLE = "idle";
    public static final String BUSY = "busy";
}
