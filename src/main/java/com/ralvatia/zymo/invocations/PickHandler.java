/*
 * Picks up a call through Phone.pickCall when the parameter is null or empty; otherwise does
 * nothing.
 */
package com.ralvatia.zymo.invocations;

import android.content.Context;

import com.ralvatia.zymo.phone.Phone;

public class PickHandler {

	public static void handle(Context context, String command, String param) {
		if(param == null || param.length() == 0) // no params
		{
			Phone.pickCall(context);
		}
		
	}

}
