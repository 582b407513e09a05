/*
 * Enumerates callback attempt outcomes: busy, no answer, or success.
 */
package com.ralvatia.zymo.contactCenter;

public enum CallbackResult { 
	
	busy, 
	noanswer, 
	
	success;
	
}
