/*
 * Turns a rich status reply into a RichStatusResult that holds one RichStatus per user id,
 * carrying calendar entries, a denied flag and a presence status. A small stack of "get" and
 * "calendar" markers shows where each element is nested. The requestid of each direct child of a
 * get element is kept, so request-level results can be mapped back to a user and a status type
 * through the two caller-supplied maps. A data element must open before any entry, result or
 * user_status element, because getStatus adds to the result that data creates.
 */
package com.ralvatia.zymo.calendar.xml;

import android.graphics.Color;
import android.util.Log;

import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusBundle;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.calendar.server.RichStatus;
import com.ralvatia.zymo.calendar.server.RichStatusResult;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser for rich status results
 */
public class RichStatusParser extends DefaultHandler implements GateKeeperNames {
	// Parsing
	Stack<String> stack = new Stack<String>();

	/**
	 * Request id read from the latest direct child of a get element. It is null when that child
	 * has no requestid attribute, and it is the key into both maps.
	 */
	String currentRequest;

	// Current character buffer
	StringBuilder sb;

	// Error handling
	GKError error = GKError.NONE;

	// Parse results
	RichStatusResult data;

	/**
	 * Maps a request id to a user id. The caller's map is held by reference.
	 */
	final HashMap<String,String> requestUidMap;
	/**
	 * Maps a request id to the status type that a user_status element is read by.
	 */
	final HashMap<String,StatusType> requestStatusTypeMap;

	public RichStatusParser(final HashMap<String,String> requestUidMap, final HashMap<String,StatusType> requestStatusTypeMap) {
		this.requestUidMap = requestUidMap;
		this.requestStatusTypeMap = requestStatusTypeMap;
    }

	public GKError getError() {
		return error;
	}

	public RichStatusResult getData(){
		return data;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String tag = localName.toLowerCase();
		// This runs before the element is pushed, so a top-level get never supplies the id; only
		// its direct children do.
		if(!stack.isEmpty() && stack.peek().equalsIgnoreCase("get"))
			currentRequest = attributes.getValue("requestid");
		if (tag.equals("data")) {
			data = new RichStatusResult(GKError.NONE);
		}else if(tag.equals("get")) {
			stack.add("get");
		}else if(tag.equals("calendar") && !stack.isEmpty() && stack.peek().equalsIgnoreCase("get")) {
			stack.add("calendar");
		} else if (tag.equals("entry") && !stack.isEmpty() && stack.peek().equals("calendar")) {
			String id = attributes.getValue("id");
			SimpleDateFormat dateFormat = Conversion.getDateFormat();
			Date startDate = null;
			try {
				startDate = dateFormat.parse(attributes.getValue("from"));
			} catch (ParseException e) {
				Log.e("Ralvatia","Error parsing date from Gate Keeper",e);
				Log.e("ERR",e.getStackTrace().toString());
			}
			Date endDate = null;
			try {
				endDate = dateFormat.parse(attributes.getValue("to"));
			} catch (ParseException e) {
				Log.e("Ralvatia","Error parsing date from Gate Keeper",e);
				Log.e("ERR",e.getStackTrace().toString());
			}
			startDate=DateTools.fromGMT(startDate);
			endDate=DateTools.fromGMT(endDate);

			String subject = attributes.getValue("subject");
			String location = attributes.getValue("location");
			String uid = attributes.getValue("user_id");
			// Each flag is true only for the exact text "1"; any other value gives false.
			boolean isBusy = attributes.getValue("is_absence").equals("1");
			boolean isFree = attributes.getValue("is_book_free_time").equals("1");
			boolean isVacation = attributes.getValue("is_vacation").equals("1");
			boolean isAllDayEvent = attributes.getValue("is_all_day_event").equals("1");
			final String bg = attributes.getValue("background_color");
			final String fg = attributes.getValue("text_color");
			String category = attributes.getValue("category");
			int bgInt,fgInt;
			// Only the background attribute picks the branch. With it, both colours go through
			// Color.parseColor, where "#FF0000" gives opaque red; without it, a fixed default pair
			// is used.
			if(bg!=null) {
				bgInt=Color.parseColor(bg);
				fgInt=Color.parseColor(fg);
			}else{
				bgInt= Color.argb(255, 91, 166, 213);
				fgInt= Color.BLACK;
			}
			getStatus(uid).addEntry(new CalendarEntry(id, subject, location, startDate, endDate, isBusy, isFree, isVacation, isAllDayEvent, uid,bgInt,fgInt,category));
		}else if(tag.equals("result") && !stack.empty() && stack.peek().equals("calendar")) {
			// A result inside a calendar with error_id "10" marks the user tied to the current
			// request as denied; other error ids are ignored.
			if (attributes.getValue("error_id").equals("10") && currentRequest != null) {
				getStatus(requestUidMap.get(currentRequest)).setEntriesDenied(true);
            }
		}else if(tag.equalsIgnoreCase("user_status")) {
			String uid =attributes.getValue("user_id");
            // The status type comes from the request, not from the element, and the element is
            // skipped when the type is absent or StatusType.None. The type's string form names the
            // attribute that holds the value, and nothing is set when that attribute is missing.
            StatusType t = requestStatusTypeMap.get(currentRequest);
            if(t!= null && t!=StatusType.None) {
                String s = attributes.getValue(t.toString());
                String sText = attributes.getValue("text");
                if(s!=null) {
                    Status status = Status.parse(s);
                    getStatus(uid).setStatus(new StatusBundle(t,status,sText));
                }
            }
		}
	}

	/**
	 * Searches linearly through the statuses gathered so far and appends a new RichStatus when
	 * none has this uid, so each uid maps to a single object.
	 */
	private RichStatus getStatus(String uid) {
        for(RichStatus s: data.statuses) {
            if(s.getUid().equals(uid))
                return s;
        }
        RichStatus newStatus = new RichStatus(uid);
        data.addStatus(newStatus);
        return newStatus;
    }

    @Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if(sb!=null)
			sb.append(ch,start,length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String tag = localName.toLowerCase();
		// Pops the markers that startElement pushed for get and calendar; other end tags leave the
		// stack unchanged.
		if(tag.equals("get")) {
			stack.pop();
		}else if(tag.equals("calendar")) {
			stack.pop();
		}
		sb = null;
	}
}
