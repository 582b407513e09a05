/*
 * Holds one activity template: its id, name, icon key, status, forward type with an optional fixed
 * number, default duration and display name. The constructor sets every field, and there are no
 * setters. Two static lookups turn an icon key into a drawable, one for each size. The instance
 * getIconResource applies the standard-size lookup to this template's key.
 */
package com.ralvatia.zymo.calendar.user.activity;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Status;

public class ActivityTemplate {


    private int templateId;
    private String name;
    private String iconName;
    private Status status;
    private ActivityForwardType forwardType;
    private int defaultDurationMinutes;
    private String displayName;
    private String fixedNumber;


    /**
     * Keys are compared in lower case, so "Lunch" and "LUNCH" both give ic_cutlery. A null key
     * gives ic_circle, and any unrecognized key falls through to ic_check.
     */
    public static int getIconResource(String icon) {
        if (icon == null) {
            return R.drawable.ic_circle;
        }
        switch (icon.toLowerCase()) {
            case "meeting":
                return R.drawable.ic_users;
            case "lunch":
                return R.drawable.ic_cutlery;
            case "sick":
                return R.drawable.ic_medkit;
            case "vacation":
                return R.drawable.ic_airplane;
            case "gone":
                return R.drawable.ic_home;
            case "business":
                return R.drawable.ic_briefcase;
            case "officeout":
                return R.drawable.ic_car;
            case "leave":
                return R.drawable.ic_user_times;
            case "parttime":
                return R.drawable.ic_clock;
            case "break":
                return R.drawable.ic_coffee;
            case "unavailable":
                return R.drawable.ic_times_circle;
            default:
                return R.drawable.ic_check;
        }
    }


    /**
     * Uses the same keys and fallbacks as getIconResource(String) but returns the 24dp drawables,
     * so the two switches must be kept in step when a key is added.
     */
    public static int getIconResource_24dp(String icon) {
        if (icon == null) {
            return R.drawable.ic_circle_24dp;
        }
        switch (icon.toLowerCase()) {
            case "meeting":
                return R.drawable.ic_users_24dp;
            case "lunch":
                return R.drawable.ic_cutlery_24dp;
            case "sick":
                return R.drawable.ic_medkit_24dp;
            case "vacation":
                return R.drawable.ic_airplane_24dp;
            case "gone":
                return R.drawable.ic_home_24dp;
            case "business":
                return R.drawable.ic_briefcase_24dp;
            case "officeout":
                return R.drawable.ic_car_24dp;
            case "leave":
                return R.drawable.ic_user_times_24dp;
            case "parttime":
                return R.drawable.ic_clock_24dp;
            case "break":
                return R.drawable.ic_coffee_24dp;
            case "unavailable":
                return R.drawable.ic_times_circle_24dp;
            default:
                return R.drawable.ic_check_24dp;
        }
    }

    /**
     * Always uses the standard-size lookup; for the 24dp drawable, pass getIconName() to the
     * static 24dp variant.
     */
    public int getIconResource() {
        return getIconResource(iconName);
    }

    /**
     * Argument order differs from field order: fixedNumber comes before defaultDurationMinutes,
     * and displayName is last. Callers must follow this signature.
     */
    public ActivityTemplate(int templateId, String name, String iconName, Status status, ActivityForwardType forwardType, String fixedNumber, int defaultDurationMinutes, String displayName) {
        this.templateId = templateId;
        this.name = name;
        this.iconName = iconName;
        this.status = status;
        this.forwardType = forwardType;
        this.fixedNumber = fixedNumber;
        this.defaultDurationMinutes = defaultDurationMinutes;
        this.displayName = displayName;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }


    public String getIconName() {
        return iconName;
    }

    public Status getStatus() {
        return status;
    }

    public ActivityForwardType getForwardType() {
        return forwardType;
    }

    public int getDefaultDurationMinutes() {
        return defaultDurationMinutes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFixedNumber() {
        return fixedNumber;
    }
}
