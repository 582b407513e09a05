/*
 * Reads today's call count and the average call duration from the attributes of a "contactcenter"
 * element in a SAX stream; both stay 0 until such an element carries both values.
 */
package com.ralvatia.zymo.contactCenter.xml;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallStatisticsParser extends DefaultHandler {

	public int getCallsToday() {
		return callsToday;
	}

	public int getAverageDuration() {
		return averageDuration;
	}

	int callsToday;
	int averageDuration;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		String l = localName.toLowerCase(Locale.ENGLISH);

		if ("contactcenter".equals(l)) {
			String calls = attributes.getValue("calls_today");
			String avg = attributes.getValue("average_duration");
			// Both attributes must be present or neither field changes; a non-numeric value makes
			// Integer.parseInt throw out of the handler.
			if (calls != null && avg != null) {
				callsToday = Integer.parseInt(calls);
				averageDuration = Integer.parseInt(avg);
			}
		}

	}
}
