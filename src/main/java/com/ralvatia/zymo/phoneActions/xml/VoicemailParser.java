/*
 * SAX handler for a single voicemail message, nested as get, then a voicemail wrapper, then an
 * inner voicemail element that carries the attributes and base64 media. For the inner element it
 * creates a new VoicemailInfo and VoicemailMedia and fills both through VoicemailElementParser. A
 * result element inside the wrapper sets the error, and the getters return null for anything not
 * seen.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.phoneActions.data.VoicemailInfo;
import com.ralvatia.zymo.phoneActions.data.VoicemailMedia;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VoicemailParser extends DefaultHandler implements GateKeeperNames {
	boolean inGet;
	boolean inVoicemail;
	boolean inVoicemailDataElement;

	VoicemailInfo info;
	VoicemailMedia media;

	GKError error;

	
	public VoicemailInfo getVoiceMailInfo() {
		return info;
	}
	public VoicemailMedia getVoiceMailMedia() {
		return media;
	}
	public GKError getError() {
		return error;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = localName.toLowerCase(Locale.ENGLISH);
		if (inGet) {
			if (inVoicemail) {
				if ("voicemail".equals(name)) {
					// The first voicemail inside the wrapper is the record; a further one replaces
					// info and media, so the last one wins.
					inVoicemailDataElement = true;
					info = new VoicemailInfo();
					media = new VoicemailMedia();
					VoicemailElementParser.parseAttributes(attributes, info, media);
				} else if ("result".equals(name)) {
					error = ServerError.parse(attributes.getValue("error_id"));
				}
					
			} else if ("voicemail".equals(name)) {
				inVoicemail = true;
			}
		} else if ("get".equals(name)) {
			inGet = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String name = localName.toLowerCase(Locale.ENGLISH);
		if (inGet) {
			if (inVoicemail) {
				// The data flag is checked first, so the inner record's end tag clears it and the
				// next voicemail end tag closes the wrapper.
				if (inVoicemailDataElement && "voicemail".equals(name)) {
					inVoicemailDataElement= false;
				} else if ("voicemail".equals(name)) {
					inVoicemail = false;
				}
			} else if ("get".equals(name)) {
				inGet = false;
			}
		}
	}
}
