package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.phoneActions.xml.CompleteIdParser;

/**
 * Reads the reply to a get id request: the id text of its id element, unparsed, for
 * IdParseFormat. getId returns null when the reply has no id.
 */
public class IdParser extends CompleteIdParser {

	public String getId() {
		return id;
	}
}
