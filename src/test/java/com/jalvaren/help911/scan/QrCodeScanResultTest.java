/*
 * Checks QrCodeScanResult.fromQrCodeData, the parser for the BEGIN/END-wrapped key:value payload
 * that is read from QR codes and NFC tags. The cases cover markers in mixed case and with trailing
 * semicolons, an empty LON that falls back to LNG, a value that contains a colon, which fields
 * produce location data, URL-decoding of the map link, and the null result for payloads without
 * fields, without an END marker or with another BEGIN.
 */
package com.jalvaren.help911.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvaren.help911.model.AddressOrigination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScanResultTest {
    @Test
    public void markersIgnoreCaseAndSemicolonsAndLngOrNoteStandIn() {
        // LON is empty, so the LNG line supplies the longitude; NOTE keeps its inner colon, and
        // CRLF line ends and semicolons after the markers are accepted.
        QrCodeScanResult result = QrCodeScanResult.fromQrCodeData(
                "begin:911helpsms;\r\nLAT: 40.7484;\r\nLON:\r\nlng:-73.9857\r\nNOTE:Gate: North\r\nLOCATION:350 5th Ave\r\nEnd:911HelpSms;",
                AddressOrigination.nfc);
        assertEquals(40.7484, result.getLat(), 0);
        assertEquals(-73.9857, result.getLon(), 0);
        assertEquals("Gate: North", result.getNotes());
        assertEquals("350 5th Ave", result.getLocation());
        // Without room-type fields the location data stays null, and the origination passed in is
        // returned unchanged.
        assertNull(result.getLocationData());
        assertEquals(AddressOrigination.nfc, result.getOrigination());
    }

    @Test
    public void gridAloneIsNoPlaceButARoomIsAndItsMapLinkIsDecoded() {
        // A grid and an ID without a room produce no location data.
        assertNull(QrCodeScanResult.fromQrCodeData("BEGIN:911HELPSMS\nGR:B7\nID:42\nEND:911HELPSMS", AddressOrigination.qr).getLocationData());
        ScannedLocationData data = QrCodeScanResult.fromQrCodeData(
                "BEGIN:911HELPSMS\nGR:B7\nRM:12\nMURL:https%3A%2F%2Fexample.org%2Fmap%3Fq%3D1\nEND:911HELPSMS", AddressOrigination.qr).getLocationData();
        assertEquals("12", data.getRoom());
        assertEquals("B7", data.getGrid());
        assertEquals("https://example.org/map?q=1", data.getMurl());
    }

    @Test
    public void otherShapesAreNotThisFormat() {
        // The result is null when nothing lies between the markers, when END is missing, or when
        // BEGIN names another format.
        assertNull(QrCodeScanResult.fromQrCodeData("BEGIN:911HELPSMS\nEND:911HELPSMS", AddressOrigination.qr));
        assertNull(QrCodeScanResult.fromQrCodeData("BEGIN:911HELPSMS\nLAT:1\nLON:2", AddressOrigination.qr));
        assertNull(QrCodeScanResult.fromQrCodeData("BEGIN:VCARD\nFN:Ann\nEND:911HELPSMS", AddressOrigination.qr));
    }
}
