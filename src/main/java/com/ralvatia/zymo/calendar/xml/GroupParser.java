/*
 * Builds, as a SAX handler, the user's groups from a reply. Each group or custom_group element
 * starts a text buffer and keeps its id attribute. When the element ends, a Group is built from
 * the text, the id and a custom flag, and added to groups or customGroups. Callers read both lists
 * through the getters after parsing.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupParser extends DefaultHandler implements GateKeeperNames {

    List<Group> groups;
    List<Group> customGroups;
    StringBuilder sb;
    String currentId;
    GKError error;

	public GroupParser() {
		super();
        this.error = GKError.NONE;
		this.groups = new ArrayList<Group>();
        this.customGroups = new ArrayList<Group>();
	}
	
	public List<Group> getGroups() {
		return this.groups;
	}
	
	public List<Group> getCustomGroups() {
		return this.customGroups;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// Skip the data and groups wrapper elements
		String theName = localName.toLowerCase();

		if(!theName.equals("data") && !theName.equals("groups")){
			if(groups != null){
                if (theName.equals("group") || theName.equals("custom_group")) {
					// A missing id attribute leaves currentId null, and endElement then adds
					// nothing for this element.
					sb = new StringBuilder();
					currentId = attributes.getValue("id");
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// Accumulate the group name
		if(sb != null){
			sb.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		String theName = localName.toLowerCase();

        // For example <group id="7">Sales</group> builds a Group from "Sales", "7" and false; the
        // text is kept with any whitespace the parser delivers.
        if (theName.equals("group") && groups != null && currentId != null) {
			// Add the group
            this.groups.add(new Group(sb.toString(), currentId, false));
			sb = null;
            currentId = null;
        } else if (theName.equals("custom_group") && customGroups != null && currentId != null) {
            this.customGroups.add(new Group(sb.toString(), currentId, true));
            sb = null;
            currentId = null;
        }
	}
}
