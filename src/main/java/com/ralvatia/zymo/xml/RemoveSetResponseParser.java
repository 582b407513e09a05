package com.ralvatia.zymo.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the error_id of a result element in the reply to a set or remove request. The error stays
 * PARSE_ERROR when no result element appears.
 */
public class RemoveSetResponseParser extends DefaultHandler implements GateKeeperNames {

    GKError error;

    private String action;
    private String tag;

	public RemoveSetResponseParser(String action, String tagToWaitFor) {
		super();

        this.action = action.toLowerCase();
        this.error = GKError.PARSE_ERROR;
		// Lowercased here and when compared, so tag names match case-insensitively.
		this.tag = tagToWaitFor.toLowerCase();
	}
	
	public GKError getError() {
		return this.error;
	}
	
	
	boolean inAction;
	boolean inTag;
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		String theName = localName.toLowerCase();
		
		if (theName.equals(action)) {
			inAction = true;
		} else if (theName.equals(tag)) {
			inTag = true;
		} else if (theName.equals("result")) {
			// The result element is read wherever it appears, whether or not it is inside the action.
			error = ServerError.parse(attributes.getValue("error_id"));
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		String theName = localName.toLowerCase();

		if (inAction) {
			if (inTag) {
				if (theName.equals(tag)) {
					inTag = false;
				}
			} else {
				if (theName.equals(action)) {
					inAction = false;
				}
			}
		}
	}

}
