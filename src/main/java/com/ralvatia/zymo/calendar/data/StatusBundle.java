package com.ralvatia.zymo.calendar.data;

/**
 * One status of a user for one source (unified, phone, contact center, ...), with the optional
 * text shown beside it. Null text means there is none to show.
 */
public class StatusBundle {
	/**
	 * Stands in for a missing status: no type, unknown status and no text. It is shared, so it
	 * must never be changed.
	 */
	public static final StatusBundle empty = new StatusBundle(StatusType.None, Status.unknown, null);

	StatusType type;
	Status status;
	String text;

	public StatusBundle(StatusType type, Status status, String text) {
		this.type = type;
		this.status = status;
		this.text = text;
	}

	public StatusType getType() {
		return type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}
}
