/*
 * Carries one voicemail message's caller number and name, duration, time, message id and five
 * flags, and passes between Android components as a Parcelable. writeToParcel and CREATOR must
 * keep the same field order: duration, number, name, time in milliseconds, message id, then read,
 * video, fax, urgent and confidential packed in one boolean array. The natural order puts unread
 * messages first and the newest first within each group, while equality compares message ids.
 */
package com.ralvatia.zymo.phoneActions.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import java.util.Date;

public class VoicemailInfo implements Parcelable, Comparable<VoicemailInfo> {
    String callingPartyNumber;
    String callingPartyName;
    long duration;
    Date time;
    String messageID;
    boolean read;
    boolean video;
    boolean fax;
    boolean urgent;
    boolean confidential;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCallingPartyNumber() {
        return callingPartyNumber;
    }

    /**
     * For a SIP value such as "sip:5551234@host", keeps the text between the four-character "sip:"
     * prefix and the first '@' and formats it with PhoneNumberUtils. Any other value, including
     * null, is returned unchanged. A SIP value with no '@' gets -1 from indexOf, which makes
     * substring throw.
     */
    public String getFormattedCallingPartyNumber() {
        if (callingPartyNumber != null && callingPartyNumber.startsWith("sip:")) {
            int at = callingPartyNumber.indexOf('@');
            return PhoneNumberUtils.formatNumber(callingPartyNumber.substring(4, at), null);
        } else
            return callingPartyNumber;
    }

    public void setCallingPartyNumber(String callingPartyNumber) {
        this.callingPartyNumber = callingPartyNumber;
    }

    public String getCallingPartyName() {
        return callingPartyName;
    }

    public void setCallingPartyName(String callingPartyName) {
        this.callingPartyName = callingPartyName;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isFax() {
        return fax;
    }

    public void setFax(boolean fax) {
        this.fax = fax;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public void setConfidential(boolean confidential) {
        this.confidential = confidential;
    }

    /**
     * The parcel holds no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(duration);
        // Nulls are written as empty strings, and createFromParcel turns empty strings back into
        // null, so an empty name also comes back as null.
        parcel.writeString(callingPartyNumber == null ? "" : callingPartyNumber);
        parcel.writeString(callingPartyName == null ? "" : callingPartyName);
        // Time must be non-null; it travels as epoch milliseconds.
        parcel.writeLong(time.getTime());
        parcel.writeString(messageID);
        // The array order read, video, fax, urgent, confidential must match the indices 0 to 4
        // used in createFromParcel.
        boolean[] boolCollection = new boolean[]{read, video, fax, urgent, confidential};
        parcel.writeBooleanArray(boolCollection);
    }

    public static final Parcelable.Creator<VoicemailInfo> CREATOR
            = new Parcelable.Creator<VoicemailInfo>() {
        // Reads values in exactly the order writeToParcel wrote them; any change to one side must
        // be mirrored on the other.
        public VoicemailInfo createFromParcel(Parcel in) {
            VoicemailInfo vmi = new VoicemailInfo();
            vmi.duration = in.readLong();
            vmi.callingPartyNumber = in.readString();
            if (vmi.callingPartyNumber.length() == 0)
                vmi.callingPartyNumber = null;
            vmi.callingPartyName = in.readString();
            if (vmi.callingPartyName.length() == 0)
                vmi.callingPartyName = null;
            vmi.time = new Date(in.readLong());
            vmi.messageID = in.readString();
            // The length must match the five-element array written by writeToParcel for
            // readBooleanArray to fill it.
            boolean[] bc = new boolean[5];
            in.readBooleanArray(bc);
            vmi.read = bc[0];
            vmi.video = bc[1];
            vmi.fax = bc[2];
            vmi.urgent = bc[3];
            vmi.confidential = bc[4];
            return vmi;
        }

        @Override
        public VoicemailInfo[] newArray(int size) {
            return new VoicemailInfo[size];
        }
    };

    /**
     * Unread sorts before read because a read message returns 1. Within the same read state, the
     * other message's time is compared to this one, which reverses the order so a later message
     * comes first.
     */
    @Override
    public int compareTo(VoicemailInfo voicemailInfo) {
        if (isRead() != voicemailInfo.isRead()) {
            return isRead() ? 1 : -1;
        } else
            return voicemailInfo.time.compareTo(time);
    }

    /**
     * Two instances are equal when their message ids match, so this object's messageID must be
     * non-null. Any other type falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof VoicemailInfo) {
            VoicemailInfo vmi = (VoicemailInfo) o;
            return messageID.equals(vmi.messageID);
        }
        return super.equals(o);
    }
}
