package com.ralvatia.zymo.calendar.data;

import java.util.Date;
import java.util.List;

/**
 * An absence to create in a user's calendar. The categories are the tags sent with it, such as a
 * category id or "absence_forward:" followed by a number.
 */
public class Absence {
	String uid;
	String subject;
	Date from, to;
	List<String> categories;

	public Absence(String uid, String subject, Date from, Date to, List<String> categories) {
		this.uid = uid;
		this.subject = subject;
		this.from = from;
		this.to = to;
		this.categories = categories;
	}

	public String getUid() {
		return uid;
	}

	public String getSubject() {
		return subject;
	}

	public Date getFrom() {
		return from;
	}

	public Date getTo() {
		return to;
	}

	public List<String> getCategories() {
		return categories;
	}
}
