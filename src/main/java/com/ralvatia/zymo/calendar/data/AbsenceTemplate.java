package com.ralvatia.zymo.calendar.data;

/**
 * A stored absence form. Start time and duration are "hours:minutes" text, or any text without a
 * colon for "from now" and "rest of day". Forward is a number, "mobile" for the user's own mobile,
 * or empty. An empty language applies to every language. Origin 10 marks a template from the
 * server, 11 one the user made.
 */
public class AbsenceTemplate {
	int id;
	String description;
	String subject;
	String startTime;
	String duration;
	String category;
	String language;
	String forward;
	int origin;

	public AbsenceTemplate(int id, String description, String subject, String startTime, String duration,
			String category, String language, String forward, int origin) {
		this.id = id;
		this.description = description;
		this.subject = subject;
		this.startTime = startTime;
		this.duration = duration;
		this.category = category;
		this.language = language;
		this.forward = forward;
		this.origin = origin;
	}

	/**
	 * A template not stored yet: its id is -1, so the database assigns one.
	 */
	public AbsenceTemplate(String description, String subject, String startTime, String duration,
			String category, String language, String forward, int origin) {
		this(-1, description, subject, startTime, duration, category, language, forward, origin);
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getSubject() {
		return subject;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getDuration() {
		return duration;
	}

	public String getCategory() {
		return category;
	}

	public String getLanguage() {
		return language;
	}

	public String getForward() {
		return forward;
	}

	public int getOrigin() {
		return origin;
	}
}
