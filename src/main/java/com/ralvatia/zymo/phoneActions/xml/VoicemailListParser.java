/*
 * SAX handler that collects voicemail metadata nested as get, voicemail, voicemail_list into a
 * list, one VoicemailInfo per voicemail element inside the list. The three flags act as a stack,
 * each set only when its parent flag is already set. That is why the same voicemail tag means the
 * wrapper when it is outside the list and a record when it is inside it.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.phoneActions.data.VoicemailInfo;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VoicemailListParser extends DefaultHandler implements GateKeeperNames {

	private boolean inGet;
	private boolean inVoicemail;
	private boolean inVoicemailList;

	private GKError error = GKError.NONE;

	/**
	 * Null until a voicemail_list element opens; each such element starts a fresh list, dropping
	 * earlier records.
	 */
	List<VoicemailInfo> vms;

	public List<VoicemailInfo> getVoiceMails() {
		return vms;
	}

	public GKError getError() {
		return error;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = localName.toLowerCase(Locale.ENGLISH);
		if (inGet) {

			if (inVoicemail) {
				if (inVoicemailList) {
					if ("voicemail".equals(name)) {
						VoicemailInfo vm = new VoicemailInfo();
						VoicemailElementParser.parseAttributes(attributes, vm, null);
						vms.add(vm);
					}
				} else if ("voicemail_list".equals(name)) {
					inVoicemailList = true;
					vms = new ArrayList<VoicemailInfo>();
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
				// While inside the list, closing voicemail records must not clear inVoicemail, so
				// only voicemail_list is checked here.
				if (inVoicemailList) {
					if ("voicemail_list".equals(name)) {
						inVoicemailList = false;
					}
				} else if ("voicemail".equals(name)) {
					inVoicemail = false;
				}
			} else if ("get".equals(name)) {
				inGet = false;
			}
		} 
	}
}
