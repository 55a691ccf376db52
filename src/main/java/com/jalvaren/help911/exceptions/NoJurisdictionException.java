/*
 * Checked exception with no message or cause; its type alone carries the meaning.
 */
package com.jalvaren.help911.exceptions;

public class NoJurisdictionException extends Exception {
}
