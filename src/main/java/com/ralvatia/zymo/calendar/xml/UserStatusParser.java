/*
 * Collects per-user status bundles and at most one activity from a SAX stream of a user status
 * response. A stack of element names makes user_status count only directly inside get. Nested
 * elements count only inside an open user_status. Each user_status yields either a unified status
 * or one typed through the caller's request-id map. The last typed status is kept in currentStatus
 * so that a nested activity element can carry it.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the response of a user status request
 * 
 */
public class UserStatusParser extends DefaultHandler implements GateKeeperNames
{
	/**
	 * Holds the status of the most recent typed user_status for a nested activity; unified
	 * statuses do not update it.
	 */
	Status currentStatus = Status.unknown;
	/**
	 * Only one activity is kept, so a later activity element replaces the earlier one.
	 */
	private ZyActivity activity;
	Map<String, List<StatusBundle>> data = new HashMap<String, List<StatusBundle>>();
	private String lastUpdate;
	private Stack<String> stack = new Stack<String>();
	/**
	 * Maps each requestid attribute value to the status type whose attribute holds that request's
	 * status.
	 */
	private final Map<String, StatusType> requestStatusTypeMap;
	
	public UserStatusParser(Map<String, StatusType> requestStatusTypeMap)
	{
		this.requestStatusTypeMap = requestStatusTypeMap;
	}
	
	public Map<String, List<StatusBundle>> getData()
	{
		return data;
	}
	
	public String getLastUpdate()
	{
		return lastUpdate;
	}

	public ZyActivity getActivity()
	{
		return activity;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("get"))
			stack.add("get");

		if (!stack.isEmpty())
		{
			if (stack.peek().equalsIgnoreCase("get"))
			{
				if (localName.equalsIgnoreCase("user_status"))
				{
					stack.add("user_status");
					final String userId = attributes.getValue("user_id");
					final String unified = attributes.getValue("unified");
					// Without a unified attribute, the request id chooses which attribute to read.
					// If the map gives type T, the status comes from the attribute named
					// T.toString(). An unknown request id, StatusType.None or a missing attribute
					// adds nothing.
					if (unified == null)
					{
						final String requestId = attributes.getValue("requestid");
						final StatusType type = requestStatusTypeMap.get(requestId);
						final String text = attributes.getValue("text");
						if (type != null && type != StatusType.None)
						{
							final String statusString = attributes.getValue(type.toString());
							if (statusString != null)
							{
								final Status s = Status.parse(statusString);
								currentStatus = s;
								addStatusBundle(userId, new StatusBundle(type, s, text));
							}
						}
					}
					else
					{
						final String text = attributes.getValue("text");
						final Status s = Status.parse(unified);
						addStatusBundle(userId, new StatusBundle(StatusType.Unified, s, text));
					}
				}
				else if (localName.equalsIgnoreCase("users"))
					lastUpdate = attributes.getValue("last_update");
			}
			else if (stack.peek().equalsIgnoreCase("user_status"))
			{
				// Any element directly inside user_status whose type attribute parses to Activity
				// builds the activity; other types are ignored.
				if (StatusType.parse(attributes.getValue("type")) == StatusType.Activity)
				{
					activity = new ZyActivity();
					activity.setDisplayName(attributes.getValue("display_name"));
					final String end_time = attributes.getValue("end_time");
					final String start_time = attributes.getValue("start_time");
					if (end_time != null)
						activity.setEnd(DateTools.fromUTC(DateTools.parseServerDate(end_time)));
					if (start_time != null)
						activity.setStart(DateTools.fromUTC(DateTools.parseServerDate(start_time)));
					activity.setIcon(attributes.getValue("icon"));
					activity.setForwardNumber(attributes.getValue("forward"));
					activity.setStatus(currentStatus);
					// A missing or non-numeric template_id makes parseInt throw
					// NumberFormatException and aborts the parse.
					activity.setTemplateId(Integer.parseInt(attributes.getValue("template_id")));
				}
			}
		}
	}

	/**
	 * Groups bundles by user id in arrival order and creates the list on first use. A user can
	 * hold several bundles, for example a unified one and typed ones.
	 */
	private void addStatusBundle(String userId, StatusBundle bundle)
	{
		List<StatusBundle> list = data.get(userId);
		if (list == null)
		{
			list = new ArrayList<StatusBundle>(3);
			data.put(userId, list);
		}
		list.add(bundle);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		
		if(!stack.isEmpty())
		{
			// Pops only when the closing tag matches the top of the stack, compared
			// case-sensitively.
			if(stack.peek().equals("get") && localName.equals("get"))
				stack.pop();
			else if(stack.peek().equals("user_status") && localName.equals("user_status"))
				stack.pop();
		}
	}
}
