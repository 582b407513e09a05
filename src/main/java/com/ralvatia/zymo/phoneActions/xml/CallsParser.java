/*
 * SAX handler that builds PhoneCall objects from a get/phone/calls reply. startElement sets one
 * flag as each of get, phone and calls opens. A calls element starts a fresh list. Each call
 * element seen while all three flags are set becomes one PhoneCall appended to that list. getCalls
 * returns null if no calls element appeared.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.phone.CallState;
import com.ralvatia.zymo.phone.PhoneCall;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallsParser extends DefaultHandler implements GateKeeperNames {
	boolean inGet;
	boolean inPhone;
	boolean inCalls;
	List<PhoneCall> calls;

	public List<PhoneCall> getCalls() {
		return calls;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, name, qName, attributes);
		name = name.toLowerCase();
		if (name.equals("get")) {
			inGet = true;
		} else if (name.equals("phone")) {
			inPhone = true;
		} else if (name.equals("calls")) {
			inCalls = true;
			// A second calls element replaces the list, so calls read under an earlier one are no
			// longer returned.
			calls = new ArrayList<PhoneCall>();
		} else if (inGet && inPhone && inCalls && name.equals("call")) {
			String callId = attributes.getValue("id");
			String address = attributes.getValue("phone_number");
			String callState = attributes.getValue("state");
            String callDirection = attributes.getValue("direction");
			String name2 = attributes.getValue("name");
			String title = attributes.getValue("title");
			String userID = attributes.getValue("user_id");
            boolean isIncoming;
			// Only the exact text "incoming" makes the call incoming; a missing direction or
			// "INCOMING" gives false.
			isIncoming = "incoming".equals(callDirection) ? true : false;

			CallState state = CallState.parseCallState(callState);

			// Attribute values are passed as read, so an absent attribute reaches PhoneCall as
			// null.
			PhoneCall call = new PhoneCall(callId, address, 
					isIncoming, state, name2, title, userID);
			calls.add(call);
		}
	}
}
