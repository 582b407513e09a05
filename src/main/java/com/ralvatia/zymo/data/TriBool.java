/*
 * Three-way flag: NotSet, or True and False made from a boolean by of.
 */
package com.ralvatia.zymo.data;

public enum TriBool {
	NotSet, True, False;
	
	public static TriBool of(boolean b) {
		return b ? True : False;
	}	
}
