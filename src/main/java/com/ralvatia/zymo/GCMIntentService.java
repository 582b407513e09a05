package com.ralvatia.zymo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvatia.zymo.dataprovider.GcmBroadcastReceiver;
import com.ralvatia.zymo.dataprovider.MessageDistributor;

public class GCMIntentService extends IntentService {
    public GCMIntentService() {
        super(GCMIntentService.class.getCanonicalName());
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received
	    // in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);

	    // Empty extras skip all handling, but the wake lock is still released below.
	    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
	        /*
	         * Filter messages based on message type; any other message
	         * types are ignored.
	         */
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
	                .equals(messageType)) {
	            // Send errors are only logged.
	            onError(this, extras.toString());
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
	                .equals(messageType)) {
	            // Deleted messages are ignored.
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
	                .equals(messageType)) {
	            onMessage(this, intent);
	        }
	    }
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	protected void onMessage(Context context, Intent intent) {
		MessageDistributor.handleMessage(context, intent);
	}

	protected void onError(Context context, String errorId) {
        Log.v("Ralvatia", "GCM error: "+ errorId);
	}

	/**
	 * Not called from this class.
	 */
	protected void onRecoverableError(Context context, String errorId) {
        Log.v("Ralvatia", "GCM Recoverable error: "+ errorId);
	}

	protected void onRegistered(Context context, String regId) {
        Log.v("Ralvatia", "Registered");
	}
	
	protected void onUnregistered(Context context, String regId) {
        Log.v("Ralvatia", "Unregistered");
	}
}
