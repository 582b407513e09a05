/*
 * Turns numeric server error codes into the app's GKError values. The codes are int constants from
 * 0 to 30. parse(String) treats null as no error and turns the text into an int. parse(int) then
 * maps it through one switch. Several server codes fold into the same GKError, and any code the
 * switch does not list becomes UNKNOWN_ERROR.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.GKError;

/**
 * Server error codes.
 */
public class ServerError
{
    // Error codes for server return messages
    public static final int COULD_NOT_FIND_USER = 0;
    /**
     * The codes run in sequence from 0 to 30. A new code needs a matching case in parse(int), or
     * it falls through to UNKNOWN_ERROR.
     */
    public static final int REQUEST_COULD_NOT_BE_COMPLETED = 1;
    public static final int FATAL_ERROR_COMPLETING_REQUEST = 2;
    public static final int SETTING_DND_FAILED = 3;
    public static final int DND_ELEMENT_NOT_SET_NO_ACTION = 4;
    public static final int UNKNOWN_REQUEST = 5;
    public static final int DND_NOT_SUPPORTED = 6;
    public static final int NO_IMAGE_FOR_USER = 7;
    public static final int OPERATION_FAILED = 8;
    public static final int PERMISSION_DENIED = 9;
    public static final int NO_LOGO = 10;
    public static final int END_COMES_BEFORE_BEGIN = 11;
    public static final int UNKNOWN_HUNTGROUP = 12;
    public static final int NOT_IMPLEMENTED = 13;
    public static final int USER_NOT_LOGGED_IN = 14;
    public static final int NO_QUEUES = 15;
    public static final int INVALID_ITEM = 16;
    public static final int NOT_AVAILABLE = 17;
    public static final int NO_CALLBACK = 18;
    public static final int UNKNOWN_QUEUE = 19;
    public static final int NUMBER_REQUIRED = 20;
    public static final int INVALID_CALL_COUNT = 21;
    public static final int NO_ACTIVE_CALLS = 22;
    public static final int NO_RINGING_CALLS = 23;
    public static final int VOICEMAIL_DEACTIVATED = 24;
    public static final int UNAUTHORIZED = 25;
    public static final int INTERNAL_SERVER_ERROR = 26;
    public static final int MULTIPLE_CHANNELS = 27;
    public static final int CANCELLED = 28;
    public static final int CONFIGURATION_ERROR = 29;
    public static final int TEMPORARILY_UNAVAILABLE = 30;

    /**
     * A null string means the server sent no error, so NONE is returned without parsing.
     * Non-numeric text such as "abc", or text with surrounding spaces, makes Integer.parseInt
     * throw NumberFormatException, which this method does not catch. For example, "11" parses to
     * 11 and maps to END_COMES_BEFORE_BEGIN.
     */
    public static GKError parse(String error)
    {
        if (error == null)
            return GKError.NONE;

        int err = Integer.parseInt( error );
        return parse( err );
    }

    public static GKError parse(int error)
    {
        // Every case returns, so the only fall-through is between stacked labels that share a
        // result.
        switch (error)
        {
        case COULD_NOT_FIND_USER:
            return GKError.COULD_NOT_GET_USER;
        case SETTING_DND_FAILED:
            return GKError.DND_NOT_SET;
        // Codes 1 and 2 give the same INTERNAL_SERVER_ERROR that code 26 gives, so callers cannot
        // tell the three apart.
        case REQUEST_COULD_NOT_BE_COMPLETED:
        case FATAL_ERROR_COMPLETING_REQUEST:
            return GKError.INTERNAL_SERVER_ERROR;
        // Code 4 (DND element not set) is reported as UNKNOWN_REQUEST, the same as code 5.
        case DND_ELEMENT_NOT_SET_NO_ACTION:
        case UNKNOWN_REQUEST:
            return GKError.UNKNOWN_REQUEST;
        case DND_NOT_SUPPORTED:
            return GKError.DND_NOT_SUPPORTED;
        case NO_IMAGE_FOR_USER:
            return GKError.NO_IMAGE_FOR_USER;
        case OPERATION_FAILED:
            return GKError.OPERATION_FAILED;
        case PERMISSION_DENIED:
            return GKError.PERMISSION_DENIED;
        case END_COMES_BEFORE_BEGIN:
            return GKError.END_COMES_BEFORE_BEGIN;
        case UNKNOWN_HUNTGROUP:
            return GKError.UNKNOWN_HUNTGROUP;
        case NO_LOGO:
            return GKError.NO_LOGO;
        case NOT_IMPLEMENTED:
            return GKError.NOT_IMPLEMENTED;
        case USER_NOT_LOGGED_IN:
            return GKError.USER_NOT_LOGGED_IN;
        case NO_QUEUES:
            return GKError.NO_QUEUES;
        case INVALID_ITEM:
            return GKError.INVALID_ITEM;
        case NOT_AVAILABLE:
            return GKError.NOT_AVAILABLE;
        case NO_CALLBACK:
            return GKError.NO_CALLBACK;
        case UNKNOWN_QUEUE:
            return GKError.UNKNOWN_QUEUE;
        case NUMBER_REQUIRED:
            return GKError.NUMBER_REQUIRED;
        case INVALID_CALL_COUNT:
            return GKError.INVALID_CALL_COUNT;
        case NO_ACTIVE_CALLS:
            return GKError.NO_ACTIVE_CALLS;
        case NO_RINGING_CALLS:
            return GKError.NO_RINGING_CALLS;
        case VOICEMAIL_DEACTIVATED:
            return GKError.VOICEMAIL_DEACTIVATED;
        case UNAUTHORIZED:
            return GKError.UNAUTHORIZED;
        case INTERNAL_SERVER_ERROR:
            return GKError.INTERNAL_SERVER_ERROR;
        case MULTIPLE_CHANNELS:
            return GKError.MULTIPLE_CHANNELS;
        case CANCELLED:
            return GKError.CANCELLED;
        case CONFIGURATION_ERROR:
            return GKError.CONFIGURATION_ERROR;
        case TEMPORARILY_UNAVAILABLE:
            return GKError.TEMPORARILY_UNAVAILABLE;
        }

        // Reached for negative codes and for anything from 31 up, for example parse(42) or
        // parse("-1").
        return GKError.UNKNOWN_ERROR;
    }
}
