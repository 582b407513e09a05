/*
 * Picks the Actions implementation: DemoActions in demo mode, otherwise ServerActions.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.Auth;

public class ActionsFactory {
	public static Actions createInstance(Auth auth) {
		return auth.isDemo() ? new DemoActions(auth.getContext()) : new ServerActions(auth);
	}
}
