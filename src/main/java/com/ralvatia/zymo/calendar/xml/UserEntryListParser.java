/*
 * Turns a server XML reply into calendar entries, one user's profile, do-not-disturb state, call
 * forwards and the IDs of denied requests, as a SAX handler whose callbacks fill fields that
 * callers read through the getters once parsing ends. A stack of container names (get, calendar,
 * phone, user, groups) tells startElement how to read each tag: entries count only directly under
 * calendar, profile fields only directly under user, and group IDs only under groups. Profile text
 * is gathered by characters into a buffer that startElement opens and endElement reads and clears,
 * together with the lowercased type attribute. Status elements are finished by parseStatus, which
 * needs the Resources passed in for offline-duration text.
 */
package com.ralvatia.zymo.calendar.xml;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.contactCenter.data.ClientType;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.data.TriBool;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * In case the returned XML is in the format:
 * <code>
 * <entry id="..." from="10:00 am" to="10:45 am" user_id="..." ...>
 * ...
 * </entry>
 * </code>
 * then this class has to be used. It also parses user, phone and forward information.
 */
public class UserEntryListParser extends DefaultHandler implements GateKeeperNames {
	
	/** the data container for each found entry tag. */
	List<CalendarEntry> data;
	/** container for the user information. */
	ExtendedUser userData;
	/**
	 * This stack is used for keeping track of the enclosing container elements
	 * (get, calendar, phone, user, groups), which are removed again on their endElement.
	 */
	Stack<String> stack = new Stack<String>();
	/** keeps a flag of the dnd state when the server could answer. */
	TriBool dndState = TriBool.NotSet;

	/**
	 * Used only by parseStatus, to format the offline duration and to load the offline_for string.
	 */
	final Resources resources;
	
	public UserEntryListParser(final Resources resources){
		this.resources = resources;
	}
	
	/**
	 * Stays NotSet unless a phone element with key do_not_disturb carries a value attribute.
	 */
	public TriBool getDndState(){
		return dndState;
	}

	/** used for reading the text of the tag. */
	StringBuilder sb;
	/** if a request from the client was denied, the ID of it is added here. */
	List<String> requestDenied = new ArrayList<String>();
	/** the type of the e.g. phone number that is parsed. */
	String type;
	/** if an error occured, it is stored in here. */
	GKError error = GKError.NONE;
	/** keeps track of forwarding records. */
	Map<StatusType, Forward> forwards = new HashMap<StatusType, Forward>();
	/** used for parsing a &lt;status type="activity"&gt; element. */
	ZyActivity activity;
	
	public List<String> getDeniedRequests(){
		return requestDenied;
	}

	public GKError getError(){
		return error;
	}
	
	/**
	 * Null until a data element has been seen.
	 */
	public List<CalendarEntry> getData(){
		return data;
	}
	
	/**
	 * Holds only the last user element parsed, because each user start tag creates a new object;
	 * null if no user element appeared.
	 */
	public ExtendedUser getUser(){
		return userData;
	}
	
	public Map<StatusType, Forward> getForwards(){
		return forwards;
	}
	
	/**
	 * Request ID taken from the latest direct child of a get element; each such child replaces it,
	 * possibly with null, and it is read when a calendar result reports a denial.
	 */
	String currentRequest;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// All tag comparisons below use this lowercased name, so tags match whatever their case.
		final String lln = localName.toLowerCase();
		
		// Runs before the current tag is pushed, so the requestid comes from a child of get (such
		// as calendar), not from get itself.
		if(!stack.isEmpty() && stack.peek().equalsIgnoreCase("get"))
			currentRequest = attributes.getValue("requestid");
		
