/*
 * Reads do-not-disturb flags from a reply as a SAX handler. When a phone element starts while a
 * get element has been seen and its key attribute equals do_not_disturb, ignoring case, dnd and
 * ringsplash are set from the value and ringsplash attributes. Each flag is true only for the
 * exact string "1". The caller reads both flags through the getters after parsing.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DndParser extends DefaultHandler implements GateKeeperNames {
	
	boolean ringsplash = false;
	boolean dnd = false;
	
	/**
	 * Only "get" is ever pushed, so a non-empty stack means a get element has started.
	 */
	Stack<String> stack = new Stack<String>();
	
	
	public boolean getDnd() {
		return this.dnd;
	}
	
	
	public boolean getRingsplash() {
		return this.ringsplash;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if(!localName.equalsIgnoreCase("data")){
			
			
			if(localName.equalsIgnoreCase("get")){
				stack.add("get");
			}
			else if(localName.equalsIgnoreCase("phone")){
				
				// Check for get stack
				if(!stack.empty()){
					if(stack.peek().equalsIgnoreCase("get")){
						if(attributes.getValue("key").equalsIgnoreCase("do_not_disturb")){
							dnd = "1".equals(attributes.getValue("value"));
							ringsplash = "1".equals(attributes.getValue("ringsplash"));
						}
					}				
				}
			}							
		}
	}
	
	
}
