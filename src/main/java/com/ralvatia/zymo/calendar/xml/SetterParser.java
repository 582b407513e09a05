package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SetterParser extends DefaultHandler implements GateKeeperNames {
	/**
	 * Starts as PARSE_ERROR, so a response with no result element reports failure.
	 */
	GKError error = GKError.PARSE_ERROR;
	boolean inSet;
	boolean inTag;
	private String tag;

	public SetterParser(String tag) {
		this.tag=tag.toLowerCase();
	}

	public GKError getError() {
		return error;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String tag = localName.toLowerCase();
		if(tag.equals("set")) {
			inSet = true;
		}else if(tag.equals(this.tag)) {
			inTag = true;
		}else if(tag.equals("result")) {
			// Any result element at any depth overwrites error, so the last one wins.
			error = ServerError.parse(attributes.getValue("error_id"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String tag = localName.toLowerCase();
		if(inSet) {
			if (inTag) {
				if (tag.equals(this.tag)) {
					inTag = false;
				}
			} else if (tag.equals("set")) {
				inSet = false;
			}
		}
	}
}
