/*
 * Builds a vCard 2.1 text for one contact from a display name, up to three phone numbers and a
 * work email, using the cardme library's VCardImpl and VCardWriter. Any null contact argument is
 * left out of the card, and the method returns null when the writer fails to build the string.
 */
package com.ralvatia.zymo.calendar;

import android.util.Log;

import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.arch.VCardVersion;
import net.sourceforge.cardme.vcard.exceptions.VCardBuildException;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.params.EmailParamType;
import net.sourceforge.cardme.vcard.types.params.TelParamType;

public class VCardUtil {
	public static String formatVCard(String name, String busPhone, String mobile, String privat, String bussEmail) {
		VCardImpl vCard = new VCardImpl(new VersionType(VCardVersion.V2_1));
		// The name must be non-null and is split on single spaces: for "Anna Maria Berg", NType
		// gets "Berg" and then "Anna", and the middle tokens are dropped. A one-word name yields
		// no N property, only FN.
		String[] s = name.split(" ");
		if (s.length > 1) {
			NType n = new NType(s[s.length - 1], s[0]);
			vCard.setN(n);
		}
		FNType fn = new FNType(name);
		vCard.setFN(fn);

		if (busPhone != null) {
			TelType tel = new TelType(busPhone);
			tel.addParam(TelParamType.WORK);
			vCard.addTel(tel);
		}
		if (mobile != null) {
			TelType tel = new TelType(mobile);
			tel.addParam(TelParamType.CELL);
			vCard.addTel(tel);
		}
		if (privat != null) {
			TelType tel = new TelType(privat);
			tel.addParam(TelParamType.HOME);
			vCard.addTel(tel);
		}
		if (bussEmail != null) {
			EmailType emails = new EmailType(bussEmail);
			emails.addParam(EmailParamType.WORK);
			vCard.addEmail(emails);
		}
		VCardWriter wr = new VCardWriter();
		wr.setVCard(vCard);
		try {
			return wr.buildVCardString();
		} catch (VCardBuildException e) {
			Log.e("Ralvatia", "Could not build vcard", e);
			Log.e("ERR", e.getStackTrace().toString());
		}
		// Reached only when buildVCardString threw.
		return null;
	}
}
