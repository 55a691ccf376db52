/*
 * Lists the four address sources as lowercase constants: gps, wifi, qr and nfc.
 */
package com.jalvaren.help911.model;

public enum AddressOrigination {
    gps, wifi, qr, nfc
}
