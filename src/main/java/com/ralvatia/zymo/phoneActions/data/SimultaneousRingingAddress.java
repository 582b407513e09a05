/*
 * Holds one simultaneous-ringing target: a phone address, an info text and whether the answer must
 * be confirmed. Values come from the full constructor or from setters after the empty one.
 */
package com.ralvatia.zymo.phoneActions.data;

import android.support.annotation.NonNull;

public class SimultaneousRingingAddress implements Comparable<SimultaneousRingingAddress> {
    boolean confirmAnswer;
    String phoneAddress;
    String info;

    public boolean isConfirmAnswer() {
        return confirmAnswer;
    }

    public String getPhoneAddress() {
        return phoneAddress;
    }

    public void setConfirmAnswer(boolean confirmAnswer) {
        this.confirmAnswer = confirmAnswer;
    }

    public void setPhoneAddress(String phoneAddress) {
        this.phoneAddress = phoneAddress;
    }

    /**
     * Leaves both strings null, so setInfo and setPhoneAddress must run before the object is
     * sorted.
     */
    public SimultaneousRingingAddress() {

    }

    public SimultaneousRingingAddress(boolean confirmAnswer, String phoneAddress, String info) {
        this.confirmAnswer = confirmAnswer;
        this.phoneAddress = phoneAddress;
        this.info = info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }


    /**
     * Sorts by info first and uses the phone address only to break ties, so two entries with info
     * "home" order by address; both strings must be non-null on each side.
     */
    @Override
    public int compareTo(@NonNull SimultaneousRingingAddress simultaneousRingingAddress) {
        int compare = this.info.compareTo(simultaneousRingingAddress.info);
        if (compare == 0)
            compare = this.phoneAddress.compareTo(simultaneousRingingAddress.phoneAddress);
        return compare;
    }
}
