/*
 * SAX handler for the phone state reply. A phone element keyed do_not_disturb gives the
 * do-not-disturb state and its ringsplash flag. Each forward element adds a Forward to a map keyed
 * by the StatusType that its phone attribute names. Elements are matched wherever they appear,
 * without nesting flags, and dndState stays null when no do_not_disturb element with a value was
 * seen.
 */
package com.ralvatia.zymo.phoneActions.xml;

import android.util.Log;

import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.data.TriBool;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhoneStateParser extends DefaultHandler implements GateKeeperNames{
	TriBool dndState;
	boolean dndRingsplash;
	Map<StatusType, List<Forward>> forwards = new HashMap<StatusType, List<Forward>>();
	
	public TriBool getDndState() {
		return dndState;
	}

	public boolean getDndRingsplash() {
		return dndRingsplash;
	}

	public Map<StatusType, List<Forward>> getForwards() {
		return forwards;
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException {
		name = name.toLowerCase(Locale.ENGLISH);
		if ( name.equals("phone") ) {
			String key = attributes.getValue("key");
			if ( "do_not_disturb".equalsIgnoreCase(key) ) {
				int index = attributes.getIndex("value");
				if ( index != -1 ) {
					// Only "1" switches do-not-disturb on; any other value, even "true", sets
					// False. The ringsplash flag is read only alongside a value attribute.
					dndState = "1".equals(attributes.getValue(index)) ? TriBool.True : TriBool.False;
					dndRingsplash = "1".equals(attributes.getValue("ringsplash"));
				}
			}
		} else if ( name.equals("forward") ) {
			String type = attributes.getValue("type");
			String phone = attributes.getValue("phone");
			boolean ringsplash = "1".equals(attributes.getValue("ringsplash"));
			// The map key comes from the phone attribute, not from type, which instead selects the
			// kind of forward.
			StatusType statusType = StatusType.parse(phone);
			// A type of "none" in any case stores a Forward of ForwardType.Normal with no target,
			// number of rings or ringsplash.
			if ( "none".equalsIgnoreCase(type) ) {
				addForward(statusType, new Forward(ForwardType.Normal));
			} else {
				String target = attributes.getValue("target");
				ForwardType fType = ForwardType.parse(type);
				// num stays 0 for every type except NoAnswer. It also stays 0 when number_of_rings
				// is missing or not a number; for example, "abc" logs a warning and gives 0.
				int num = 0;
				if ( fType == ForwardType.NoAnswer ) {
					String numStr = attributes.getValue("number_of_rings");
					try {
						num = Integer.parseInt(numStr);
					} catch (Exception e) {
						Log.w("PhoneApp", "Number of rings cannot be parsed: " + numStr, e);
						Log.e("ERR", e.getStackTrace().toString());
					}
				}
				addForward(statusType, new Forward(fType, target, true, ringsplash, num));
			}
		}
	}
	
	/**
	 * Creates the list for a status type on first use, so each type maps to every Forward seen for
	 * it, in document order.
	 */
	private void addForward(StatusType type, Forward fw) {
		List<Forward> forwardList = forwards.get(type);
		if ( forwardList == null ) {
			forwardList = new ArrayList<Forward>();
			forwards.put(type, forwardList);
		}
		forwardList.add(fw);
	}
}
