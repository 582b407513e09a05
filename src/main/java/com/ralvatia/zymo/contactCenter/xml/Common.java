/*
 * Declares an empty class with no fields or methods.
 */
package com.ralvatia.zymo.contactCenter.xml;

public class Common {
}
