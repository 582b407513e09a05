/*
 * Carries the parameters of a search for a free time slot: a date range, a meeting duration, a
 * daily working window, an excluded window and flags for all-day, weekends and exclusion. The
 * class does no searching itself. The MinutesTotal methods turn each hour/minute pair into a plain
 * minute count so times of day can be compared as integers. Setters change single parts, and the
 * totals are recomputed on every call, so they always reflect the current fields.
 */
package com.ralvatia.zymo.calendar.data;

import java.util.Date;

public class FindAvailableTimePeriodData {
    /**
     * Fields are package-private, so code in the same package can read or write them directly
     * without the getters.
     */
    int mDurationHour;
    int mDurationMinute;
    int mWorkingStartHour;
    int mWorkingStartMinute;
    int mWorkingEndHour;
    int mWorkingEndMinute;
    int mExcludeStartHour;
    int mExcludeStartMinute;
    int mExcludeEndHour;
    int mExcludeEndMinute;

    Date mFromDate;
    Date mToDate;

    boolean mAllDay;
    boolean mWeekends;
    boolean mExclude;

    /**
     * No validation is done: minutes above 59, negative values or an end before its start are
     * stored as given.
     */
    public FindAvailableTimePeriodData(Date fromDate, Date toDate, int durationHour, int durationMinute, int workingStartHour, int workingStartMinute, int workingEndHour, int workingEndMinute, int excludeStartHour, int excludeStartMinute, int excludeEndHour, int excludeEndMinute, boolean allDay, boolean weekends, boolean exclude) {
        this.mFromDate = fromDate;
        this.mToDate = toDate;
        this.mDurationHour = durationHour;
        this.mDurationMinute = durationMinute;
        this.mWorkingStartHour = workingStartHour;
        this.mWorkingStartMinute = workingStartMinute;
        this.mWorkingEndHour = workingEndHour;
        this.mWorkingEndMinute = workingEndMinute;
        this.mExcludeStartHour = excludeStartHour;
        this.mExcludeStartMinute = excludeStartMinute;
        this.mExcludeEndHour = excludeEndHour;
        this.mExcludeEndMinute = excludeEndMinute;
        this.mAllDay = allDay;
        this.mWeekends = weekends;
        this.mExclude = exclude;
    }

    /**
     * A duration of 1 h 45 min gives 60 + 45 = 105 minutes.
     */
    public int getDurationMinutesTotal(){
        return mDurationHour * 60 + mDurationMinute;
    }

    /**
     * Counts minutes since midnight; a start at 8:30 gives 8 * 60 + 30 = 510.
     */
    public int getWorkingStartMinutesTotal(){
        return mWorkingStartHour * 60 + mWorkingStartMinute;
    }

    /**
     * An end at 17:00 gives 1020, so with the 510 start the working window spans 510 minutes.
     */
    public int getWorkingEndMinutesTotal(){
        return mWorkingEndHour * 60 + mWorkingEndMinute;
    }

    /**
     * Out-of-range parts are simply added: hour 12 with minute 75 gives 795, the same as 13:15.
     */
    public int getExcludeStartMinutesTotal(){
        return (mExcludeStartHour) * 60+ mExcludeStartMinute;
    }

    /**
     * An end of 13:00 gives 780; with a 12:00 start (720), the excluded span is 60 minutes.
     */
    public int getExcludeEndMinutesTotal(){
        return mExcludeEndHour * 60 + mExcludeEndMinute;
    }

    public Date getFromDate() {
        return mFromDate;
    }

    public void setFromDate(Date fromDate) {
        this.mFromDate = fromDate;
    }

    public Date getToDate() {
        return mToDate;
    }

    public void setToDate(Date toDate) {
        this.mToDate = toDate;
    }

    public int getDurationHour() {
        return mDurationHour;
    }

    public void setDurationHour(int durationHour) {
        this.mDurationHour = durationHour;
    }

    public int getDurationMinute() {
        return mDurationMinute;
    }

    public void setDurationMinute(int durationMinute) {
        this.mDurationMinute = durationMinute;
    }

    public int getWorkingStartHour() {
        return mWorkingStartHour;
    }

    public void setWorkingStartHour(int workingStartHour) {
        this.mWorkingStartHour = workingStartHour;
    }

    public int getWorkingStartMinute() {
        return mWorkingStartMinute;
    }

    public void setWorkingStartMinute(int workingStartMinute) {
        this.mWorkingStartMinute = workingStartMinute;
    }

    public int getWorkingEndHour() {
        return mWorkingEndHour;
    }

    public void setWorkingEndHour(int workingEndHour) {
        this.mWorkingEndHour = workingEndHour;
    }

    public int getWorkingEndMinute() {
        return mWorkingEndMinute;
    }

    public void setWorkingEndMinute(int workingEndMinute) {
        this.mWorkingEndMinute = workingEndMinute;
    }

    public int getExcludeStartHour() {
        return mExcludeStartHour;
    }

    public void setExcludeStartHour(int excludeStartHour) {
        this.mExcludeStartHour = excludeStartHour;
    }

    public int getExcludeStartMinute() {
        return mExcludeStartMinute;
    }

    public void setExcludeStartMinute(int excludeStartMinute) {
        this.mExcludeStartMinute = excludeStartMinute;
    }

    public int getExcludeEndHour() {
        return mExcludeEndHour;
    }

    public void setExcludeEndHour(int excludeEndHour) {
        this.mExcludeEndHour = excludeEndHour;
    }

    public int getExcludeEndMinute() {
        return mExcludeEndMinute;
    }

    public void setExcludeEndMinute(int excludeEndMinute) {
        this.mExcludeEndMinute = excludeEndMinute;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    public void setAllDay(boolean allDay) {
        this.mAllDay = allDay;
    }

    public boolean isWeekends() {
        return mWeekends;
    }

    public void setWeekends(boolean weekends) {
        this.mWeekends = weekends;
    }

    public boolean isExclude() {
        return mExclude;
    }

    public void setExclude(boolean exclude) {
        this.mExclude = exclude;
    }
}
