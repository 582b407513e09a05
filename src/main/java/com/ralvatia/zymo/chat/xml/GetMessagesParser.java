/*
 * Parses the reply to a combined messages-and-state request. Elements count only under get and
 * then chat, and the timestamp and state attributes of each chat element there are recorded.
 * Message elements inside messages become ChatMessage objects, with their text gathered between
 * the tags. After parsing, the results are read through getMessages, getTimestamp and getState.
 */
package com.ralvatia.zymo.chat.xml;

import android.util.Log;

import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.chat.data.ChatState;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetMessagesParser extends DefaultHandler implements GateKeeperNames {
	List<ChatMessage> messages;
	/**
	 * One exact-format parser is created per instance and reused for the timestamp of every
	 * message.
	 */
	SimpleDateFormat timestampParser;
	String timestamp;
	
	ChatState state;
	
	boolean inGet;
	boolean inChat;
	boolean inMessages;
	
	ChatMessage currentMessage;
	StringBuilder sb;
	
	public GetMessagesParser() {
		super();
		
		this.timestampParser = Conversion.getExactDateFormat();
		this.messages = new ArrayList<ChatMessage>();
	}
	
	public List<ChatMessage> getMessages() {
		return this.messages;
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if("get".equals(localName)) {
			inGet = true;
		} else if(inGet) {
			if("chat".equals(localName)) {
				inChat = true;
				
				// Both chat elements of the reply pass through here. A later element's attribute
				// overwrites an earlier one, and a missing attribute leaves the previous value, so
				// either field can stay null.
				String ts = attributes.getValue("timestamp");
				if(ts != null) this.timestamp = ts;
				String strstate = attributes.getValue("state");
				if(strstate != null) this.state = ChatState.parse(strstate);
			} else if(inChat) {
				if("messages".equals(localName)) {
					inMessages = true;
				} else if(inMessages) {
					if("message".equals(localName)) {
						String contact = attributes.getValue("contact");
						String sender = attributes.getValue("sender");
						String strTimestamp = attributes.getValue("timestamp");
						
						Date timestamp = null;
						try {
							// A timestamp that cannot be parsed is logged and replaced by the
							// current time, so the message is still kept.
							timestamp = timestampParser.parse(strTimestamp);
						} catch (ParseException e) {
							Log.e("Ralvatia", "Cannot parse timestamp: " + strTimestamp);
							Log.e("ERR", e.getStackTrace().toString());
							timestamp = new Date();
						}
						
						currentMessage = new ChatMessage(contact, sender, timestamp,
								strTimestamp, false);
						sb = new StringBuilder();
					}
				}
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		if(sb != null) sb.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if("get".equals(localName)) {
			inGet = false;
		} else if("chat".equals(localName)) {
			inChat = false;
		} else if("messages".equals(localName)) {
			inMessages = false;
		} else if("message".equals(localName)) {
			// The message is added only if its start tag created one; sb is then cleared so that
			// text after the message is not collected.
			if(currentMessage != null) {
				currentMessage.setMessage(sb.toString());
				messages.add(currentMessage);
				currentMessage = null;
				sb = null;
			}
		}
	}
	
	public ChatState getState() {
		return this.state;
	}
}
