/*
 * Builds a list of contact-center users from XML through SAX callbacks: flags track whether
 * parsing is inside contactcenter, users and a user's calls, startElement creates a CCUser from
 * the user tag's attributes and attaches call times, and endElement appends the finished user to
 * the list. Read getUsers after the parse completes.
 */
package com.ralvatia.zymo.contactCenter.xml;

import android.util.Log;

import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactCenterUserParser extends DefaultHandler implements GateKeeperNames{

	
	boolean inCC;
	boolean inUsers;
	boolean inCalls;
	StringBuilder sb;
	CCUser current;
	List<CCUser> users = new ArrayList<CCUser>();
	SimpleDateFormat dateFormat = Conversion.getDateFormat();

	public List<CCUser> getUsers() 
	{
		// Returns the live list, so changes made by the caller show up here.
		return users;
	}	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
			
		if(localName.equals("contactcenter"))
		{
			inCC = true;
		}
		else if(inCC && localName.equals("users"))
		{
			inUsers = true;
		}
		else if(inUsers && localName.equals("user"))
		{
			this.sb = new StringBuilder();
			current = new CCUser();
			// Every user read by this parser is marked with the User subscription type.
			current.addSubscriptionType(CCUser.SubscriptionType.User);
			String id = attributes.getValue("user_id");
			String name = attributes.getValue("name");
			String user = attributes.getValue("user");
			String deviceType = attributes.getValue("device_type");
			// Throws NumberFormatException, ending the parse, if user_id is absent or non-numeric.
			current.setId(Integer.parseInt(id));
			current.setName(name);
			current.setUser(user);
			current.setDeviceType(CCUser.DeviceType.parseDeviceType(deviceType));
			String state = attributes.getValue("state");
			String workState = attributes.getValue("work_state");
			current.setState(UserState.parse(state));
			current.setWorkState(UserWorkState.parse(workState));
			
			
		}
		else if(current != null && localName.equals("calls"))
		{
			inCalls = true;
		}
		else if(inCalls && localName.equals("call"))
		{
			String sCallTime = attributes.getValue("call_time");
			if(sCallTime != null)
			{
				try 
				{
					// Call times are stored as parsed, with no time-zone conversion; a value that
					// fails to parse is logged and skipped.
					Date date = dateFormat.parse(sCallTime);
					this.current.addCall(date);
				}
				catch(Exception e)
				{
					Log.v("Ralvatia", "Could not parse call time: " + sCallTime);
					Log.e("ERR", e.getStackTrace().toString());
				}					
			}
		}				
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		super.endElement(uri, localName, qName);

		if(localName.equals("contactcenter"))
		{
			inCC = false;
		}
		else if(inCC && localName.equals("users"))
		{
			inUsers = false;
		}
		else if(inUsers && localName.equals("user"))
		{
			// Clearing current means a calls tag after this point opens no call section until the
			// next user starts.
			this.users.add(this.current);
			this.sb = null;
			this.current = null;
		}	
		else if(current != null && localName.equals("calls"))
		{
			inCalls = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		super.characters(ch, start, length);
		if(sb != null) sb.append(ch, start, length);
	}	

	
	
	
}
