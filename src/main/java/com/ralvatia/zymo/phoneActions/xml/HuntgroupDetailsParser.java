/*
 * SAX handler for the details of one hunt group. The huntgroup element becomes a Huntgroup, the
 * users element starts a list, and each user element adds a HuntgroupUser to it. Elements are
 * matched wherever they appear, without nesting flags, so a second huntgroup element replaces the
 * first.
 */
package com.ralvatia.zymo.phoneActions.xml;

import com.ralvatia.zymo.phoneActions.data.Huntgroup;
import com.ralvatia.zymo.phoneActions.data.HuntgroupUser;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HuntgroupDetailsParser extends DefaultHandler implements
		GateKeeperNames {

	Huntgroup huntgroup;
	List<HuntgroupUser> users;

	public List<HuntgroupUser> getUsers() {
		return users;
	}
	
	public Huntgroup getHuntgroup() {
		return huntgroup;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, name, qName, attributes);
		name = name.toLowerCase();
		
		if (name.equals("huntgroup")) {
			String huntgroupName = attributes.getValue("name");
			String id = attributes.getValue("id");
			String phone_number = attributes.getValue("phone_number");
			String total_users_string = attributes.getValue("total_users");
			String active_users_string = attributes.getValue("active_users");
			// Both counts must be present as decimal integers; a missing or non-numeric value
			// makes Integer.parseInt throw NumberFormatException, which ends the parse.
			int total_users = Integer.parseInt(total_users_string);
			int active_users = Integer.parseInt(active_users_string);
			int index = attributes.getIndex("logged_in");
			// containsLoggedIn records whether logged_in was sent at all. Absent and "0" both give
			// isLoggedIn false, and this flag lets Huntgroup tell them apart.
			boolean containsLoggedIn = index != -1;
			boolean isLoggedIn = false;
			if (containsLoggedIn) {
				isLoggedIn = "1".equalsIgnoreCase(attributes.getValue(index));
			}
			huntgroup = new Huntgroup(huntgroupName, phone_number, id,
					total_users, active_users, isLoggedIn, containsLoggedIn);
		} else if (name.equals("users")) {
			// A users element must open before any user element, since this is where the list is
			// created.
			users = new ArrayList<HuntgroupUser>();
		} else if (name.equals("user")) {
			String user_id = attributes.getValue("user_id");
			String user_name = attributes.getValue("name");
			// The active attribute must be present because equals is called on its value; only "1"
			// marks the user active.
			boolean active = attributes.getValue("active").equals("1");
			users.add(new HuntgroupUser(user_id, user_name, active));
		}
	}

}
