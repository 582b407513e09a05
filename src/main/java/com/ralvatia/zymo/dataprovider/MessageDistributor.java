/*
 * Routes push messages to handlers by their action name and ignores everything while the user is
 * not authorized. handleMessage pulls the URL-encoded payload from the intent, decodes it and
 * passes it to distributeMessage, which picks the handler.
 */
package com.ralvatia.zymo.dataprovider;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.invocations.ChatHandler;
import com.ralvatia.zymo.invocations.ChatStreamHandler;
import com.ralvatia.zymo.invocations.ContactCenterHandler;
import com.ralvatia.zymo.invocations.ContactCenterStreamHandler;
import com.ralvatia.zymo.invocations.DialHandler;
import com.ralvatia.zymo.invocations.MessageHandler;
import com.ralvatia.zymo.invocations.PhoneHandler;
import com.ralvatia.zymo.invocations.PickHandler;
import com.ralvatia.zymo.invocations.StatusHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class MessageDistributor {
	public static void handleMessage(Context context, Intent intent) {
		if (!Auth.getInstance(context).isAuthorized()) {
			return;
		}

		// The ACTION extra names a second extra that holds the payload. For example, ACTION "Chat"
		// with extra "Chat" = "hi%20there" decodes to "hi there" and goes to the chat handler.
		String action = intent.getStringExtra("ACTION");
		if (action != null) {								
			String message = intent.getStringExtra(action);			
			Log.v("Ralvatia", "Message received (" + action + "): " + message);
			if (message == null) {
				Log.w("Ralvatia", "Event received, but no payload for action: " + action);
				return;
			}
			try {
				// Malformed percent escapes throw IllegalArgumentException, caught below, so no
				// handler runs.
				message = URLDecoder.decode(message, "UTF8");
				Log.v("Ralvatia", "Message decoded (" + action + "): " + message);
				
				distributeMessage(context, action, message);
			} catch (UnsupportedEncodingException e) {
				Log.e("Ralvatia", "Could not read message from C2DM", e);
		        Log.e("ERR", e.getStackTrace().toString());
			} catch (IllegalArgumentException e) {
				Log.e("Ralvatia", "Could not decode message from C2DM", e);
			}
		}
		else {
			Log.w("Ralvatia", "Event received, but no action!");
		}
	}

	public static void distributeMessage(Context context, String action, String message) {
		// Case is dropped using a fixed English locale so matching does not depend on the device
		// language; for example, "Stream-Chat" becomes "stream-chat".
		action = action.toLowerCase(Locale.ENGLISH);		
		if (action.equals("message")) {
			MessageHandler.handle(context, action, message);
		} else if (action.equals("pick")) {
			PickHandler.handle(context, action, message);
		} else if (action.equals("dial")) {
			DialHandler.handle(context, action, message);
		} else if (action.equals("phone")) {
			PhoneHandler.handle(context, action, message);
		} else if (action.equals("status")) {
			StatusHandler.handle(context, action, message);
		} else if (action.equals("contactcenter")) {
			ContactCenterHandler.handle(context, message);
		} else if (action.equals("stream-contactcenter")) {
			ContactCenterStreamHandler.handle(message);
		} else if (action.equals("stream-chat")) {
			ChatStreamHandler.handle(message);			
		} else if (action.equals("chat")) {
			ChatHandler.handle(context, message);			
		} else {
			Log.w("Ralvatia", "Unknown action received: " + action + ", " + message);
		}
	}
}
