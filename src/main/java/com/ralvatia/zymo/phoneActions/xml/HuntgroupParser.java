/*
 * SAX handler for the list of hunt groups in a get reply. The first huntgroups element inside get
 * creates the public list and reads two flags from its attributes. Each later huntgroup element
 * becomes one Huntgroup in that list. Callers read the results straight from the public fields,
 * and huntgroups stays null if no huntgroups element appeared.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.phoneActions.data.Huntgroup;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HuntgroupParser extends DefaultHandler implements GateKeeperNames {

	private boolean inGet;
	private boolean inHuntgroups;
	public List<Huntgroup> huntgroups;
	public boolean isLoggedIn;
	public boolean hasHuntgroups;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		localName = localName.toLowerCase();
		if (localName.equals("get")) {
			inGet = true;
		} else if (inGet && localName.equals("huntgroups") && !inHuntgroups) {
			huntgroups = new ArrayList<Huntgroup>();
			// logged_in must be exactly "1" to give true, while has_huntgroups gives true unless
			// it is exactly "0". A reply missing both attributes therefore gives isLoggedIn false
			// and hasHuntgroups true.
			isLoggedIn = "1".equals(attributes.getValue("logged_in"));
			hasHuntgroups = !("0".equals(attributes.getValue("has_huntgroups")));
			inHuntgroups = true;
		} else if (huntgroups != null && localName.equals("huntgroup")) {
			String huntgroupName = attributes.getValue("name");
			String id = attributes.getValue("id");
			String phone_number = attributes.getValue("phone_number");
			String total_users_string = attributes.getValue("total_users");
			String active_users_string = attributes.getValue("active_users");
			// Both counts must be present integers, or Integer.parseInt throws
			// NumberFormatException and the parse stops.
			int total_users = Integer.parseInt(total_users_string);
			int active_users = Integer.parseInt(active_users_string);
			int index = attributes.getIndex("logged_in");
			// A missing logged_in attribute gives false here, with containsLoggedIn false so the
			// Huntgroup can tell it from an explicit "0".
			boolean containsLoggedIn = index != -1;
			boolean isLoggedIn = false;
			if (containsLoggedIn) {
				isLoggedIn = "1".equalsIgnoreCase(attributes.getValue(index));
			}
			huntgroups.add(new Huntgroup(huntgroupName, phone_number, id,
					total_users, active_users, isLoggedIn, containsLoggedIn));
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		localName = localName.toLowerCase();
		if (localName.equals("get")) {
			inGet = false;
		}
	}

}
