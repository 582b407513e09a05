/*
 * SAX handler that reads three kinds of data from one reply: PhoneCall entries under
 * get/phone/calls, CCCallInfo entries under a contactcenter element, and an id element whose id
 * attribute is kept raw and parsed into an IdParseFormat. startElement routes each element by the
 * section flags, and endElement clears a flag when its element closes. The calls and contactcenter
 * elements each create their own list, so a getter returns null for a section that never appeared.
 * getCCCalls also returns null after the contact-center section reports an error.
 */
package com.ralvatia.zymo.phoneActions.xml;

import android.graphics.Color;
import android.util.Log;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.phone.CallState;
import com.ralvatia.zymo.phone.PhoneCall;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CompleteIdParser extends DefaultHandler implements GateKeeperNames {
	boolean inGet;
	boolean inPhone;
	boolean inCalls;
	boolean inCC;
	List<PhoneCall> broadWorksCalls;
	List<CCCallInfo> ccCalls;
	IdParseFormat callID;
	// The id text as the server sent it, before IdParseFormat reads it.
	protected String id;

	public List<PhoneCall> getBroadWorksCalls() {
		return broadWorksCalls;
	}

	public List<CCCallInfo> getCCCalls() {
		return ccCalls;
	}
	
	public IdParseFormat getCallID() {
		return callID;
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
			// Each calls element starts a new list, dropping calls gathered under an earlier one.
			broadWorksCalls = new ArrayList<PhoneCall>();
		} else if (name.equals("contactcenter")) {
			inCC = true;
			// The list is created on entry so that an error result later in the section can set it
			// to null.
			ccCalls = new ArrayList<CCCallInfo>();
		}else if (inGet && inPhone && inCalls) {
			if (name.equals("call")) {
				String callId = attributes.getValue("id");
				String address = attributes.getValue("phone_number");
				String callState = attributes.getValue("state");
	            String callDirection = attributes.getValue("direction");
				String nameAttr = attributes.getValue("name");
				String title = attributes.getValue("title");
				String userID = attributes.getValue("user_id");
	            boolean isIncoming;
				// Any direction other than exactly "incoming", or none, gives isIncoming false.
				isIncoming = "incoming".equals(callDirection) ? true : false;
	
				CallState state = CallState.parseCallState(callState);
	
				PhoneCall call = new PhoneCall(callId, address, 
						isIncoming, state, nameAttr, title, userID);
				broadWorksCalls.add(call);
			}
		} else if (inCC) {
			// The null check stops call elements that follow an error result from being added once
			// ccCalls has been dropped.
			if (ccCalls != null && name.equals("call")) {
				CCCallInfo ccInfo = new CCCallInfo();
				ccInfo.setCallerName(attributes.getValue("name"));
				ccInfo.setCallerCity(attributes.getValue("city"));
				ccInfo.setCallerCompany(attributes.getValue("company"));
				ccInfo.setCallerPhoneNumber(attributes.getValue("phone_number"));
				ccInfo.setCallerStreetAddress(attributes.getValue("street_address"));
				ccInfo.setCallerTitle(attributes.getValue("title"));
				ccInfo.setCallerInfo(attributes.getValue("info"));
				ccInfo.setCallerID(attributes.getValue("user_id"));
				ccInfo.setQueueName(attributes.getValue("queue"));
				ccInfo.setCallTime(attributes.getValue("call_time"));
				ccInfo.setCallDuration(attributes.getValue("call_duration"));
				ccInfo.setWaitTime(attributes.getValue("wait_time"));
				ccInfo.setCallState(CallState.parseCallState(attributes.getValue("state")));
				Log.v("PhoneApp WAIT_TIME", String.valueOf(attributes.getValue("wait_time")));
				ccInfo.setCallID(attributes.getValue("id"));
				// Zero, fully transparent, is kept when queue_color is missing or Color.parseColor
				// rejects it. For example, "#FF0000" gives 0xFFFF0000, while an unparsable string
				// leaves 0.
				int color = 0x00000000;
				String colorString = attributes.getValue("queue_color");
				if (colorString != null) {
					try {
						color = Color.parseColor(colorString);
					} catch (Exception e) {
						Log.w("PhoneApp", "Unsupported color: " + colorString);
						Log.e("ERR", e.getStackTrace().toString());
						// continue without color changes
					}
				}
				ccInfo.setQueueColor(color);
				ccCalls.add(ccInfo);
			}else if(name.equals("result")){
				String errorString = attributes.getValue("error_id");
				GKError error = ServerError.parse(errorString);
				// Any error other than NONE discards the whole contact-center list, including
				// calls already read, so the caller gets null rather than part of the list.
				if(error != GKError.NONE){
					ccCalls = null;
				}
			}
		} else if (name.equalsIgnoreCase("id")) {
			String id = attributes.getValue("id");
			if (id != null) {
				this.id = id;
				callID = IdParseFormat.parseId(id);
			}
		}
	}
	
	/**
	 * Clearing the flags on close lets elements that follow a section reach the later branches,
	 * such as the id check.
	 */
	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		super.endElement(uri, name, qName);
		name = name.toLowerCase();
		if(name.equals("get")){
			inGet = false;
		} else if(name.equals("phone")){
			inPhone = false;
		} else if(name.equals("calls")){
			inCalls = false;
		} else if (name.equals("contactcenter")){
			inCC = false;
		}
	}
}
