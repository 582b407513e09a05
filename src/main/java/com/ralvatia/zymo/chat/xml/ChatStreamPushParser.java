/*
 * Collects chat messages from pushed XML using SAX, and records the contact and timestamp of a
 * failed send. The flags inChat and inMessages track nesting, so message and send_message_failed
 * elements are handled only inside chat and then messages. The text of each message is buffered in
 * sb between its start and end tags, and the finished message is appended to the list returned by
 * getMessages. The list is never cleared, so messages pile up if one instance parses more than one
 * document.
 */
package com.ralvatia.zymo.chat.xml;

import android.util.Log;

import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChatStreamPushParser extends DefaultHandler implements GateKeeperNames {

	List<ChatMessage> messages;
	
	boolean inChat;
	boolean inMessages;
	
	ChatMessage currentMessage;
	StringBuilder sb;
	
	/*
	 * On Error Stuff
	 */
	String failedContact;
	Date failedTimestamp;

	SimpleDateFormat dateFormat;
	
	public ChatStreamPushParser() {
		super();
		
		this.dateFormat = Conversion.getDateFormat();
		this.messages = new ArrayList<ChatMessage>();
	}
	
	public List<ChatMessage> getMessages() {
		return this.messages;
	}
	
	public String getFailedContact() {
		return this.failedContact;
	}
	
	public Date getFailedTimestamp() {
		return this.failedTimestamp;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if("chat".equals(localName)) {
			inChat = true;
		} else if(inChat) {
			if("messages".equals(localName)) {
				inMessages = true;
			} else if(inMessages) {
				if("message".equals(localName)) {
					String contact = attributes.getValue("contact");
					String sender = attributes.getValue("sender");
					String strTimestamp = attributes.getValue("timestamp");
					
					// A timestamp that cannot be parsed is logged and replaced by the current
					// time, so the message is kept rather than dropped; the raw string is still
					// stored with it.
					Date timestamp = null;
					SimpleDateFormat timestampParser =
						Conversion.getExactDateFormat();
					
					try {
						timestamp = timestampParser.parse(strTimestamp);
					} catch (ParseException e) {
						Log.e("Ralvatia", "Cannot parse timestamp: " + strTimestamp);
						Log.e("ERR", e.getStackTrace().toString());
						timestamp = new Date();
					}
					
					currentMessage = new ChatMessage(contact, sender,
							timestamp, strTimestamp, false);
					sb = new StringBuilder();
				}
				else if("send_message_failed".equals(localName)) {
					// Only the last send_message_failed element is remembered. If its timestamp
					// cannot be parsed, failedTimestamp keeps its earlier value, which is null
					// unless an earlier element set it.
					this.failedContact = attributes.getValue("contact");
					String strTimestamp = attributes.getValue("timestamp");
					
					SimpleDateFormat timestampParser =
						Conversion.getExactDateFormat();
					
					try {
						this.failedTimestamp = timestampParser.parse(strTimestamp);
					} catch (ParseException e) {
						Log.e("Ralvatia", "Cannot parse timestamp: " + strTimestamp);
						Log.e("ERR", e.getStackTrace().toString());
					}
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if("chat".equals(localName)) {
			inChat = false;
		} else if("messages".equals(localName)) {
			inMessages = false;
		} else if("message".equals(localName)) {
			// The null check skips message end tags for which no message was started, such as ones
			// outside chat and messages.
			if(currentMessage != null) {
				currentMessage.setMessage(sb.toString());
				messages.add(currentMessage);
				currentMessage = null;
				sb = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may deliver one text node in several chunks, so each chunk is appended. sb is null
		// outside a message, so any other text is ignored.
		if(sb != null) sb.append(ch, start, length);
	}
}
