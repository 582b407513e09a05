package com.ralvatia.zymo.invocations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralvatia.zymo.phone.Phone;

public class DialHandler {

	/**
	 * The param is the number to dial, and the device places the call itself. Without a param
	 * nothing happens.
	 */
	public static void handle(Context context, String command, String param) {
		if(param == null || param.length() == 0) // no number
		{
			return;
		}

		Phone.setLastCalledNumber(context, param);
		// Pushes arrive outside any activity, so the call screen needs a task of its own.
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + param));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
