/*
 * Copies the attributes of one voicemail element into a VoicemailInfo and, when given, a
 * VoicemailMedia; the list and single-message SAX handlers call it from startElement. Flags count
 * as true only for the exact string "1". A failure parsing the date or decoding the media is
 * logged and leaves that field unset instead of aborting the parse.
 */
package com.ralvatia.zymo.phoneActions.xml;

import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvatia.contrib.Base64;
import com.ralvatia.zymo.calendar.server.Conversion;
import com.ralvatia.zymo.phoneActions.data.VoicemailInfo;
import com.ralvatia.zymo.phoneActions.data.VoicemailMedia;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;

public class VoicemailElementParser implements GateKeeperNames {
	/**
	 * parse the attributes of the tag and fill the given objects
	 */
	public static void parseAttributes(Attributes attrs, VoicemailInfo info, @Nullable VoicemailMedia vmm) {
		// Converts seconds to milliseconds, so 42 becomes 42000; a missing or non-numeric
		// attribute throws NumberFormatException, which is not caught here.
		info.setDuration(Integer.parseInt(attrs.getValue("duration_seconds")) * 1000L);
		info.setCallingPartyName(attrs.getValue("caller_name"));
		info.setCallingPartyNumber(attrs.getValue("caller_address"));
		info.setRead("1".equals(attrs.getValue("read")));
		info.setUrgent("1".equals(attrs.getValue("urgent")));
		info.setConfidential("1".equals(attrs.getValue("confidential")));
		info.setVideo("1".equals(attrs.getValue("video")));
		info.setFax("1".equals(attrs.getValue("fax")));

		SimpleDateFormat sdf = Conversion.getDateFormat();

		info.setMessageID(attrs.getValue("id"));
		try {
			info.setTime(sdf.parse(attrs.getValue("timestamp")));
		} catch (ParseException e) {
			Log.e("AppLog", "Error parsing date from GateKeeper", e);
			Log.e("ERR",e.getStackTrace().toString());
		}

		// Callers that need only metadata pass null, which skips the media attributes and the
		// base64 decode.
		if (vmm != null) {
			vmm.setDescription(attrs.getValue("description"));
			vmm.setMediaType(attrs.getValue("media_type"));

			// decode media/voice content from base64
			try {
				vmm.setContent(Base64.decode(attrs.getValue("data")));
			} catch (IOException e) {
				Log.w("AppLog", "Cannot decode voicemail media", e);
				Log.e("ERR",e.getStackTrace().toString());
			}
		}

	}
}
