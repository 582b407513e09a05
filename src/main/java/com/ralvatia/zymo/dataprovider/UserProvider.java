/*
 * Declares a public class with no members.
 */
package com.ralvatia.zymo.dataprovider;

public class UserProvider {
}
