/*
 * Carries a list of users from a user listing together with a lastUpdate string, a hasImages flag,
 * the total user count and an error code, each readable and replaceable through its getter and
 * setter. DemoActions fills it with every demo user and sets the total to the list size.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.calendar.data.User;

import java.util.List;

public class GetUsersResult
{

	
	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean isHasImages() {
		return hasImages;
	}

	public void setHasImages(boolean hasImages) {
		this.hasImages = hasImages;
	}

	public GKError getError() {
		return error;
	}

	public void setError(GKError error) {
		this.error = error;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}
	List<User> users;
	String lastUpdate;
	boolean hasImages;	
	GKError error;
	int totalUsers;
	
	/**
	 * Arguments come as users, lastUpdate, hasImages, totalUsers, error, so the error comes last,
	 * after the count.
	 */
	public GetUsersResult(List<User> users, String lastUpdate, boolean hasImages, int totalUsers, GKError error) {
		this.users = users;
		this.lastUpdate = lastUpdate;
		this.hasImages = hasImages;
		this.error = error;
		this.totalUsers = totalUsers;
	}
}
