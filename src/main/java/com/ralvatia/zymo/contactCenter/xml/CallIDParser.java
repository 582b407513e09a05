/*
 * Collects caller details from a contact-center SAX response into a list of CCCallInfo. A
 * "contactcenter" element starts a fresh list, and each later "call" element appends one entry
 * built from its attributes. A "result" element whose error_id does not parse to GKError.NONE
 * drops the list. getData is read after parsing and returns null when no "contactcenter" element
 * was seen or an error result arrived.
 */
package com.ralvatia.zymo.contactCenter.xml;

import android.graphics.Color;
import android.util.Log;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.phone.CallState;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallIDParser extends DefaultHandler {
	
	/**
	 * Null until a "contactcenter" start element is seen, and again after an error result.
	 */
	public List<CCCallInfo> getData() {
		return data;
	}

	List<CCCallInfo> data;
	
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		String l = localName.toLowerCase();
		if(l.equals("contactcenter")) {
			data = new ArrayList<CCCallInfo>();
		} else if(data != null && l.equals("call")) {
			
			// OK parse this call id
			CCCallInfo i = new CCCallInfo();
			i.setCallerName(attributes.getValue("name"));
			i.setCallerCity(attributes.getValue("city"));
			i.setCallerCompany(attributes.getValue("company"));
			i.setCallerPhoneNumber(attributes.getValue("phone_number"));
			i.setCallerStreetAddress(attributes.getValue("street_address"));
			i.setCallerTitle(attributes.getValue("title"));
			i.setCallerInfo(attributes.getValue("info"));
			i.setCallerID(attributes.getValue("user_id"));
			i.setQueueName(attributes.getValue("queue"));
			i.setCallTime(attributes.getValue("call_time"));
			i.setCallDuration(attributes.getValue("call_duration"));
			i.setWaitTime(attributes.getValue("wait_time"));
			i.setCallState(CallState.parseCallState(attributes.getValue("state")));
			i.setCallID(attributes.getValue("id"));
			String queueColor = attributes.getValue("queue_color");
			// If queue_color is absent or cannot be parsed, the color stays transparent; a bad
			// value is only logged, not thrown.
			int color = Color.TRANSPARENT;
			if(queueColor != null) {
				try {
					color = Color.parseColor(queueColor);
				} catch (Exception e) {
					Log.w("Ralvatia", "Unsupported color: " + queueColor);
					Log.e("ERR", e.getStackTrace().toString());
				}
			}
			i.setQueueColor(color);
			data.add(i);
			
		} else if(l.equals("result")) {
			String p = attributes.getValue("error_id");
			GKError e = ServerError.parse(p);
			if(e != GKError.NONE) {
				// Clearing the list discards the calls already read. Because of the null check
				// above, any later "call" elements are also skipped, so a response with an error
				// result yields null rather than a partial list.
				data = null;
			}
		}
	}
	
}
