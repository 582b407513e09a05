/*
 * SAX handler that builds a VoicemailSettingsBundle from a voicemail_settings element inside get,
 * and reads an error from a result element there. Unlike the other voicemail handlers, it matches
 * on the qualified name, lower-cased with the default locale. Callers read getData and getError
 * after parsing; data stays null if no settings element appears.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.phoneActions.data.VoicemailSettingsBundle;
import com.ralvatia.zymo.server.GateKeeperNames;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VoicemailSettingsParser extends DefaultHandler implements GateKeeperNames {
	private boolean inGet;

	VoicemailSettingsBundle data;

	/**
	 * Defaults to NONE, so a response that has settings but no result element reports no error.
	 */
	GKError error = GKError.NONE;

	public VoicemailSettingsBundle getData() {
		return data;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		String name = qName.toLowerCase();
		if (inGet) {
			if (name.equals("voicemail_settings")) {
				// Each voicemail_settings element replaces the previous bundle, so the last one
				// wins.
				data = new VoicemailSettingsBundle();

				// Boolean settings are true only for the exact value "1", so a missing attribute,
				// "0" or "true" all give false. String settings are passed on as given, and are
				// null when absent.
				data.setActive("1".equals(attributes.getValue("active")));
				data.setProcessingType(attributes.getValue("processing_type"));
				data.setTransferPhoneNumber(attributes.getValue("transfer_phone_number"));
				data.setVoiceMessageNotifyEmailAddress(attributes.getValue("notify_email_address"));
				data.setVoiceMessageDeliveryEmailAddress(attributes.getValue("delivery_email_address"));
				data.setVoiceMessageCarbonCopyEmailAddress(attributes.getValue("carbon_copy_email_address"));

				data.setUsePhoneMessageWaitingIndicator("1".equals(attributes.getValue("use_phone_message_waiting_indicator")));
				data.setSendVoiceMessageNotifyEmail("1".equals(attributes.getValue("send_voice_message_notify_email")));
				data.setSendCarbonCopyVoiceMessage("1".equals(attributes.getValue("send_carbon_copy_voice_message")));
				data.setTransferOnZeroToPhoneNumber("1".equals(attributes.getValue("transfer_on_zero_to_phone_number")));
				data.setAlwaysRedirectToVoicemail("1".equals(attributes.getValue("always_redirect_to_voicemail")));
				data.setBusyRedirectToVoicemail("1".equals(attributes.getValue("busy_redirect_to_voicemail")));
				data.setNoAnswerRedirectToVoicemail("1".equals(attributes.getValue("no_answer_redirect_to_voicemail")));
				data.setOutOfPrimaryZoneRedirectToVoicemail("1".equals(attributes.getValue("out_of_primary_zone_redirect_to_voicemail")));
			} else if (name.equals("result")) {
				error = ServerError.parse(attributes.getValue("error_id"));
			}
		} else if (name.equals("get")) {
			inGet = true;
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		String name = qName.toLowerCase();
		if (inGet) {
			// Only get has a flag to clear; the other elements are handled entirely at their start
			// tag.
			if (name.equals("get")) {
				inGet = false;
			}
		}
	}

	public GKError getError() {
		return error;		
	}

}