		// Calendar entries are appended to this list, so a data element must open before any entry
		// is reached.
		if(lln.equals("data")){
			data = new ArrayList<CalendarEntry>();
		} else if(lln.equals("get")){
			stack.add("get");
		} else if(lln.equals("calendar") && (!stack.isEmpty() && stack.peek().equalsIgnoreCase("get"))){
			stack.add("calendar");
		} else if(lln.equals("phone")){
			stack.add("phone");
			// A value of "1" sets True and any other present value sets False; a missing value
			// attribute leaves the previous state.
			if("do_not_disturb".equalsIgnoreCase(attributes.getValue("key"))){
				int index = attributes.getIndex("value");
				if(index != -1)
					dndState = "1".equals(attributes.getValue(index))?TriBool.True:TriBool.False;
			}
		} else if(lln.equals("entry") && (!stack.isEmpty() && stack.peek().equals("calendar"))){
			// Reached only while calendar is on top of the stack, that is, for entries directly
			// inside a tracked calendar.
			final String id = attributes.getValue("id");
			final SimpleDateFormat simpleDateFormat = Conversion.getDateFormat();

			Date d1;
			// A from or to time that fails to parse is logged and kept as null, and the entry is
			// still added.
			try{
				d1 = simpleDateFormat.parse(attributes.getValue("from"));
			} catch(ParseException e){
				Log.e("Ralvatia", "Error parsing date from Gate Keeper", e);
				Log.e("ERR", e.getStackTrace().toString());
				d1 = null;
			}
			Date d2;
			try{
				d2 = simpleDateFormat.parse(attributes.getValue("to"));
			} catch(ParseException e){
				Log.e("Ralvatia", "Error parsing date from Gate Keeper", e);
				Log.e("ERR", e.getStackTrace().toString());
				d2 = null;
			}
			final String subject  = attributes.getValue("subject");
			final String location   = attributes.getValue("location");
			final String uid = attributes.getValue("user_id");
			// Each flag is true only for the exact value "1"; "0", "true" or any other text gives
			// false.
			final boolean isAbsence = attributes.getValue("is_absence").equals("1");
			final boolean isBookFreeTime = attributes.getValue("is_book_free_time").equals("1");
			final boolean isVacation = attributes.getValue("is_vacation").equals("1");
			final boolean isAllDayEvent = attributes.getValue("is_all_day_event").equals("1");
			
			final String sBackgroundColor = attributes.getValue("background_color");
			int backgroundColor;
			int textColor;
			final String sTextColor = attributes.getValue("text_color");
			
			// Server colors are used only when a background is given and both values parse; if
			// either fails, for example a valid background with text_color "abc", both fall back
			// to the fixed defaults.
			if(sBackgroundColor != null){
				try{
					backgroundColor = Color.parseColor(sBackgroundColor);
					textColor = Color.parseColor(sTextColor);
				} catch(IllegalArgumentException e) {
					Log.w("Ralvatia", "Cannot parse colors, using default: " + sBackgroundColor + " / " + sTextColor);
					Log.e("ERR", e.getStackTrace().toString());
					backgroundColor = Color.argb(255, 91, 166, 213);
					textColor = Color.BLACK;
				}
			} else {
				backgroundColor = Color.argb(255, 91, 166, 213);
				textColor = Color.BLACK;
			}
			
			final String category = attributes.getValue("category");

			data.add(new CalendarEntry(id, subject, location, d1, d2, isAbsence, isBookFreeTime, isVacation, isAllDayEvent, uid, backgroundColor, textColor, category));
		} else if(lln.equals("result") && (!stack.empty() && stack.peek().equals("calendar"))){
			// see if we were denied this action by gate keeper
			if(attributes.getValue("error_id").equals("10") && currentRequest!=null)
				requestDenied.add(currentRequest);
		} else if(lln.equals("forward")){
			// Forwards are keyed by the status type parsed from the phone attribute, so a later
			// forward for the same phone replaces an earlier one.
			final String sType = attributes.getValue("type");
			final StatusType phoneType = StatusType.parse(attributes.getValue("phone"));
			// Type none, in any case, records a Normal forward without a target; any other type is
			// parsed into a forward to the given target.
			if("none".equalsIgnoreCase(sType)){
				forwards.put(phoneType, new Forward(ForwardType.Normal));
			} else {
				final String target = attributes.getValue("target");
				final ForwardType forwardType = ForwardType.parse(sType);
				forwards.put(phoneType, new Forward(forwardType, target, true));
			}
		} else if(lln.equals("user")){
			// Each user element starts a fresh ExtendedUser and discards any earlier one.
			stack.add("user");
			userData = new ExtendedUser();
		} else if(lln.equals("result") && (!stack.isEmpty() && stack.peek().equals("user"))){
			// A result inside user sets the parser error only when it carries an error_id.
			final String errorString = attributes.getValue("error_id");
			if(errorString != null)
				error = ServerError.parse(errorString);
		} else if(!stack.isEmpty() && stack.peek().equals("user")){
			// groups is pushed so that its children are read as group IDs until endElement pops
			// it.
			if("groups".equals(lln)){
				stack.push(lln);
			} else if("department".equals(lln) || "title".equals(lln)
					|| "office_name".equals(lln) || "company".equals(lln)
					|| "street_address".equals(lln) || "city".equals(lln)
					|| "state_province".equals(lln) || "postal_code".equals(lln)
					|| "country".equals(lln) || "email".equals(lln)
					|| "name".equals(lln) || "forename".equals(lln)
					|| "surname".equals(lln) || "phone_number".equals(lln)
					|| "user_id".equals(lln) || "permission".equals(lln)
					|| "alias".equals(lln) || "initials".equals(lln)
					|| "description".equals(lln) || "info".equals(lln)
					|| "manager_id".equals(lln) || "keywords".equals(lln)
					|| "system_keywords".equals(lln) || "note".equals(lln)
					|| "alternative_id".equals(lln)
					){
				// Opens the text buffer that characters fills and endElement reads; the type
				// attribute is lowercased with a fixed locale so values such as Mobile match the
				// lowercase names checked in endElement.
				sb = new StringBuilder();
				type = attributes.getValue("type");
				
				if(type != null)
					type = type.toLowerCase(Locale.ENGLISH);
			} else if("status".equals(lln)){
				sb = new StringBuilder();
				type = attributes.getValue("type");
				
				if(type != null)
					type = type.toLowerCase(Locale.ENGLISH);
				
				// Kept in fields because parseStatus, which runs at the closing tag, needs them.
				statusText = attributes.getValue("text");
				sAgeInSeconds = attributes.getValue("age_in_seconds");
				
				// An activity status builds a ZyActivity from its attributes now, and parseStatus
				// completes it with the status text at the closing tag.
				if(type.equals("activity")){
					activity = new ZyActivity();
					
					activity.setDisplayName(attributes.getValue("display_name"));
					final String sEnd = attributes.getValue("end_time");
					final String sStart = attributes.getValue("start_time");
					// Start and end are optional; present ones are parsed as server dates and
					// converted from UTC.
					if(sEnd != null)
						activity.setEnd(DateTools.fromUTC(DateTools.parseServerDate(sEnd)));
					if(sStart != null)
						activity.setStart(DateTools.fromUTC(DateTools.parseServerDate(sStart)));
					
					activity.setIcon(attributes.getValue("icon"));
					activity.setForwardNumber(attributes.getValue("forward"));
					// template_id must be present and numeric, since Integer.parseInt throws
					// otherwise.
					activity.setTemplateId(Integer.parseInt(attributes.getValue("template_id")));
				}
			}
			
		} else if(!stack.isEmpty() && stack.peek().equals("groups")){
			// Any element directly inside groups adds its id attribute to the user, whatever its
			// tag name.
			userData.addGroup(attributes.getValue("id"));
		}
	}

	/** text and age in seconds of the status element currently parsed. */
	String statusText, sAgeInSeconds; 
	/**
	 * SAX may deliver one element's text in several pieces, so they are appended; text outside an
	 * open field is dropped because sb is null then.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if(sb != null)
			sb.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Read before any pop, so it names the container enclosing the closing tag.
		final String top = stack.isEmpty()?"":stack.peek();
		final String lln; // lowercase and constant string
		lln = localName.toLowerCase(Locale.ENGLISH);
		
		// Closing container tags pop the stack, so their order must mirror the pushes in
		// startElement.
		if(lln.equals("get")){
			stack.pop();
		} else if(lln.equals("calendar")){
			stack.pop();
		} else if(lln.equals("phone")){
			stack.pop();
		} else if(lln.equals("user_id") && stack.peek().equals("user_id")){
			stack.pop();
		} else if(lln.equals("user")){
			stack.pop();
		} else if(lln.equals("groups")){
			stack.pop();
		} else if(top.equals("user")){
			if("department".equals(lln)){
				userData.setDepartment(sb.toString());
			} else if("title".equals(lln)){
				userData.setTitle(sb.toString());
			} else if("office_name".equals(lln)){
				userData.setOfficeName(sb.toString());
			} else if("company".equals(lln)){
				userData.setCompany(sb.toString());
			} else if("street_address".equals(lln)){
				userData.setStreetAddress(sb.toString());
			} else if("city".equals(lln)){
				userData.setCity(sb.toString());
			} else if("state_province".equals(lln)){
				userData.setStateProvince(sb.toString());
			} else if("postal_code".equals(lln)){
				userData.setPostalCode(sb.toString());
			} else if("country".equals(lln)){
				userData.setCountry(sb.toString());
			} else if("email".equals(lln)){
				userData.setEmail(sb.toString());
			} else if("name".equals(lln)){
				userData.setName(sb.toString());
			} else if("forename".equals(lln)){
				userData.setForename(sb.toString());
			} else if("surname".equals(lln)){
				userData.setSurname(sb.toString());
			} else if("phone_number".equals(lln)){
				// The lowercased type attribute picks the number slot; an unknown or missing type
				// drops the value.
				if("home".equals(type)){
					userData.setHomeNumber(sb.toString());
				} else if("mobile".equals(type)){
					userData.setMobileNumber(sb.toString());
				} else if("office_broadworks".equals(type)){
					userData.setOfficeNumberBroadWorks(sb.toString());
				} else if("office_cucm".equals(type)){
					userData.setOfficeNumberCUCM(sb.toString());
				} else if("short_number".equals(type)){
					userData.setShortNumber(sb.toString());
				} else if("lync_number".equals(type)){
					userData.setLyncNumber(sb.toString());
				} else if("pager".equals(type)){
					userData.setPagerNumber(sb.toString());
				} else if("fax".equals(type)){
					userData.setFaxNumber(sb.toString());
				}
			} else if("user_id".equals(lln)){
				final String uid = sb.toString();
				userData.setUid(uid);
			} else if("alias".equals(lln)){
				userData.setAlias(sb.toString());
			} else if("initials".equals(lln)){
				userData.setInitials(sb.toString());
			} else if("description".equals(lln)){
				userData.setDescription(sb.toString());
			} else if("info".equals(lln)){
				userData.setInfo(sb.toString());
			} else if("manager_id".equals(lln)){
				userData.setManagerDn(sb.toString());
			} else if("keywords".equals(lln)){
				userData.setKeywords(sb.toString());
			} else if("system_keywords".equals(lln)){
				userData.setSystemKeywords(sb.toString());
			} else if("note".equals(lln)){
				userData.setNote(sb.toString());
			} else if("alternative_id".equals(lln)){
				userData.setAlternativeDn(sb.toString());
			} else if("status".equals(lln)){
				// Status also relies on the attributes captured at its start tag.
				parseStatus(type, sb.toString());
			} else if("permission".equals(lln)){
				// A permission is granted only when the text is exactly "1"; unknown permission
				// types are ignored.
				if("absence".equals(type)){
					userData.setCanAbsence(sb.toString().equals("1"));
				} else if("call_control".equals(type)){
					userData.setCanCallControl(sb.toString().equals("1"));
				} else if("absence_forward".equals(type)){
					userData.setCanAbsenceForward(sb.toString().equals("1"));
				} else if("forward".equals(type)){
					userData.setCanForward(sb.toString().equals("1"));
				} else if ("pick".equals(type)) {
					userData.setCanPick(sb.toString().equals("1"));
				}
			}
		}
		// Clearing both stops the text and type of one element from leaking into the next.
		sb = null;
		type = null;
	}
	
	/**
	 * Parses the current type against the content.
	 * @param type the type of info to be parsed.
	 * @param content the content of the tag content.
	 */
	private void parseStatus(final String type, final String content){
		// Agent types map directly to client type, user state and work state; activity attaches
		// the pending ZyActivity; every other type becomes a StatusBundle keyed by the parsed
		// StatusType.
		switch(type) {
		case "agent_client_type":
			userData.setAgentClientType(ClientType.parse(content));
			break;
		case "agent_user_state":
			userData.setUserState(UserState.parse(content));
			break;
		case "agent_user_work_state":
			userData.setUserWorkState(UserWorkState.parse(content));
			break;
		case "activity":
			// Null here means no activity start tag came before this end; the activity is cleared
			// after use so it is attached only once.
			if (activity != null) {
				activity.setStatus(Status.parse(content));
				userData.setActivity(activity);
				activity = null;
			} else
				Log.e("Ralvatia",
						"Received activity end element, but no activity was created beforehand.");
			break;
		default:
			final Status status = Status.parse(content);
			final StatusType statusType = StatusType.parse(type);
			// For an offline status with a non-empty age, the server text is replaced: for
			// example, age_in_seconds "90" becomes 90000 ms, which DateTools formats and the
			// offline_for string takes in.
			if(status==Status.offline && sAgeInSeconds != null && sAgeInSeconds.length() > 0) {
				final String age = DateTools.formatDuration(Long.parseLong(sAgeInSeconds) * 1000, resources);
				statusText = resources.getString(R.string.offline_for, age);
			}
			userData.setStatus(new StatusBundle(statusType, status, statusText));
		}
	}
}
