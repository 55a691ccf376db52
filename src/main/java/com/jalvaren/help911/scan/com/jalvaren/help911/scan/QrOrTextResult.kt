package com.jalvaren.help911.scan.com.jalvaren.help911.scan

import com.jalvaren.help911.scan.QrCodeScanResult
import java.io.Serializable

/**
 * Scan result holding a QR code result and/or plain text
 */
class QrOrTextResult(val qr: QrCodeScanResult?, val text: String?) :
    Serializable
