/*
 * Reads queue reason codes from a reply nested as get, ContactCenter, queue and code. A queue
 * start tag records its name and two flag attributes and starts a new list; the text of each code
 * element inside it is buffered in sb and added to that list at its end tag. Boolean flags mark
 * which level is open: start tags set them and end tags clear them. Element names are lowercased
 * with Locale.ENGLISH, so matching ignores case in the same way under any default locale.
 */
package com.ralvatia.zymo.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QueueReasonCodeParser extends DefaultHandler {

    /**
     * Nesting flags; a queue counts only inside contactcenter inside get, and a code only inside a
     * queue.
     */
    boolean inCC;
    boolean inQueue;
    boolean inReasonCode;
    boolean inGet;

    /**
     * Null until a queue element is seen; each queue replaces these values, so after queues 5001
     * and 5002 only 5002 and its codes remain.
     */
    List<String> reasonCodes;
    String queue;
    boolean multiple;
    boolean force;

    StringBuilder sb;

    public String getQueue() {
        return queue;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isForce() {
        return force;
    }

    public List<String> getReasonCodes() {
        return reasonCodes;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        String lName = localName.toLowerCase(Locale.ENGLISH);

        if (lName.equals("get")) {
            inGet = true;
        }
        // get is checked first, so the get element's own start tag opens this branch at once.
        if (inGet) { //    <get><ContactCenter>
            if (lName.equals("contactcenter")) {
                inCC = true;
            }
            else if (inCC) { // <queue name="5001"
                if (lName.equals("queue")) {
                    inQueue = true;
                    queue = attributes.getValue("name");
                    // Only the exact string "1" counts as true; "true" or a missing attribute
                    // gives false.
                    multiple = "1".equals(attributes.getValue("reason_codes_multiple"));
                    force = "1".equals(attributes.getValue("reason_codes_force"));
                    reasonCodes = new ArrayList<String>();
                }
                else if (inQueue && lName.equals("code")) {  // <code
                    inReasonCode = true;
                    // Buffering starts only for a code inside a queue; text anywhere else is
                    // dropped by characters.
                    sb = new StringBuilder();
                }
            }
        }

    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        if (sb != null) {
            sb.append(ch, start, length);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        String lName = localName.toLowerCase(Locale.ENGLISH);
        // Each end tag clears its flag without checking nesting.
        switch (lName) {
            case "get":
                inGet = false;
                break;
            case "contactcenter":
                inCC = false;
                break;
            case "queue":
                inQueue = false;
                break;
            // Expects that the matching start tag opened a buffer inside a queue, so that both
            // reasonCodes and sb are set.
            case "code":
                inReasonCode = false;
                reasonCodes.add(sb.toString());
                // Clearing the buffer stops later text from being added to this code.
                sb = null;
                break;
        }
    }

}
