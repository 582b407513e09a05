/*
 * Names a contact group by id and display name, with a custom flag, and sorts groups by name
 * ignoring case.
 */
package com.ralvatia.zymo.calendar.data;

import android.support.annotation.NonNull;

public class Group implements Comparable<Group>{
	String id, name;
	boolean custom;

	public Group(String name, String id, boolean custom) {
		this.id = id;
		// A null or empty name falls back to the id, so sorting still has a key.
		this.name = (name == null || name.length() == 0) ? id : name;
		this.custom = custom;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public boolean isCustom() {
		return custom;
	}

	@Override
	public int compareTo(@NonNull Group another) {
		return name.compareToIgnoreCase(another.name);
	}
}
