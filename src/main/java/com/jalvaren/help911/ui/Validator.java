/*
 * Contract for checking a text value and giving the failure message.
 */
package com.jalvaren.help911.ui;

public interface Validator {

	public boolean validate(String text);
	
	public String getErrorMessage();
	
}
