/*
 * SAX handler for both the read reply and the write reply of the hidden-number setting. Inside
 * get, a phone element keyed hidden_number sets hiddenNumberEnabled from its value attribute.
 * Inside set, a result element within a phone element supplies the error through
 * ServerError.parse. Both results stay false and GKError.NONE when the reply lacks them.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HiddenNumberParser extends DefaultHandler implements
		GateKeeperNames {
	
	boolean inGet;
	boolean inSet;
	boolean inPhone;
	
	boolean hiddenNumberEnabled;
	GKError error = GKError.NONE;
	
	
	public GKError getError() {
		return error;
	}

	public boolean isHiddenNumberEnabled() {
		return hiddenNumberEnabled;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, name, qName, attributes);
		name = name.toLowerCase(Locale.ENGLISH);

		if ( name.equals("get") ) {
			inGet = true;
		} else if ( name.equals("set") ) {
			inSet = true;
		} else if ( inGet && name.equals("phone") ) {
			// A phone element without a key or value attribute returns early and leaves the flag
			// as it was.
			int index = attributes.getIndex("key");
			if ( index == -1 ) return;
			String key = attributes.getValue(index);
			if ( "hidden_number".equalsIgnoreCase(key) ) {
				index = attributes.getIndex("value");
				if ( index == -1 ) return;
				String value = attributes.getValue(index);
				// Only the exact value "1" enables the setting; "0", "true" or an empty value give
				// false.
				hiddenNumberEnabled = "1".equals(value);
			}
		} else if ( inSet && name.equals("phone") ) {
			inPhone = true;
		} else if ( inSet && inPhone && name.equals("result") ) {
			// A result element counts only when nested in set and phone, so results elsewhere in
			// the reply are not read.
			error = ServerError.parse(attributes.getValue("error_id"));
		}
	}
	
	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		// Closing phone clears inPhone, so a result after that phone element is not taken as the
		// set outcome.
		super.endElement(uri, name, qName);
		name = name.toLowerCase(Locale.ENGLISH);

		if ( name.equals("get") ) {
			inGet = false;
		} else if ( name.equals("get") ) {
			inGet = false;
		} else if ( name.equals("phone") ) {
			inPhone = false;
		}
	}
}
