/*
 * SAX handler that reads voicemail counts from a phone element whose key attribute is voicemail,
 * and an error from a result element under remove and phone. Element names are compared by
 * lower-cased local name, and the boolean flags record which open elements enclose the current
 * one. Callers read the four counts and the error through the getters after parsing ends.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VoicemailInfoParser extends DefaultHandler implements GateKeeperNames {
	boolean inGet;
	boolean inRemove;
	boolean inRemovePhone;

	/**
	 * Stays null unless a result element is seen while inRemovePhone is set.
	 */
	GKError error;

	int newMessages;
	int oldMessages;
	int newUrgentMessages;
	int oldUrgentMessages;

	public int getNewMessages() {
		return newMessages;
	}

	public int getOldMessages() {
		return oldMessages;
	}

	public int getNewUrgentMessages() {
		return newUrgentMessages;
	}

	public int getOldUrgentMessages() {
		return oldUrgentMessages;
	}

	public GKError getError() {
		return error;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = localName.toLowerCase(Locale.ENGLISH);
		if ("get".equals(name)) {
			inGet = true;
		} else if ("phone".equals(name)) {
			String key = attributes.getValue("key");
			if ("voicemail".equalsIgnoreCase(key)) {
				// All four counts are read only when new_urgent_messages is present; otherwise
				// they keep their previous values, which are zero on a fresh handler. If any of
				// the other three is then missing, NumberFormatException is thrown.
				if (attributes.getIndex("new_urgent_messages") != -1) {

					newUrgentMessages = Integer.parseInt(attributes.getValue("new_urgent_messages"));
					newMessages = Integer.parseInt(attributes.getValue("new_messages"));
					oldUrgentMessages = Integer.parseInt(attributes.getValue("old_urgent_messages"));
					oldMessages = Integer.parseInt(attributes.getValue("old_messages"));
				}
			}
		} else if ("remove".equals(name)) {
			inRemove = true;
		} else if (inRemove && "phone".equals(name)) {
			inRemovePhone = true;;
		} else if (inRemovePhone && "result".equals(name)) {
			error = ServerError.parse(attributes.getValue("error_id"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String name = localName.toLowerCase(Locale.ENGLISH);
		if ("get".equals(name)) {
			inGet = false;
		} else if ("remove".equals(name)) {
			inRemove = false;
		} else if (inRemove && "phone".equals(name)) {
			inRemovePhone = false;
		}
	}
}
