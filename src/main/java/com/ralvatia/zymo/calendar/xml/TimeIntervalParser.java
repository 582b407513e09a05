/*
 * Collects the from/to pair of each interval element nested in intervals inside available_time
 * into a list of TimeInterval, with both ends passed through DateTools.fromGMT.
 */
package com.ralvatia.zymo.calendar.xml;

import android.util.Log;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.calendar.data.TimeInterval;
import com.ralvatia.zymo.calendar.server.Conversion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TimeIntervalParser  extends DefaultHandler {
	List<TimeInterval> intervals = new ArrayList<TimeInterval>();
	SimpleDateFormat dateFormat = Conversion.getDateFormat();

	/**
	 * Set by the start tags and cleared by the end tags of available_time and intervals; an
	 * interval element counts only while both flags are true.
	 */
	boolean inAvailableTime;
	boolean inIntervals;

	public List<TimeInterval> getIntervals() {
		return intervals;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Uses qName, not localName, so a prefixed element name does not match these tags.
		String tag = qName.toLowerCase();
		if(tag.equals("available_time"))
			inAvailableTime=true;
		else if (inAvailableTime) {
			if(tag.equals("intervals"))
				inIntervals = true;
			else if (inIntervals && tag.equals("interval")) {
				String fromS = attributes.getValue("from");
				String toS = attributes.getValue("to");
				try {
					// If either date fails to parse, that interval is logged and dropped, and
					// parsing continues with the next element.
					Date from = dateFormat.parse(fromS);
					Date to = dateFormat.parse(toS);
					from=DateTools.fromGMT(from);
					to=DateTools.fromGMT(to);
					intervals.add(new TimeInterval(from, to));
				} catch (ParseException e) {
					Log.e("Ralvatia","Could not parse date: " + fromS + " - " + toS);
					Log.e("ERR",e.getStackTrace().toString());
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String tag = qName.toLowerCase();
		if(tag.equals("available_time"))
			inAvailableTime=false;
		else if (tag.equals("intervals"))
			inIntervals=false;
	}
}
