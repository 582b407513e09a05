/*
 * Maps integer phone-type codes to the contact-table columns that hold their numbers and to the
 * StatusType they report. toStatusType reads the cursor's current row to tell the two office
 * systems apart.
 */
package com.ralvatia.zymo.calendar.data;

import android.database.Cursor;

public class PhoneType {

    public static final int NONE = 0;
    public static final int OFFICE = 1;
    public static final int MOBILE = 2;
    public static final int SHORT = 3;
    public static final int LYNC = 4;

    /**
     * Returns an empty array for NONE or any unknown code, so callers can loop over the result
     * without a null check.
     */
    public static String[] getDatabaseColumns(int phoneType) {
        switch (phoneType) {
            case OFFICE:
                return new String[]{"office_cucm", "office_broadworks"};
            case MOBILE:
                return new String[]{"mobile"};
            case SHORT:
                return new String[]{"office_cucm", "office_broadworks", "shortNumber"};
            case LYNC:
                return new String[] { "lyncNumber" };
        }

        return new String[0];
    }


    public static StatusType toStatusType(int phoneType, Cursor cursor) {
        switch (phoneType) {
            case OFFICE:
            case PhoneType.SHORT:
                // The cursor must be on a row and include office_cucm. A null or empty value such
                // as "" selects BroadWorks, and any other value selects CUCM.
                String num_cucm = cursor.getString(cursor.getColumnIndex("office_cucm"));
                if (num_cucm == null || num_cucm.length() == 0) return StatusType.OfficePhoneBroadWorks;
                else return StatusType.OfficePhoneCUCM;
            case MOBILE:
                return StatusType.MobilePhone;
            case LYNC:
                return StatusType.Lync;

        }

        return StatusType.None;
    }
}
