/*
 * Builds ExtendedUser objects from a user details reply and decodes the user images sent with
 * them. A stack of "get", "user" and "groups" markers places each element. A user element opens a
 * new ExtendedUser, and each listed leaf element inside it starts a text buffer that characters
 * fills. endElement then passes the buffered text to the matching setter, and a finished user
 * joins the list when its end tag arrives.
 */
package com.ralvatia.zymo.calendar.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvatia.contrib.Base64;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.server.ServerError;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserDetailsParser extends DefaultHandler implements GateKeeperNames {
	// Parsing
	Stack<String> stack = new Stack<String>();

	// Current tag type
	String type;

	// Current character buffer
	StringBuilder sb;

	// Current object
	ExtendedUser currentItem;

	// Error handling
	GKError error = GKError.NONE;

	// Parse results
	List<ExtendedUser> data = new ArrayList<ExtendedUser>();

	// Images
	HashMap<String,Bitmap> images = new HashMap<String, Bitmap>();

	public List<ExtendedUser> getData(){
		return data;
	}

	public Map<String,Bitmap> getImages() {
		return images;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String tag = localName.toLowerCase();

		if(tag.equals("get")) {
			stack.add("get"); // get
		}else if(tag.equals("user")) {
			stack.add("user"); // get->user
			currentItem = new ExtendedUser();
		}else if(!stack.isEmpty() && stack.peek().contains("user")) {
			if(tag.equals("result")) {
				// A result element inside a user replaces the error field with the parsed server
				// code; a result without error_id leaves it unchanged.
				String errorCode = attributes.getValue("error_id");
				if (errorCode != null)
					error=ServerError.parse(errorCode);
			}else if(tag.equals("department")
					|| tag.equals("email")
					|| tag.equals("name")
					|| tag.equals("title")
					|| tag.equals("phone_number")
					|| tag.equals("user_id")
					|| tag.equals("status")
					|| tag.equals("permission")) {
				sb = new StringBuilder();
				// The lowercased type attribute decides, at the end tag, which phone number or
				// permission the text belongs to.
				type = attributes.getValue("type");
				if(type!=null)
					type=type.toLowerCase();
			}else if(tag.equals("groups")) {
				stack.add("groups"); // get->user->groups
			}
		}else if(!stack.isEmpty() && stack.peek().equals("groups")) {
			if(tag.equals("group"))
				sb = new StringBuilder();
		}else if(!stack.isEmpty() && stack.peek().equals("get")) {
			// Only user_image elements directly under get are read. The data attribute is Base64
			// decoded into a Bitmap keyed by user_id. BitmapFactory returns null for bytes it
			// cannot decode, and a Base64 error is logged and the image is skipped.
			if(tag.equals("user_image")) {
				final String uid = attributes.getValue("user_id");
				String str= attributes.getValue("data");
				if(str!=null) {
					try {
						byte[] raw = Base64.decode(str);
						Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
						images.put(uid,bitmap);
					} catch (IOException e) {
						Log.w("Ralvatia","Cannot decode image from server",e);
						Log.e("ERR",e.getStackTrace().toString());
					}
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// Text is kept only while a tracked element is open, because sb is null at all other
		// times.
		if(sb!=null)
			sb.append(ch,start,length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// The top marker is read before any pop, so a field's end tag is matched against its
		// enclosing user or groups element.
		String upper;
		if(stack.isEmpty())
			upper="";
		else
			upper =  stack.peek();

		String tag = localName.toLowerCase();
		if(tag.equals("get")) {
			stack.pop();
		}else if(tag.equals("user") && stack.peek().equals("user")) {
			data.add(currentItem);
			currentItem = null;
			stack.pop();
		}else if(tag.equals("groups")) {
			stack.pop();
		}else if("user".equals(upper)) {
			if (tag.equals("department")) {
				currentItem.setDepartment(sb.toString());
			}else if(tag.equals("email")) {
				currentItem.setEmail(sb.toString());
			}else if(tag.equals("name")) {
				currentItem.setName(sb.toString());
			}else if(tag.equals("title")) {
				currentItem.setTitle(sb.toString());
			}else if(tag.equals("phone_number")) {
				// A phone number whose type is missing or unknown is dropped.
				if("home".equals(type))
					currentItem.setHomeNumber(sb.toString());
				else if("mobile".equals(type))
					currentItem.setMobileNumber(sb.toString());
				else if("office_broadworks".equals(type))
					currentItem.setOfficeNumberBroadWorks(sb.toString());
				else if("office_cucm".equals(type))
					currentItem.setOfficeNumberCUCM(sb.toString());
				else if("short_number".equals(type))
					currentItem.setShortNumber(sb.toString());
				else if("lync_number".equals(type))
					currentItem.setLyncNumber(sb.toString());
			}else if(tag.equals("user_id")) {
				final String uid = sb.toString();
				currentItem.setUid(uid);
			}else if(tag.equals("status")) {
				// Status is ignored here
			}else if(tag.equals("permission")) {
				// A permission is true only for the text "1"; unknown permission types are
				// ignored.
				if("absence".equals(type)) {
					currentItem.setCanAbsence(sb.toString().equals("1"));
				}else if("call_control".equals(type)) {
					currentItem.setCanCallControl(sb.toString().equals("1"));
				}else if("absence_forward".equals(type)) {
					currentItem.setCanAbsenceForward(sb.toString().equals("1"));
				}
			}
		}else if("groups".equals(upper)) {
			if(tag.equals("group")){
				// Each group element adds one group name to the user that is currently open.
				currentItem.addGroup(sb.toString());
			}
		}
		// Clearing the buffer and the type on every end tag stops text or a type from one element
		// carrying over into the next.
		sb = null;
		type = null;
	}
}
