/*
 * Reads the reply to a send_message request. Inside a chat element, a message element becomes the
 * returned ChatMessage, and a result element's error_id becomes the GKError. Because error starts
 * as NONE, a reply without a result element reports success.
 */
package com.ralvatia.zymo.chat.xml;

import android.util.Log;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SetMessageParser extends DefaultHandler implements GateKeeperNames {
	GKError error;
	ChatMessage message;
	
	SimpleDateFormat dateFormat;
	
	boolean inChat;
	
	StringBuilder sb;
	
	public SetMessageParser() {
		super();
		
		// Remains the result when no result element appears inside chat.
		this.error = GKError.NONE;
		this.dateFormat = Conversion.getDateFormat();
	}
	
	public GKError getError() {
		return this.error;
	}
	
	public ChatMessage getMessage() {
		return this.message;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if("chat".equals(localName)) {
			inChat = true;
		} else if(inChat) {
			if("message".equals(localName)) {
				String contact = attributes.getValue("contact");
				String sender = attributes.getValue("sender");
				String strTimestamp = attributes.getValue("timestamp");
				
				Date timestamp = null;
				SimpleDateFormat timestampParser =
					Conversion.getExactDateFormat();
				
				try {
					// If the timestamp cannot be parsed, the current time is used instead, and the
					// raw string is still stored in the message.
					timestamp = timestampParser.parse(strTimestamp);
				} catch (ParseException e) {
					Log.e("Ralvatia", "Cannot parse timestamp: " + strTimestamp);
					Log.e("ERR", e.getStackTrace().toString());
					timestamp = new Date();
				}
				
				message = new ChatMessage(contact, sender, timestamp,
						strTimestamp, false);
				sb = new StringBuilder();
			}
			else if("result".equals(localName)) {
				String strError = attributes.getValue("error_id");
				// A later result element overwrites the error set by an earlier one.
				error = ServerError.parse(strError);
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if("chat".equals(localName)) {
			inChat = false;
		} else if("message".equals(localName)){
			// Only one message is kept; a second message element would replace the first one.
			if(message != null) {
				message.setMessage(sb.toString());
				sb = null;
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// Text is collected only while sb is non-null, which is between a message's start and end
		// tags.
		if(sb != null) sb.append(ch, start, length);
	}
}
