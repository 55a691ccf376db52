/*
 * Callback contract for writing an AppAddress's text into a shared StringBuilder.
 */
package com.jalvaren.help911.util;

import com.jalvaren.help911.model.AppAddress;

public interface AddressTextAppender {
 
 void append(StringBuilder addressBuilder, AppAddress address);
 
}
