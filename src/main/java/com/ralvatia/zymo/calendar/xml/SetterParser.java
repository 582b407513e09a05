package com.ralvatia.zymo.calendar.xml;

import com.ralvatia.zymo.xml.RemoveSetResponseParser;

/**
 * Reads the error_id of a result element in the reply to a set request. The error stays
 * PARSE_ERROR when no result element appears.
 */
public class SetterParser extends RemoveSetResponseParser {

	public SetterParser(String tag) {
		super("set", tag);
	}
}
