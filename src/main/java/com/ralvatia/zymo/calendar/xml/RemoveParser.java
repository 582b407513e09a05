package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the error_id of a result element. The error stays PARSE_ERROR when no result element
 * appears.
 */
public class RemoveParser extends DefaultHandler implements GateKeeperNames {

    GKError error;

    private String tag;

	public RemoveParser(String tagToWaitFor) {
		super();

        this.error = GKError.PARSE_ERROR;
		// Lowercased here and when compared, so tag names match case-insensitively.
		this.tag = tagToWaitFor.toLowerCase();
	}
	
	public GKError getError() {
		return this.error;
	}
	
	
	boolean inRemove;
	boolean inTag;
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		String theName = localName.toLowerCase();
		
		if (theName.equals("remove")) {
			inRemove = true;
		} else if (theName.equals(tag)) {
			inTag = true;
		} else if (theName.equals("result")) {
			// The result element is read wherever it appears, whether or not it is inside remove.
			error = ServerError.parse(attributes.getValue("error_id"));
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		String theName = localName.toLowerCase();

		if (inRemove) {
			if (inTag) {
				if (theName.equals(tag)) {
					inTag = false;
				}
			} else {
				if (theName.equals("remove")) {
					inRemove = false;
				}
			}
		}
	}

}
