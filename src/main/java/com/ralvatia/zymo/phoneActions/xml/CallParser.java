/*
 * SAX handler that keeps only the error code of a server reply. Each result element's error_id
 * attribute goes through ServerError.parse, and getError returns the last value set. Without a
 * result element the value stays GKError.NONE.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallParser extends DefaultHandler implements GateKeeperNames {
	boolean inPhone = false;

	GKError error = GKError.NONE;

	public GKError getError() {
		return error;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, name, qName, attributes);
		// Names are lowercased with the English locale, so Result and RESULT also match, whatever
		// the device locale is.
		name = name.toLowerCase(Locale.ENGLISH);
		if ("phone".equals(name)) {
			inPhone = true;
		} else if ("result".equals(name)) {
			// A later result element overwrites an earlier one, so the last one in the document
			// decides the error.
			error = ServerError.parse(attributes.getValue("error_id"));
		}
	}

}
