package com.ralvatia.zymo.chat.data;

import java.util.Date;

/**
 * One chat message in the conversation with contact. The parsed timestamp orders and identifies
 * the message locally; the raw timestamp is the server's text, handed back as the next
 * last_update. The text is set once the message body has been read.
 */
public class ChatMessage {
	String contact;
	String sender;
	Date timestamp;
	String rawTimestamp;
	boolean failed;
	String message;

	public ChatMessage(String contact, String sender, Date timestamp, String rawTimestamp, boolean failed) {
		this.contact = contact;
		this.sender = sender;
		this.timestamp = timestamp;
		this.rawTimestamp = rawTimestamp;
		this.failed = failed;
	}

	public String getContact() {
		return contact;
	}

	public String getSender() {
		return sender;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getRawTimestamp() {
		return rawTimestamp;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
