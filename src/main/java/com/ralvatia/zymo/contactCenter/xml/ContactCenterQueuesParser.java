/*
 * Builds a list of CCQueue objects and a map of CCUser by user id from a contact-center SAX
 * response. The boolean flags inCC, inQueues, inUsers and inSubscriptions track where in the tree
 * the parser is. Inside "queues", each "queue" start element creates the current queue, and nested
 * "user", "subscription" and "call" elements attach subscribers and call times to it. The queue's
 * end element then adds it to the list. Users outside the queues section are stored in the map
 * from their attributes. Users nested in a queue take their name from element text gathered by
 * characters.
 */
package com.ralvatia.zymo.contactCenter.xml;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCQueueSubscriber;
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

public class ContactCenterQueuesParser extends DefaultHandler implements
		GateKeeperNames {

	List<CCQueue> queues;

	public List<CCQueue> getQueues() {
		return queues;
	}

	/**
	 * Queue being read: set at a "queue" start and cleared at its end, so nested user,
	 * subscription and call elements rely on it being non-null.
	 */
	CCQueue current;

	boolean inCC;
	boolean inQueues;
	boolean inUsers;

	public SparseArray<CCUser> getUserMap() {
		return userMap;
	}

	CCUser user;

	private boolean inSubscriptions;
	/**
	 * Non-null only between the start and end of a user element nested in a queue, where it
	 * collects that user's name text.
	 */
	StringBuilder sb;

	SimpleDateFormat dateFormat = Conversion.getDateFormat();
	
	SparseArray<CCUser> userMap;

	public ContactCenterQueuesParser() {
		queues = new ArrayList<CCQueue>();
		userMap = new SparseArray<CCUser>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Branch order matters: a "users" element sets inUsers even inside a queue, which routes
		// nested "user" elements to the queue-user branch below.
		if (localName.equals("contactcenter")) {
			inCC = true;
		} else if (inCC && localName.equals("queues")) {
			inQueues = true;
		} else if (inCC && localName.equals("users")) {
			inUsers = true;
		} else if (inQueues) {
			if (queues != null && localName.equals("queue")) {
				current = new CCQueue();
				current.setName(attributes.getValue("name"));
				current.setId(attributes.getValue("id"));
				current.setSubscribed("1".equals(attributes.getValue("subscribed")));
				String qcolor = attributes.getValue("color");
				int color = 0;
				if (qcolor != null) {
					try {
						color = Color.parseColor(qcolor);
					} catch (Exception e) {
						Log.w("Ralvatia", "Unsupported color: " + qcolor);
						Log.e("ERR", e.getStackTrace().toString());
					}
				}
				current.setColor(color);

				String open = attributes.getValue("open");
				// A missing open attribute counts as open; when present, only "1" means open.
				boolean o = open != null ? "1".equals(open) : true;
				current.setOpen(o);
				
				String standbyActive = attributes.getValue("standby_active");
				if (standbyActive != null) {
					o = "1".equals(standbyActive);
					current.setStandbyActive(o);
				}
				
				// backup_ready and warning_seconds default to 0 when absent; a non-numeric value
				// throws NumberFormatException out of the handler.
				String noBackupReady = attributes.getValue("backup_ready");
				if(noBackupReady == null) {
					current.setNoBackupReady(0);
				} else {
					current.setNoBackupReady(Integer.parseInt(noBackupReady));
				}
				
				String warningSecs = attributes.getValue("warning_seconds");
				if(warningSecs == null) {
					current.setWarningSecs(0);
				} else {
					current.setWarningSecs(Integer.parseInt(warningSecs));
				}
				
			} else if (inUsers) {
				if (localName.equals("user")) {
					user = new CCUser();
					user.setId(Integer.parseInt(attributes.getValue("user_id")));
					String userState = attributes.getValue("state");
					String workState = attributes.getValue("work_state");
					user.setState(UserState.parse(userState));
					user.setWorkState(UserWorkState.parse(workState));
					sb = new StringBuilder();
					
					CCQueueSubscriber.SubscriptionType type = CCQueueSubscriber.SubscriptionType.NotSet;
					// A user whose work state parses to Standby is recorded as a BackupReady
					// subscriber; every other work state gives NotSet.
					if(user.getWorkState() == UserWorkState.Standby) {
						type = CCQueueSubscriber.SubscriptionType.BackupReady;
					}
					
					// Requires an enclosing queue element, since current must be non-null here.
					current.addSubscriber(new CCQueueSubscriber(user.getId(), 
							type));
					
				}
			} else if("subscriptions".equals(localName)) {
				inSubscriptions = true;
			} else if (inSubscriptions) {
				if("subscription".equals(localName)) {
					CCQueueSubscriber.SubscriptionType type = CCQueueSubscriber.SubscriptionType.parse(attributes.getValue("type"));
					int userId = Integer.parseInt(attributes.getValue("user_id"));
					current.addSubscriber(new CCQueueSubscriber(userId, type));
				}
			} else if (current != null && localName.equals("call")) {

				String val = attributes.getValue("call_time");
				if(val != null) {
					try {
						// call_time is parsed with this parser's date format and converted by
						// DateTools.fromGMT before being added. A value that fails either step is
						// logged and that call is skipped.
						Date date = dateFormat.parse(val);
						Date utc = DateTools.fromGMT(date);
						
						current.addCall(utc);
					} catch (Exception e) {
						Log.v("Ralvatia", "Could not parse call time: " + val);
						Log.e("ERR", e.getStackTrace().toString());
					}
				}
				
			} 
			

		} else if (inUsers) {
			if (localName.equals("user")) {
				user = new CCUser();
				user.setId(Integer.parseInt(attributes.getValue("user_id")));
				String userState = attributes.getValue("state");
				String workState = attributes.getValue("work_state");
				user.setState(UserState.parse(userState));
				
				String type = attributes.getValue("device_type");
				user.setDeviceType(CCUser.DeviceType.parseDeviceType(type));
				user.setWorkState(UserWorkState.parse(workState));
				user.setName(attributes.getValue("name"));
				// SparseArray.put replaces an existing entry, so a later user with the same id
				// overwrites an earlier one, including one stored from inside a queue.
				userMap.put(user.getId(), user);
			}
			
		}

	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("contactcenter")) {
			inCC = false;
		} else if (inCC && localName.equals("queues")) {
			inQueues = false;
		} else if (inQueues) {
			if(localName.equals("queue")) {
				queues.add(current);
				current = null;
			} else if (inUsers) {
				if (localName.equals("user")) {
					// The name is the text collected by characters between the user's start and
					// end tags; this branch reads no name attribute.
					user.setName(sb.toString());
					sb = null;
					
					user.addSubscriptionType(CCUser.SubscriptionType.Queue);
					userMap.put(user.getId(), user);
				}
			} else if(localName.equals("subscriptions")) {
				inSubscriptions = false;
			}
			// Runs after every end element inside the queues section, so user is only valid
			// between a queue user's start and end tags.
			user = null;
		} else if (current != null && localName.equals("users")) {
			inUsers = false;
		} 
		
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if(sb != null) {
			sb.append(ch, start, length);
		}
	}

}
