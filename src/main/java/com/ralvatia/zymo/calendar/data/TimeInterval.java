/*
 * Serializable from/to pair of Dates; the one-argument form gives a zero-length interval whose
 * ends share one Date object.
 */
package com.ralvatia.zymo.calendar.data;

import java.io.Serializable;
import java.util.Date;

public class TimeInterval implements Serializable {

    public Date from;
    public Date to;

    public TimeInterval(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public TimeInterval(Date from) {
        this.from = from;
        this.to = from;
    }
}
