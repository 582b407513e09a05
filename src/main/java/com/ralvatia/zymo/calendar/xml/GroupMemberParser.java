/*
 * Reads, as a SAX handler, the members of one or more groups from a get reply. Each outer users
 * element that carries a requestid starts a new record: the part before the first colon equal to
 * "custom" marks a custom group and the part after it is the group id. While inside it, the
 * handler collects user_id texts from a nested users element and group_id and custom_group texts
 * directly inside. When the outer users element closes, result.addGroup receives the group id, the
 * custom flag and the three lists. Names are compared by localName, ignoring case.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.calendar.server.UsersFromGroupsSpecificResult;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupMemberParser extends DefaultHandler implements GateKeeperNames {
	
	private boolean inGet;
	private boolean inUsers;

	/**
	 * True only inside a users element that sits within the outer one; user_id text is collected
	 * only then.
	 */
	private boolean inNestedUsers;
	
	// State of the group currently being parsed
	StringBuilder sb = new StringBuilder();
	String currentGroup;
	boolean currentIsCustom;
	/**
	 * Replaced only when a users element has a requestid; one without it reuses the previous
	 * group's lists, id and flag.
	 */
	List<String> currentUids = new ArrayList<String>();
	List<String> currentGroups;
	List<String> currentCustomGroups;

	/**
	 * Made once per parser, so it gathers every group in the document.
	 */
	UsersFromGroupsSpecificResult result = new UsersFromGroupsSpecificResult();
	
	public UsersFromGroupsSpecificResult getResult() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		// The get element is recognized only while outside one, and inGet stays true until get
		// ends.
		if (inGet) {
			// Parse
			if (inUsers) {
                if (localName.equalsIgnoreCase("users")) {
                    inNestedUsers = true;
				}
                else if(localName.equalsIgnoreCase("group_id") || localName.equalsIgnoreCase("custom_group")) {
					// This test comes before the nested check, so a buffer starts even inside
					// nested users, but the end branch below does not add such text.
					sb = new StringBuilder();
				} else if (inNestedUsers) {
                    if(localName.equalsIgnoreCase("user_id") ){
                        sb = new StringBuilder();
                    }
				}
			} else if (localName.equalsIgnoreCase("users")) {
				inUsers = true;

				// Create/reset all of our fields
				String requestId = attributes.getValue("requestid");

				// Only reset when a requestId is present
				if(requestId != null){
					currentUids = new ArrayList<String>();
					currentGroups = new ArrayList<String>();
					currentCustomGroups = new ArrayList<String>();
					
					// For example "custom:42" gives currentIsCustom true and currentGroup "42";
					// any other first part gives false.
					String[] requestSplit = requestId.split(":");
					
					currentIsCustom = requestSplit[0].equals("custom");
					currentGroup = requestSplit[1];
				}
			}
		} else if(localName.equalsIgnoreCase("get")){
			inGet = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// Accumulate text while inside an element we collect
		if(sb != null){
			sb.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		if (inGet) {
			// Parse
			if (inUsers) {
				// While nested, only user_id and the closing users are handled; other ends fall
				// through to the reset below, so their text is dropped.
				if (inNestedUsers) {
                    if (localName.equalsIgnoreCase("user_id") && sb != null) {
                        currentUids.add(sb.toString());
                        sb = null;
                    } else if (localName.equalsIgnoreCase("users")) {
						inNestedUsers = false;
					}
				} else if (localName.equalsIgnoreCase("group_id") && sb != null) {
                    currentGroups.add(sb.toString());
					sb = null;
				} else if (localName.equalsIgnoreCase("custom_group") && sb != null) {
                    currentCustomGroups.add(sb.toString());
					sb = null;
                } else if (localName.equalsIgnoreCase("users")) {
					inUsers = false;
					
					result.addGroup(currentGroup, currentIsCustom, currentUids, currentGroups, currentCustomGroups);
				}
            } else if (localName.equalsIgnoreCase("get")) {
				inGet = false;
			}
		}

		// Always unset/clear sb, so we are sure that other endElements are not parsed accidentally
		sb = null;
	}
}
