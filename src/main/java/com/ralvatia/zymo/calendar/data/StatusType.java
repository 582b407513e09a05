/*
 * Enumerates the sources a contact's status can come from. parse and toString translate between
 * each constant and its lowercase wire name, and toRes gives a display string resource.
 */
package com.ralvatia.zymo.calendar.data;

import com.ralvatia.zymo.R;

public enum StatusType {
    OfficePhoneBroadWorks,
    OfficePhoneCUCM,
    MobilePhone,
    Lync,
    Sametime,
    CUP,
    ContactCenter,
    Activity,
    Calendar,
    Unified,
    None;


    /**
     * Comparisons are exact and case-sensitive, so "Lync" gives None. Because equals is called on
     * the literal, a null name also gives None rather than throwing.
     */
    public static StatusType parse(String name) {
        if("contact_center".equals(name)) {
            return ContactCenter;
        } else if("lync".equals(name)) {
            return Lync;
        } else if("sametime".equals(name)) {
            return Sametime;
        } else if("cup".equals(name)) {
            return CUP;
        } else if("unified".equals(name)) {
            return Unified;
        } else if("mobile".equals(name)) {
            return MobilePhone;
        } else if("office_broadworks".equals(name)) {
            return OfficePhoneBroadWorks;
        } else if("office_cucm".equals(name)) {
            return OfficePhoneCUCM;
        } else if("activity".equals(name)) {
            return Activity;
        }

        return None;
    }

    /**
     * Returns the lowercase name that parse accepts. None yields null, so callers that concatenate
     * or compare the result must handle null.
     */
    @Override
    public String toString() {
        switch (this) {
            case MobilePhone: return "mobile";
            case OfficePhoneBroadWorks: return "office_broadworks";
            case OfficePhoneCUCM: return "office_cucm";
            case Lync: return "lync";
            case Sametime: return "sametime";
            case CUP: return "cup";
            case ContactCenter: return "contact_center";
            case Calendar: return "calendar";
            case Unified: return "unified";
            case Activity: return "activity";
            case None: return null;
        }
        return null;
    }

    /**
     * Both office systems share one label. None gives -1, which is not a valid resource id and
     * must be checked before any resource lookup.
     */
    public int toRes() {
        switch (this) {
            case OfficePhoneBroadWorks:
            case OfficePhoneCUCM: return R.string.office_phone;
            case MobilePhone: return R.string.mobile_phone;
            case Lync: return R.string.sfb;
            case Sametime: return R.string.sametime;
            case CUP: return R.string.cup;
            case ContactCenter: return R.string.contact_center_agent;
            case Calendar: return R.string.calendar;
            case Unified: return R.string.unified;
            case Activity: return R.string.activity;
            case None: return -1;
        }

        return -1;
    }

}
