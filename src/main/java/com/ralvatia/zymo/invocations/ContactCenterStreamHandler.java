/*
 * Parses a contact-center XML push and forwards each part the parser produced to every registered
 * handler, in the order users, queues, then own status. Registration and dispatch both synchronize
 * on the handler map.
 */
package com.ralvatia.zymo.invocations;

import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.xml.ContactCenterStreamPushParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.util.List;
import java.util.WeakHashMap;

public class ContactCenterStreamHandler {
	public static interface EventHandler {
		void usersUpdated(List<CCUser> users);
		void queuesUpdated(List<CCQueue> queues);
		void ownStateUpdated(CCStatus status);
	}

	/**
	 * Weak keys let unreferenced handlers drop out without removeHandler.
	 */
	private static final WeakHashMap<EventHandler, Boolean> eventHandlers = new WeakHashMap<EventHandler, Boolean>();

	public static void addHandler(EventHandler handler) {
		synchronized (eventHandlers) {
			eventHandlers.put(handler, true);
		}
	}

	public static void removeHandler(EventHandler handler) {
		synchronized (eventHandlers) {
			eventHandlers.remove(handler);
		}
	}

	public static void handle(String body) {
		ContactCenterStreamPushParser parser = new ContactCenterStreamPushParser();
		// The parse result is ignored. Whatever the parser collected is dispatched, and any part
		// left null is skipped.
		XmlParserHelper.parseXml(body, parser);

		// Callbacks run while the lock is held. A handler must not add or remove handlers from
		// inside a callback, since that changes the key set being iterated.
		synchronized (eventHandlers) {
			if (parser.getUsers() != null) {
				for (EventHandler eventHandler : eventHandlers.keySet()) {
					eventHandler.usersUpdated(parser.getUsers());
				}
			}

			if(parser.getQueues() != null)
			{
				for (EventHandler eventHandler : eventHandlers.keySet()) {
					eventHandler.queuesUpdated(parser.getQueues());
				}
			}
			
			if(parser.getOwnStatus() != null)
			{
				for (EventHandler eventHandler : eventHandlers.keySet()) {
					eventHandler.ownStateUpdated(parser.getOwnStatus());
				}
			}
		}
	}

}
