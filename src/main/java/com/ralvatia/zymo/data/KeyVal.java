package com.ralvatia.zymo.data;

/**
 * A string key with a value of any type, such as a group id with its hash or a category id with
 * its description. Both are set once, in the constructor.
 */
public class KeyVal<T> {
	private final String key;
	private final T val;

	public KeyVal(String key, T val) {
		this.key = key;
		this.val = val;
	}

	public String getKey() {
		return key;
	}

	public T getVal() {
		return val;
	}
}
