/*
 * Turns a pushed contact-center XML stream into queues, users and the caller's own status by
 * reacting to SAX events. Boolean flags record which section is open, startElement routes each tag
 * to the queue, user or status handler based on them, and endElement closes sections and hands
 * finished objects to the collections. Text between tags is captured only while sb is non-null,
 * which is how queue members get their names. Results are read through the getters after parsing;
 * queue members and top-level users land in the same set.
 */
package com.ralvatia.zymo.contactCenter.xml;

import android.graphics.Color;
import android.util.Log;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCQueueSubscriber;
import com.ralvatia.zymo.contactCenter.data.CCStatus;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactCenterStreamPushParser extends DefaultHandler implements GateKeeperNames
{
	boolean inCC;
	boolean inQueues;
	boolean inUsers;
	boolean inCalls;
	boolean inSubscriptions;
	/**
	 * Stays null until a queues element opens inside contactcenter, so getQueues returns null when
	 * the stream has none.
	 */
	List<CCQueue> queues;
	StringBuilder sb;
	/**
	 * Member being built for a user element nested inside a queue, kept apart from currentUser,
	 * which serves the top-level users section.
	 */
	CCUser user;
	CCQueue currentQueue;
	CCUser currentUser;
	SimpleDateFormat dateFormat = Conversion.getDateFormat();
	/**
	 * Collects users from both the queue member lists and the top-level users section; whether a
	 * user seen twice collapses into one entry depends on CCUser's equals and hashCode.
	 */
	Set<CCUser> users = new HashSet<CCUser>();
	CCStatus ownStatus;
	
	

	public List<CCQueue> getQueues()
	{
		return queues;
	}
	
	public List<CCUser> getUsers()
	{
		// Copies the set into a list, so the order follows the set's iteration and callers can't
		// change the set through the result.
		return new ArrayList<CCUser>(users);
	}
	
	public CCStatus getOwnStatus()
	{
		// Null unless a status element was seen under contactcenter while neither the queues nor
		// the users section was open.
		return ownStatus;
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
		else if(inCC && localName.equals("queues"))
		{
			queues = new ArrayList<CCQueue>();
			inQueues = true;
		}		
		else if(inCC && localName.equals("users"))
		{
			inUsers = true;
		}
		else
		{
			// Queues take precedence over users, so user and call tags inside a queue go to the
			// queue handler even while inUsers is set.
			if(inQueues) startElementInQueues(uri, localName, qName, attributes);
			else if(inUsers) startElementInUsers(uri, localName, qName, attributes);
			else if(inCC && localName.equals("status")) parseStatus(attributes);
		}
	}

	private void parseStatus(Attributes attributes)
	{
		ownStatus = new CCStatus();
		String s = attributes.getValue("state");
		String ws = attributes.getValue("work_state");
		String sCallTalking = attributes.getValue("call_talking");
		// Only the exact value 1 counts as true; a missing attribute or any other value reads as
		// false, and the same holds for every flag below.
		boolean callTalking = "1".equals(sCallTalking);
		String sCallOnHold = attributes.getValue("call_on_hold");
		boolean callOnHold = "1".equals(sCallOnHold);
		String sCallRingingIn = attributes.getValue("call_ringing_in");
		boolean callRingIn = "1".equals(sCallRingingIn);

		ownStatus.setState(UserState.parse(s));
		ownStatus.setWorkState(UserWorkState.parse(ws));
		// A call ringing in is reported as talking, so hasCallTalking is true when either
		// attribute is 1.
		ownStatus.setHasCallTalking(callTalking || callRingIn);
		ownStatus.setHasCallHolding(callOnHold);
		String loggedIn = attributes.getValue("logged_in");
		ownStatus.setLoggedIn("1".equals(loggedIn));
		String foreignLogin = attributes.getValue("logged_in_foreign");
		ownStatus.setLoggedInForeign("1".equals(foreignLogin));
		ownStatus.setRequestReasonCodes(attributes.getValue("request_reason_codes"));
		ownStatus.setRequestReasonCodesCall(attributes.getValue("call_reason_codes"));
	}
	
	private void startElementInUsers(String uri, String localName, String qName, Attributes attributes)
	{
		if(localName.equals("user"))
		{
			this.sb = new StringBuilder();

			currentUser = new CCUser();

			String id = attributes.getValue("user_id");
			String name = attributes.getValue("name");
			String state = attributes.getValue("state");
			String workState = attributes.getValue("work_state");
			String deviceType = attributes.getValue("device_type");
			String user = attributes.getValue("user");

			// Integer.parseInt throws NumberFormatException when user_id is missing or not
			// numeric, which aborts the SAX parse.
			currentUser.setId(Integer.parseInt(id));
			currentUser.setName(name);
			currentUser.setDeviceType(CCUser.DeviceType.parseDeviceType(deviceType));
			currentUser.setUser(user);
			currentUser.setState(UserState.parse(state));
			currentUser.setWorkState(UserWorkState.parse(workState));

			String sSubs = attributes.getValue("subscriptions");
			if(sSubs != null)
			{
				// Unknown scope names are skipped; a value such as agent_scope,queue_scope gives
				// the user both subscription types.
				for(String s: sSubs.split(","))
				{
					if("agent_scope".equals(s)) currentUser.addSubscriptionType(CCUser.SubscriptionType.User);
					else if("queue_scope".equals(s)) currentUser.addSubscriptionType(CCUser.SubscriptionType.Queue);
				}
			}
		}
		else if(currentUser != null && localName.equals("calls"))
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
					// Unlike queue call times, these dates are stored as parsed, without
					// DateTools.fromGMT.
					Date date = dateFormat.parse(sCallTime);
					this.currentUser.addCall(date);
				}
				catch(Exception e)
				{
					Log.v("Ralvatia", "Could not parse call time: " + sCallTime);
					Log.e("ERR", e.getStackTrace().toString());
				}					
			}
		}				
	}

	private void startElementInQueues(String uri, String localName,
			String qName, Attributes attributes) 
	{
		if(queues != null && localName.equals("queue"))
		{
			currentQueue = new CCQueue();
			String name = attributes.getValue("name");
			String id = attributes.getValue("id");
			String subscribed = attributes.getValue("subscribed");
			currentQueue.setName(name);
			currentQueue.setId(id);
			currentQueue.setSubscribed("1".equals(subscribed));
			String sColor = attributes.getValue("color");
			// Transparent is the fallback both when color is absent and when Color.parseColor
			// rejects the value.
			int color = Color.TRANSPARENT;
			if(sColor != null)
			{
				try
				{
					color = Color.parseColor(sColor);		
				}
				catch(Exception e)
				{
					Log.w("Ralvatia", "Unsupported color: " + sColor);
					Log.e("ERR", e.getStackTrace().toString());
				}
			}
			currentQueue.setColor(color);
			String sbackup = attributes.getValue("backup_ready");
			// Absent backup_ready means zero; a non-numeric value throws out of the parse.
			int noBackupReady = sbackup == null ? 0 : Integer.parseInt(sbackup);
			currentQueue.setNoBackupReady(noBackupReady);
			String warning = attributes.getValue("warning_seconds");
			if(warning == null)
			{
				currentQueue.setWarningSecs(0);
			}
			else
			{
				currentQueue.setWarningSecs(Integer.parseInt(warning));
			}					
		}
		else if(localName.equals("subscriptions"))
		{
			inSubscriptions = true;
		}
		else if(inUsers && localName.equals("user"))
		{
			user = new CCUser();
			String id = attributes.getValue("user_id");
			user.setId(Integer.parseInt(id));
			String state = attributes.getValue("state");
			String workState = attributes.getValue("work_state");
			user.setState(UserState.parse(state));
			user.setWorkState(UserWorkState.parse(workState));
			this.sb = new StringBuilder();
			
			// If the user is in 'Backup ready' we mark that too.
			CCQueueSubscriber.SubscriptionType type = CCQueueSubscriber.SubscriptionType.NotSet;
			// For example a member whose work_state parses to Standby becomes a BackupReady
			// subscriber; every other state gives NotSet.
			if(user.getWorkState() == UserWorkState.Standby)
			{
				type = CCQueueSubscriber.SubscriptionType.BackupReady;
			}

			currentQueue.addSubscriber(new CCQueueSubscriber(user.getId(), type));

		}
		else if(inSubscriptions && localName.equals("subscription"))
		{
			String sType = attributes.getValue("type");
			CCQueueSubscriber.SubscriptionType type = CCQueueSubscriber.SubscriptionType.parse(sType);
			String id = attributes.getValue("user_id");
			int iId = Integer.parseInt(id);
			
			currentQueue.addSubscriber(new CCQueueSubscriber(iId, type));
		}
		else if(currentQueue != null && localName.equals("call"))
		{
			String sCallTime = attributes.getValue("call_time");
			if(sCallTime != null)
			{
				try 
				{
					Date date = dateFormat.parse(sCallTime);
					// Queue call times are converted from GMT before being stored.
					date = DateTools.fromGMT(date);
					this.currentQueue.addCall(date);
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
		else if(inCC && localName.equals("queues"))
		{
			inQueues = false;				
		}		
		else if(inCC && localName.equals("users"))
		{
			inUsers = false;
		}
		else
		{
			if(inQueues)
			{
				if(localName.equals("queue"))
				{
					// Moves the finished queue into the list and clears currentQueue so later call
					// tags no longer attach to it.
					queues.add(currentQueue);
					currentQueue = null;
				}			
				else if(currentQueue != null && localName.equals("users"))
				{
					inUsers = false;
				}
				else if(inUsers && localName.equals("user"))
				{
					// sb holds the text collected since the user tag opened, which becomes the
					// member's name; the member is also marked with a Queue subscription before
					// joining the shared set.
					if(sb != null)
					{					
						user.setName(sb.toString());
						sb = null;
						this.user.addSubscriptionType(CCUser.SubscriptionType.Queue);
						users.add(user);
					}					

					user = null;
				}		
			}			
			else if(inUsers)
			{
				if(localName.equals("user"))
				{
					// Adds the top-level user; its name already came from the name attribute, so
					// the text gathered in sb is discarded.
					users.add(currentUser);
					sb = null;
					currentUser = null;
				}
				else if(currentUser != null && localName.equals("calls"))
				{
					inCalls = false;
				}
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		super.characters(ch, start, length);
		// Text is kept only while a user element is open, since sb is created at its start and
		// cleared at its end.
		if(sb != null) sb.append(ch, start, length);
	}	

}
