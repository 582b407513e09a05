package com.ralvatia.zymo.calendar.data;

import android.support.annotation.NonNull;

/**
 * Some data belonging to one user, such as a picture or the status types to ask for. Natural
 * order is by uid alone, so a probe holding only a uid finds its match in a sorted list.
 */
public class UserData<T> implements Comparable<UserData<T>> {
	protected T data;
	String uid;

	public UserData(T data, String uid) {
		this.data = data;
		this.uid = uid;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Both uids must be non-null.
	 */
	@Override
	public int compareTo(@NonNull UserData<T> another) {
		return uid.compareTo(another.uid);
	}
}
