package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for com.google.android.gms.gcm.GoogleCloudMessaging, the client of Google's push
 * service, which can't be had here. register does not reach Google: the registration id is one
 * this class makes itself, a random UUID drawn on first use and kept in the app's preferences,
 * so it stays the same for the life of the install. Push messages reach the app as broadcasts
 * whose "message_type" extra says what they are; none means a message.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "GoogleCloudMessaging";
    private static final String REGISTRATION_ID = "registration_id";
    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The sender ids are not used: there is no push service to name them to. Blocks on storage,
     * so callers run it off the main thread.
     */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString(REGISTRATION_ID, id).commit()) {
                throw new IOException("Could not store the registration id");
            }
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
