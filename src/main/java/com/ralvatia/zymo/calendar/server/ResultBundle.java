/*
 * Pairs a result of any type with a GKError so a method can return both.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.GKError;

public class ResultBundle<T>
{
	public T result;
	public GKError error;
	public ResultBundle(T result, GKError error)
	{
		this.result = result;
		this.error = error;
	}
}
