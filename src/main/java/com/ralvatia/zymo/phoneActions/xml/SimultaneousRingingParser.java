/*
 * SAX handler for the simultaneous-ringing setting. A phone element keyed simultaneous_ringing
 * gives the active and ring_if_busy flags. A phone_numbers element inside it starts the target
 * list. Each phone_number element adds a SimultaneousRingingAddress whose confirm flag comes from
 * an attribute and whose number is the element's text, which characters gathers into sb and
 * endElement sets when the element closes.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.phoneActions.data.SimultaneousRingingAddress;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimultaneousRingingParser extends DefaultHandler implements
		GateKeeperNames {

	boolean inSimultaneousRinging;
	boolean inPhonenumbers;
	boolean active;
	boolean ringIfBusy;
	List<SimultaneousRingingAddress> targets;

	SimultaneousRingingAddress currentAddress;
	StringBuilder sb;

	public boolean isActive() {
		return active;
	}

	public boolean isRingIfBusy() {
		return ringIfBusy;
	}

	public List<SimultaneousRingingAddress> getTargets() {
		return targets;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, name, qName, attributes);
		name = name.toLowerCase(Locale.ENGLISH);
		if (name.equals("phone")) {
			String key = attributes.getValue("key");
			// The key is compared case-sensitively here, although element names are lowercased.
			if ("simultaneous_ringing".equals(key)) {
				inSimultaneousRinging = true;
				String activeStr = attributes.getValue("active");
				// Only the exact value "1" turns a flag on; a missing attribute gives false.
				active = "1".equals(activeStr);
				String ringIfBusyStr = attributes.getValue("ring_if_busy");
				ringIfBusy = "1".equals(ringIfBusyStr);
			}
		} else if (inSimultaneousRinging && name.equals("phone_numbers")) {
			inPhonenumbers = true;
			targets = new ArrayList<SimultaneousRingingAddress>();
		} else if (inPhonenumbers && name.equals("phone_number")) {
			currentAddress = new SimultaneousRingingAddress();
			currentAddress.setConfirmAnswer("1".equals(attributes
					.getValue("confirm_answer")));
			// The address is added before its text is known; endElement later sets the number on
			// this same object.
			targets.add(currentAddress);
			sb = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is kept only while sb exists, between a phone_number start and the next end tag. A
		// parser may deliver one text run in several calls, so the pieces are appended.
		if (sb != null) {
			sb.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		super.endElement(uri, name, qName);
		name = name.toLowerCase(Locale.ENGLISH);
		if (name.equals("phone")) {
			inSimultaneousRinging = false;
		} else if (name.equals("phone_numbers")) {
			inPhonenumbers = false;
		} else if (inPhonenumbers && name.equals("phone_number")) {
			// For example, <phone_number confirm_answer="1">12345</phone_number> gives an address
			// with confirmAnswer true and the number "12345".
			currentAddress.setPhoneAddress(sb.toString());
			currentAddress = null;
		}
		// sb is dropped on every end tag, so text outside phone_number elements is never gathered.
		sb = null;
	}
}
