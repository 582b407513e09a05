package com.ralvatia.zymo.dataprovider;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ralvatia.zymo.GCMIntentService;

/**
 * Receives GCM messages and hands each one, unchanged, to GCMIntentService under a wake lock,
 * which GCMIntentService releases through completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, GCMIntentService.class));
		startWakefulService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}
}
