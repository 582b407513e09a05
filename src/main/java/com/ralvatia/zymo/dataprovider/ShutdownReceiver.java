/*
 * Logs the user out when this broadcast arrives, but only if a user is currently authorized;
 * otherwise it does nothing.
 */
package com.ralvatia.zymo.dataprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvatia.zymo.Auth;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Auth instance = Auth.getInstance(context);
		if (instance.isAuthorized()) {
			Log.v("Ralvatia", "Logging out");
			instance.logout();
		}
	}
}
