/*
 * Gives an event's time; PostEvent returns epoch milliseconds.
 */
package com.jalvaren.help911.model;

public interface TimeEvent {

	long getTime();
	
}
