/*
 * Builds a list of User objects from a SAX stream of a user-directory response. A stack of open
 * element names tracks nesting. User, room and resource entries are read only directly inside
 * users, which must itself sit directly inside get. The users and user_image elements also set
 * list-wide values. After parsing, the getters expose the collected users, the last-update string,
 * the reported total and the image flag.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.calendar.data.User;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserListParser extends DefaultHandler implements GateKeeperNames
{
	/**
	 * Stays true unless a user_image element carries service_available with a value other than
	 * "1".
	 */
	boolean imagesAvailable = true;
	Stack<String> stack = new Stack<String>();
	List<User> data = new ArrayList<User>();
	String lastUpdate;
	/**
	 * Left at 0 when the users element has no total_users attribute.
	 */
	int totalUsers;
	
	public List<User> getData()
	{
		return data;
	}
	
	public String getLastUpdate()
	{
		return lastUpdate;
	}
	
	public boolean areImagesAvailable()
	{
		return imagesAvailable;
	}
	
	/**
	 * A stored total of 0 falls back to the number of parsed entries: with total_users absent and
	 * three user elements parsed, this returns 3. A reported total of 250 is returned as-is, even
	 * if fewer entries were parsed.
	 */
	public int getTotalUsers()
	{
		if (totalUsers == 0)
			return data == null ? 0 : data.size(); 
		else
			return totalUsers;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		// The outer data element is skipped and pushes nothing onto the stack.
		if (!localName.equalsIgnoreCase("data"))
		{
			if (localName.equalsIgnoreCase("get"))
			{
				stack.add("get");
			}
			else if (localName.equalsIgnoreCase("users") && !stack.empty() && stack.peek().equalsIgnoreCase("get"))
			{
				// users is pushed only when its parent is get, so entries under any other users
				// element are ignored.
				stack.add("users");
				
				int index = attributes.getIndex("last_update");
				if(index != -1)
					lastUpdate = attributes.getValue(index);
				
				index = attributes.getIndex("total_users");
				// A non-numeric total_users makes parseInt throw NumberFormatException, which
				// aborts the whole parse.
				if(index != -1)
					totalUsers = Integer.parseInt(attributes.getValue(index));
			}
			else if (localName.equalsIgnoreCase("user_image") && !stack.empty() && stack.peek().equalsIgnoreCase("get"))
			{
				stack.add("user_image");
				int index = attributes.getIndex("service_available");
				if (index != -1)
				{					
					String value = attributes.getValue(index);
					// Any value other than exactly "1", such as "0" or "true", marks images as
					// unavailable.
					imagesAvailable = value.equals("1");
				}
			}
			else if ((localName.equalsIgnoreCase("resource") || localName.equalsIgnoreCase("room") || localName.equalsIgnoreCase("user"))
					&& !stack.empty() && stack.peek().equalsIgnoreCase("users"))
			{
				// Attributes read directly here stay null when missing, unlike the later setters,
				// which go through getValue and receive an empty string.
				String name = attributes.getValue("name");
				String forename = attributes.getValue("forename");
				String surname = attributes.getValue("surname");
				String userId = attributes.getValue("user_id");
				String officeDn = attributes.getValue("office_broadworks");
				String officeCucmDn = attributes.getValue("office_cucm");
				String mobileDn = attributes.getValue("mobile");
				String shortDn = attributes.getValue("short_number");
				String lyncDn = attributes.getValue("lync_number");
				String pagerDn = attributes.getValue("pager");
				String faxDn = attributes.getValue("fax");
				String homeDn = attributes.getValue("home");
				String email = attributes.getValue("email");
				// A missing has_image attribute counts as having an image; only the literal "0"
				// clears it.
				boolean hasImage = !"0".equals(attributes.getValue("has_image"));
				// Person covers the user element; the branches below choose Room or Resource by
				// element name, ignoring case.
				User.Type type = User.Type.Person;
				if (localName.equalsIgnoreCase("user"))
					type = User.Type.Person;
				else if (localName.equalsIgnoreCase("room"))
					type = User.Type.Room;
				else if (localName.equalsIgnoreCase("resource"))
					type = User.Type.Resource;
				User user = new User(name, officeDn, officeCucmDn, mobileDn, homeDn, shortDn, lyncDn, pagerDn,
						faxDn, email, userId, type, hasImage);
				user.setForename(forename);
				user.setSurname(surname);
				user.setDepartment(getValue(attributes, "department"));
				user.setTitle(getValue(attributes, "title"));
				user.setOfficeName(getValue(attributes, "office_name"));
				user.setCompany(getValue(attributes, "company"));
				user.setStreetAddress(getValue(attributes, "street_address"));
				user.setCity(getValue(attributes, "city"));
				user.setStateProvince(getValue(attributes, "state_province"));
				user.setPostalCode(getValue(attributes, "postal_code"));
				user.setCountry(getValue(attributes, "country"));
				user.setAlias(getValue(attributes, "alias"));
				user.setInitials(getValue(attributes, "initials"));
				user.setDescription(getValue(attributes, "description"));
				user.setInfo(getValue(attributes, "info"));
				user.setManagerDn(getValue(attributes, "manager_id"));
				user.setKeywords(getValue(attributes, "keywords"));
				user.setSystemKeywords(getValue(attributes, "system_keywords"));
				user.setNote(getValue(attributes, "note"));
				user.setAlternativeDn(getValue(attributes, "alternative_id"));
				// Entries are appended in document order, and repeated entries are not merged.
				data.add(user);
			}

		}
	}

	/**
	 * Turns a missing attribute into an empty string, so the optional text fields are never null.
	 */
	private String getValue(Attributes attributes, String name)
	{
		String value = attributes.getValue(name);
		if (value == null)
			return "";
		else
			return value;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		// Pops only when the closing name matches the top of the stack, so unrelated closing tags
		// leave it intact.
		if(localName.equalsIgnoreCase("get") && !stack.empty() && stack.peek().equalsIgnoreCase("get"))
			stack.pop();
		else if(localName.equalsIgnoreCase("users") && !stack.empty() && stack.peek().equalsIgnoreCase("users"))
			stack.pop();
	}
}
