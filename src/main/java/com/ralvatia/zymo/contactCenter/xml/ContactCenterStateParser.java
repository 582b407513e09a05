/*
 * Extracts the agent's contact-center state and the available reason codes from a SAX response,
 * exposing the results as public fields that are read after parsing. Only elements inside a "get"
 * element are acted on. A "contactcenter" element with requestid "state" is read by parseState,
 * while requestid "reason_codes" turns on parseReasonCodes for its children. Section flags set at
 * start elements and cleared by endElement decide which list a "code" element belongs to. A
 * StringBuilder opened at each "code" start collects its text, which endElement appends to the
 * matching list.
 */
package com.ralvatia.zymo.contactCenter.xml;

import android.util.Log;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.contactCenter.data.QueueReasonCodes;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactCenterStateParser extends DefaultHandler {

	public UserState state;
	public UserWorkState workState;
	public boolean loggedIn;
	public boolean loggedInForeign;
	public boolean callTalking;
	public boolean callRingingIn;
	public boolean callOnHold;
	public boolean followme;
	public String reasoncodeCall;
	public String reasoncodeRequestQueue;
	public int wrapupTotal;
	public int wrapupRemaining;
	public String callbackResultRequestQueue;
	public String followmeNumber;

	public List<String> logoutReasonCodes;
	public List<String> standbyReasonCodes;

	public List<QueueReasonCodes> queueCallReasonCodes;

	QueueReasonCodes currentQueueReasonCodes;

	boolean inCCState;
	boolean inReasonCodesStandby;
	boolean inReasonCodesLogout;
	boolean inQueues;
	boolean inCCReasonCodes;
	public GKError stateError;

	/**
	 * Defaults used when the response lacks a state element or the matching attributes: Offline,
	 * Unknown and no error.
	 */
	public ContactCenterStateParser() {
		state = UserState.Offline;
		workState = UserWorkState.Unknown;
		stateError = GKError.NONE;
	}

	boolean inGet;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		String l = localName.toLowerCase(Locale.ENGLISH);

		// inGet stays true until the matching end element, so elements outside any get element are
		// ignored entirely.
		if (l.equals("get")) {

			inGet = true;
		}

		if (inGet) {
			if (l.equals("contactcenter")) {
				if ("state".equals(attributes.getValue("requestid"))) {
					parseState(attributes);
				} else if ("reason_codes".equals(attributes
						.getValue("requestid"))) {
					inCCReasonCodes = true;
				}

			} else if (inCCState && l.equals("result")) {
				String p = attributes.getValue("error_id");
				if (p != null) {
					stateError = ServerError.parse(p);
				}
			} else if (inCCReasonCodes) {
				parseReasonCodes(l, attributes);
			}

		}
	}

	StringBuilder sb;

	private void parseReasonCodes(String l, Attributes attributes) {

		if ("reason_codes_standby".equals(l)) {
			standbyReasonCodes = new ArrayList<String>();
			inReasonCodesStandby = true;

		} else if ("reason_codes_logout".equals(l)) {
			logoutReasonCodes = new ArrayList<String>();
			inReasonCodesLogout = true;
		} else if ("queues".equals(l)) {
			inQueues = true;
			queueCallReasonCodes = new ArrayList<QueueReasonCodes>();
		} else if (inQueues && "queue".equals(l)) {
			String name = attributes.getValue("name");
			boolean codesRequired = "1".equals(attributes
					.getValue("reason_codes_force"));
			boolean hasMultipleCodes = "1".equals(attributes
					.getValue("reason_codes_multiple"));

			currentQueueReasonCodes = new QueueReasonCodes(name, codesRequired,
					hasMultipleCodes);
			queueCallReasonCodes.add(currentQueueReasonCodes);
		} else if ("code".equals(l)) {
			// A text buffer is opened only when the code sits in a standby or logout section or
			// inside a queue; otherwise its text is not collected.
			if (inReasonCodesStandby || inReasonCodesLogout
					|| currentQueueReasonCodes != null) {
				sb = new StringBuilder();
			}
		}
	}

	private void parseState(Attributes attributes) {
		inCCState = true;
		loggedIn = "1".equals(attributes.getValue("logged_in"));
		loggedInForeign = "1".equals(attributes.getValue("logged_in_foreign"));

		String p = attributes.getValue("state");
		if (p != null) {
			state = UserState.parse(p);
		}
		p = attributes.getValue("work_state");
		if (p != null) {
			workState = UserWorkState.parse(p);
		}
		String wrapup_remaining = attributes.getValue("wrapup_remaining");
		String wrapup_time = attributes.getValue("wrapup_total");
		// A wrapup value that fails to parse is logged and leaves the field at its previous value,
		// 0 by default.
		if (wrapup_remaining != null) {
			try {
				wrapupRemaining = Integer.parseInt(wrapup_remaining);
			} catch (NumberFormatException e) {
				Log.e("Ralvatia", "Cannot parse wrapup time", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
		if (wrapup_time != null) {
			try {
				wrapupTotal = Integer.parseInt(wrapup_time);
			} catch (NumberFormatException e) {
				Log.e("Ralvatia", "Cannot parse wrapup time", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}

		callOnHold = "1".equals(attributes.getValue("call_on_hold"));
		callTalking = "1".equals(attributes.getValue("call_talking"));
		// callTalking ends up true when any of call_talking, call_ringing_in, call_ringing_out or
		// self_initiated_call_incoming is "1". For example, call_ringing_out="1" alone still sets
		// it.
		callTalking |= "1".equals(attributes.getValue("call_ringing_in"));
		callTalking |= "1".equals(attributes.getValue("call_ringing_out"));
		callTalking |= "1".equals(attributes.getValue("self_initiated_call_incoming"));
		followmeNumber = attributes.getValue("follow_me");
		// followme is true whenever the follow_me attribute is present, even if empty.
		followme = followmeNumber == null ? false : true;

		reasoncodeRequestQueue = attributes.getValue("request_reason_codes");
		reasoncodeCall = attributes.getValue("call_reason_codes");
		callbackResultRequestQueue = attributes.getValue("request_result");
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String l = localName.toLowerCase(Locale.ENGLISH);
		// End tags clear flags by name alone, whether or not they occur inside a get element.
		if (l.equals("get")) {
			inGet = false;
		} else if (l.equals("contactcenter")) {
			inCCState = false;
			inCCReasonCodes = false;
		} else if (l.equals("reason_codes_logout")) {
			inReasonCodesLogout = false;
		} else if (l.equals("reason_codes_standby")) {
			inReasonCodesStandby = false;
		} else if (l.equals("queues")) {
			inQueues = false;
		} else if (l.equals("code")) {

			// When several section flags are set, a code goes to the logout list first, then
			// standby, then the current queue.
			if (inCCReasonCodes) {
				if (inReasonCodesLogout) {
					logoutReasonCodes.add(sb.toString());
				} else if (inReasonCodesStandby) {
					standbyReasonCodes.add(sb.toString());
				} else if (inQueues) {
					currentQueueReasonCodes.addReasonCode(sb.toString());
				}
			}

		} else if (l.equals("queue")) {
			// Clearing the queue keeps later code elements from being attached to a queue that has
			// already ended.
			currentQueueReasonCodes = null;
		}

		// Reset after every end element, so text collected for one code element never carries into
		// the next.
		sb = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (sb != null) {
			sb.append(ch, start, length);
		}
	}

}
