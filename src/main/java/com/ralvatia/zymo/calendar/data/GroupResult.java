/*
 * Pairs the regular and custom Group lists; both are stored and returned as passed, without
 * copying.
 */
package com.ralvatia.zymo.calendar.data;

import java.util.List;

public class GroupResult {
	List<Group> groups;
	List<Group> customGroups;

	public GroupResult(List<Group> groups, List<Group> customGroups) {
		this.groups = groups;
		this.customGroups = customGroups;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public List<Group> getCustomGroups() {
		return customGroups;
	}
}
