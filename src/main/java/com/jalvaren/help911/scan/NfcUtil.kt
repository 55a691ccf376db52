package com.jalvaren.help911.scan

import android.content.Context
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import com.jalvaren.help911.core.R
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * NFC-specific methods
 */
object NfcUtil {
    /**
     *
     * @param record - NdefRecord
     * @return text String
     * @throws Exception if the record is not a valid plain text record
     */
    @Throws(Exception::class)
    fun readPlainTextWithSpecMethod(record: NdefRecord): String {
        try {
            val payload = record.payload
            /*
                     * payload[0] contains the "Status Byte Encodings" field, per the NFC
                     * Forum "Text Record Type Definition" section 3.2.1.
                     *
                     * bit7 is the Text Encoding Field.
                     *
                     * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1):
                     * The text is encoded in UTF16
                     *
                     * Bit_6 is reserved for future use and must be set to zero.
                     *
                     * Bits 5 to 0 are the length of the IANA language code.
                     */
            val textEncoding = if ((payload[0].toInt() and 128) == 0) "UTF-8" else "UTF-16"
            // Bits 5 to 0 give the language code length; the mask keeps it within 0..63.
            val languageCodeLength: Int = payload[0].toInt() and 63
            // Skips the status byte and the language code. Example: status byte 0x02 with "en"
            // means UTF-8 text starting at index 3.
            return String(
                payload,
                languageCodeLength + 1,
                payload.size - languageCodeLength - 1,
                Charset.forName(textEncoding)
            )
        } catch (e: IndexOutOfBoundsException) {
            // An empty payload or a language length past the payload end ends up here; other
            // exceptions pass through.
            throw Exception("record is not a valid plain text")
        }
    }

    /**
     * extract Full Text from  plain text record
     * @param record - NdefRecord
     * @return String Full text message
     */
    fun extractFullText(record: NdefRecord): String {
        val payload = record.payload
        // Decodes the whole payload, so the status byte and language code stay at the start of the
        // result.
        return String(payload, StandardCharsets.UTF_8)
    }

    fun adapter(context: Context): NfcAdapter? {
        return (context.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
    }

    private fun hasNfc(context: Context): Boolean {
        // The resource flag lets NFC count as available even when the device has no adapter.
        return adapter(context) != null || context.resources.getBoolean(R.bool.emulate_nfc_device_available)
    }

    /**
     * @param context - Context
     * @return true - If app supports nfc and device has nfc adapter (or it uses emulation)
     */
    fun appSupportsAndHasNfc(context: Context): Boolean {
        return hasNfc(context)
    }
}
