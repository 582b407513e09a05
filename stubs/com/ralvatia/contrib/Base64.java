package com.ralvatia.contrib;

import java.io.IOException;

/**
 * Stands in for com.ralvatia.contrib.Base64, the maker's own Base64 library, which is not
 * available. Only the members the app calls; the work is handed on to java.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes with the standard alphabet and padding, on one line: the results go into XML
	 * attributes, request bodies and preferences.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and other white space in s are skipped. Throws IOException when s is null or is
	 * not Base64, which is how the callers learn that the data cannot be decoded.
	 */
	public static byte[] decode(String s) throws IOException {
		if (s == null) {
			throw new IOException("No Base64 data");
		}
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data", e);
		}
	}
}
