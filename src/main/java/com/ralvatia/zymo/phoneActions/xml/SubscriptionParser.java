/*
 * SAX handler that collects the subscriptions of a get reply and returns them through
 * Actions.SubscriptionResult. Inside a phone element keyed subscriptions, each subscription maps
 * its type through three fixed names and uses its phone number as the address. Inside a
 * user_status element keyed subscriptions, the type is parsed by StatusType.parse and the id
 * serves as the address. Either section also sets registrationKey from registration_id, so the one
 * that comes later wins.
 */
package com.ralvatia.zymo.phoneActions.xml;

import android.util.Log;

import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.data.Subscription;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubscriptionParser extends DefaultHandler implements
		GateKeeperNames, Actions.SubscriptionResult {

	boolean inGet;
	boolean inPhone;
	boolean inStatus;
	List<Subscription> subscriptions;
	String registrationKey;

	@Override
	public List<Subscription> getSubscriptions() {
		return subscriptions;
	}

	@Override
	public String getRegistrationKey() {
		return registrationKey;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, name, qName, attributes);
		name = name.toLowerCase( Locale.ENGLISH );
		if (name.equals("data")) {
			// A data element must open before any subscription, since the list is created here; a
			// second data element starts an empty list.
			subscriptions = new ArrayList<Subscription>();
		} else if (name.equals("get")) {
			inGet = true;
		} else if (name.equals("phone")) {
			String key = attributes.getValue("key");
			// Only phone elements keyed subscriptions open the section; a phone element with
			// another key leaves inPhone as it was.
			if ("subscriptions".equalsIgnoreCase(key)) {
				inPhone = true;
				registrationKey = attributes.getValue("registration_id");
			}
		} else if (name.equals("user_status")) {
			String key = attributes.getValue("key");
			if ("subscriptions".equalsIgnoreCase(key)) {
				inStatus = true;
				registrationKey = attributes.getValue("registration_id");
			}
		} else if (inGet && inPhone && name.equals("subscription")) {
			String type = attributes.getValue("type");
			String address = attributes.getValue("phone_number");
			String status = attributes.getValue("status");
			String callbackData = attributes.getValue("callback_data");
			// A type outside the three known names leaves fixedType null, and the Subscription is
			// still added with that null type.
			StatusType fixedType = null;
			if ("mobile".equals(type)) {
				fixedType = StatusType.MobilePhone;
			} else if ("office_broadworks".equals(type)) {
				fixedType = StatusType.OfficePhoneBroadWorks;
			} else if ("office_cucm".equals(type)) {
				fixedType = StatusType.OfficePhoneCUCM;
			}
			Subscription s = new Subscription(fixedType, status, address,
					callbackData, true);
			subscriptions.add(s);
		} else if (inGet && inStatus && name.equals("subscription")) {
			String type = attributes.getValue("type");
			String status = attributes.getValue("status");
			String callbackData = attributes.getValue("callback_data");
			String applicationId = attributes.getValue("id");
			// When StatusType.parse throws IllegalArgumentException for an unknown type, only that
			// subscription is skipped and parsing continues.
			try {
				StatusType fixedType = StatusType.parse(type);
				Subscription s = new Subscription(fixedType, status, applicationId,
						callbackData, true);
				subscriptions.add(s);
			} catch (IllegalArgumentException e) {
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		super.endElement(uri, name, qName);
        name = name.toLowerCase( Locale.ENGLISH );
		if ( name.equals("data") ) {
			
		} else if ( name.equals("get") ) {
			inGet = false;
		} else if (name.equals("phone")) {
			// Closing any phone element ends the section, whatever its key.
			inPhone = false;
		} else if (name.equals("user_status")) {
			inStatus = false;
		}
	}
}
