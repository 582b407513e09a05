/*
 * Each scope carries its lowercase string, and toString returns that string, so
 * parse(s.toString()) gives back s for every value.
 */
package com.ralvatia.zymo.contactCenter.data;

public enum Scope {
    All("all"),
    MyQueues("my_queues"),
    MyCurrentQueues("my_current_queues"),
    SameQueues("same_queues"),
    SameQueuesLoggedIn("same_queue_logged_in"),
    LoggedIn("logged_in");

    String val;

    Scope(String value) {
        this.val = value;
    }

    /**
     * Unmatched text falls back to MyCurrentQueues instead of failing; only a null value throws,
     * from the string switch.
     */
    public static Scope parse(String value) {
        switch(value) {
            case "all":
                return All;
            case "my_queues":
                return MyQueues;
            case "my_current_queues":
                return MyCurrentQueues;
            case "same_queues":
                return SameQueues;
            case "same_queue_logged_in":
                return SameQueuesLoggedIn;
            case "logged_in":
                return LoggedIn;
            default:
                return MyCurrentQueues;
        }
    }

    @Override
    public String toString() {
        return val;
    }
}
