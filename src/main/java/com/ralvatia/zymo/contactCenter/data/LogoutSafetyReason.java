/*
 * Maps lowercase strings to logout reasons, with UNKNOWN for any string that does not match.
 */
package com.ralvatia.zymo.contactCenter.data;

public enum LogoutSafetyReason {
    UNKNOWN,

    WILL_ABANDON_QUEUE,

    WILL_ABANDON_CALLS,

    ACTIVE_CALL,

    CALL_IN_PRIVATE_QUEUE,

    CALL_ON_HOLD;

    /**
     * The plural strings "will_abandon_queues" and "active_calls" map to the singular
     * WILL_ABANDON_QUEUE and ACTIVE_CALL; a null value throws NullPointerException from the
     * switch.
     */
    public static LogoutSafetyReason parse(String value) {
        switch(value) {
            case "will_abandon_queues":
                return WILL_ABANDON_QUEUE;
            case "will_abandon_calls":
                return WILL_ABANDON_CALLS;
            case "active_calls":
                return ACTIVE_CALL;
            case "call_in_private_queue":
                return CALL_IN_PRIVATE_QUEUE;
            case "call_on_hold":
                return CALL_ON_HOLD;
            default:
                return UNKNOWN;
        }
    }
}
