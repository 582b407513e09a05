/*
 * Holds one calendar activity (template id, status, start and end instants, forward number,
 * display name and icon key) and moves it between Android components as a Parcel. The parcel
 * carries no field names, so writeToParcel and the Parcel constructor must write and read the
 * fields in the same order. CREATOR is how Android rebuilds instances from a parcel.
 */
package com.ralvatia.zymo.calendar.user.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvatia.zymo.calendar.data.Status;

import org.joda.time.DateTime;

public class ZyActivity implements Parcelable {

    private int templateId;
    private Status status;
    private DateTime start;
    private DateTime end;
    private String forwardNumber;
    private String displayName;
    private String icon;

    /**
     * ActivityTemplate resolves the stored icon key to a drawable resource on every call, so a
     * later setIcon changes the result at once.
     */
    public int getIconResource() {
        return ActivityTemplate.getIconResource(icon);
    }

    public int getIconResource_24dp() { return ActivityTemplate.getIconResource_24dp(icon); }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    /**
     * Both start and end must be set. Example: a start of 10:00 and an end of 11:30 on the same
     * day gives 5,400,000 ms.
     */
    public long getDuration() {
        return getEnd().getMillis() - getStart().getMillis();
    }

    public String getForwardNumber() { return forwardNumber; }

    public void setForwardNumber(String forwardNumber) { this.forwardNumber = forwardNumber; }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    @Override
    public String toString() {
        return displayName + ", " + status;
    }

    public ZyActivity(){

    }

    public ZyActivity(Parcel p){
        templateId = p.readInt();
        // Status travels as the int from getVal and is mapped back here with fromVal.
        status = Status.fromVal(p.readInt());
        start = new DateTime(p.readLong());
        // A missing end is written as 0, so 0 is read back as null. An end at exactly epoch
        // millisecond 0 would therefore also come back as null.
        long e = p.readLong();
        if (e != 0)
            end = new DateTime(e);
        forwardNumber = p.readString();
        displayName = p.readString();
        icon = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(templateId);
        // status and start are read without a null check, so both must be set before parceling.
        out.writeInt(status.getVal());
        out.writeLong(start.getMillis());
        out.writeLong(end == null ? 0 : end.getMillis());
        out.writeString(forwardNumber);
        out.writeString(displayName);
        out.writeString(icon);
    }

    public static final Parcelable.Creator<ZyActivity> CREATOR = new Parcelable.Creator<ZyActivity>() {
        public ZyActivity createFromParcel(Parcel in) {
            return new ZyActivity(in);
        }

        public ZyActivity[] newArray(int size) {
            return new ZyActivity[size];
        }
    };
}
