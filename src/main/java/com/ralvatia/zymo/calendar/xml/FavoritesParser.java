/*
 * Collects, as a SAX handler, the text of each user_id element inside favorites inside get into a
 * list of strings. Three flags follow the nesting and sb buffers text only while a user_id is
 * open. Element names are compared by their qualified name, lower-cased.
 */
package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.server.GateKeeperNames;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoritesParser extends DefaultHandler implements GateKeeperNames {

	boolean inGet = false;
	boolean inFavorites = false;
	boolean inUserID = false;

	/**
	 * Null until a favorites element starts; each favorites start makes a new list, so only the
	 * ids of the last favorites block remain.
	 */
	List<String> favorites;

    /**
     * Non-null only between a user_id start and its end, which is the only time characters appends
     * text.
     */
    StringBuilder sb;

	public FavoritesParser() {
	}

	public List<String> getFavorites() {
		return favorites;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

        // Uses the qualified name, not localName, so a prefixed element such as ns:get does not
        // match.
        String element = name.toLowerCase();

        if ("get".equals(element)) {
            inGet = true;
        } else if (inGet) {
            parseGet(element, attributes);
        }
    }

    private void parseGet(String name, Attributes attributes) {
        if ("favorites".equals(name)) {
            inFavorites = true;
            favorites = new ArrayList<String>();
        } else if (inFavorites) {
            parseFavorites(name, attributes);
        }
    }

    private void parseFavorites(String name, Attributes attributes) {
        if ("user_id".equals(name)) {
            inUserID = true;
            sb = new StringBuilder();
        }
    }


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if(sb != null){
			sb.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

        String element = name.toLowerCase();

        // Ends are matched by name alone, whatever the nesting, so the closing user_id adds its
        // buffered text untrimmed: " u7 " with its spaces is stored as is.
        if ("get".equals(element)) {
			inGet = false;
        } else if ("favorites".equals(element)) {
            inFavorites = false;
        } else if ("user_id".equals(element)) {
            inUserID = false;
            favorites.add(sb.toString());
            sb = null;
        }
	}
}
