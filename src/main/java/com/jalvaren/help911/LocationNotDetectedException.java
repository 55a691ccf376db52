/*
 * Checked exception type that carries no fields or messages of its own.
 */
package com.jalvaren.help911;

public class LocationNotDetectedException extends Exception {
}
