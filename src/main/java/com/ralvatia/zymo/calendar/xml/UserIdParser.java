/*
 * Collects user IDs, group entries with their hash, group IDs and custom group IDs from a get
 * reply into four lists that callers read through the getters. Three flags track nesting instead
 * of a stack: inGet, then inUsers for a users element inside get, then inNestedUsers for a users
 * element inside that one. User IDs are taken only at the inner level, group data only at the
 * outer users level. A text buffer opens at each wanted start tag, fills in characters and is
 * cleared at every closing tag.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserIdParser extends DefaultHandler implements GateKeeperNames {

	StringBuilder sb = new StringBuilder();
	List<String> uids = new ArrayList<String>();
	List<String> gids = new ArrayList<String>();
	List<String> cgids = new ArrayList<String>();
	List<KeyVal<String>> groups = new ArrayList<KeyVal<String>>();
	
	/**
	 * Hash attribute of the group element being read, paired with its text when it closes.
	 */
	String currentGroupHash;

	public List<String> getUids() {
		return uids;
	}

	public List<String> getGids() {
		return gids;
	}

	public List<String> getCGids() {
		return cgids;
	}

	public List<KeyVal<String>> getGroups() {
		return groups;
	}

	/**
	 * Each flag is set by a start tag and reset by the matching end tag, so each level's closing
	 * users tag resets only its own flag.
	 */
	boolean inGet, inUsers, inNestedUsers;

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("data")) {
			// do nothing
		} else if (inGet) {
			if (inUsers) {
				if (inNestedUsers) {
					if (localName.equalsIgnoreCase("user_id"))
						sb = new StringBuilder();
				} else {
					if (localName.equalsIgnoreCase("group")) {
						sb = new StringBuilder();
						currentGroupHash = attributes.getValue("hash");
					} else if (localName.equalsIgnoreCase("custom_group"))
						sb = new StringBuilder();
					else if (localName.equalsIgnoreCase("group_id"))
						sb = new StringBuilder();
					else if (localName.equalsIgnoreCase("users") && inUsers)
						inNestedUsers = true;
				}
			} else if (localName.equalsIgnoreCase("users"))
				inUsers = true;
		} else {
			if (localName.equalsIgnoreCase("get"))
				inGet = true;
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (sb != null)
			sb.append(ch, start, length);
	}

	@Override
	public void endElement(final String uri, final String localName,
			final String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (inGet) {
			if (inUsers) {
				if (inNestedUsers) {
					// A user_id that closes without an open buffer is not recorded.
					if (localName.equalsIgnoreCase("user_id") && sb != null) {
						uids.add(sb.toString());
					} else if (localName.equalsIgnoreCase("users"))
						inNestedUsers = false;
				} else {
					if (localName.equalsIgnoreCase("group") && sb != null) {
						// Pairs the group's text with the hash taken from its start tag.
						final KeyVal<String> e = new KeyVal<String>(sb
								.toString(), currentGroupHash);
						groups.add(e);
					} else if (localName.equalsIgnoreCase("group_id") && sb != null) {
						gids.add(sb.toString());
					} else if (localName.equalsIgnoreCase("custom_group")
							&& sb != null) {
						cgids.add(sb.toString());
					} else if (localName.equalsIgnoreCase("users"))
						inUsers = false;
				}
			} else if (localName.equalsIgnoreCase("get"))
				inGet = false;
		}
		// Cleared at every closing tag, so only text inside a wanted element is recorded.
		sb = null;
	}

}
