/*
 * Identifies whether a code was read by QR scan or NFC.
 */
package com.jalvaren.help911;

public enum QrCodeSource {
    QR, NFC
}
