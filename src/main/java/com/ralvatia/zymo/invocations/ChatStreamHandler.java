/*
 * Fans a chat push body out to registered listeners. handle parses the XML, then passes any new
 * messages to each handler's onChatMessage, and reports a send failure through onSendChatFailed
 * when the parser found a failed timestamp.
 */
package com.ralvatia.zymo.invocations;

import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.chat.xml.ChatStreamPushParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

public class ChatStreamHandler {
	public static interface EventHandler {
		public void onChatMessage(List<ChatMessage> messages);
		public void onSendChatFailed(String email, Date timestamp);
	}

	/**
	 * Keys are held weakly, so a handler no longer referenced elsewhere drops out even without
	 * removeHandler.
	 */
	private static WeakHashMap<EventHandler, Boolean> eventHandlers = new WeakHashMap<EventHandler, Boolean>();

	public static void addHandler(EventHandler handler) {
		eventHandlers.put(handler, true);
	}

	public static void removeHandler(EventHandler handler) {
		eventHandlers.remove(handler);
	}

	public static void handle(String body) {
		ChatStreamPushParser parser = new ChatStreamPushParser();
		// If parsing fails, nothing is dispatched.
		if (!XmlParserHelper.parseXml(body, parser)) {
			return;
		}

		List<ChatMessage> messages = parser.getMessages();
		if(messages.size() > 0) {
			for(EventHandler handler : eventHandlers.keySet()) {
				handler.onChatMessage(messages);
			}
		}

		if(parser.getFailedTimestamp() != null) {
			for(EventHandler handler : eventHandlers.keySet()) {
				handler.onSendChatFailed(parser.getFailedContact(), parser.getFailedTimestamp());
			}
		}
	}

}
