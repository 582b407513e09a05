/*
 * Reads a logout-safety reply: it notes whether the contactcenter element marks the caller as
 * owner and turns the text of each reason element found inside both get and contactcenter into a
 * LogoutSafetyReason. startElement opens a text buffer for such a reason and endElement parses it
 * and adds it to the list.
 */
package com.ralvatia.zymo.contactCenter.xml;

import com.ralvatia.zymo.contactCenter.data.LogoutSafetyReason;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IsLogoutSafeParser extends DefaultHandler implements GateKeeperNames
{
	boolean inGet;
	boolean inCC;
	boolean owner;
	List<LogoutSafetyReason> unsafeReasons = new ArrayList<LogoutSafetyReason>();
	StringBuilder sb;
	

	public List<LogoutSafetyReason> getUnsafeReasons()
	{
		return unsafeReasons;
	}
	
	public boolean isOwner()
	{
		return owner;
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		
		switch(localName)
		{
		case "get":
			this.inGet = true;
			break;
		case "contactcenter":
			this.inCC = true;
			// Owner is true unless the attribute is exactly 0, so a missing owner attribute counts
			// as owner.
			this.owner = !"0".equals(attributes.getValue("owner"));
			break;
		case "reason":
			if(inGet && inCC)
			{
				sb = new StringBuilder();
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if(sb != null) sb.append(ch, start, length);
	}	
	
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		switch(localName)
		{
		case "get":
			this.inGet = false;
			break;
		case "contactcenter":
			this.inCC = false;
			break;
		case "reason":
			// The same flags checked at the start guarantee sb was created for this reason.
			if(inGet && inCC)
			{
				 LogoutSafetyReason reason = LogoutSafetyReason.parse(sb.toString());
				 this.unsafeReasons.add(reason);
			}
		}		
	}
	
}
