package com.ralbedex.scanner.model

import app.qrcode.ResultPoint

/** A decoded code as handed to the app; numBits is 8 per raw byte, or 0 when unknown. */
class ScanResult(
    val text: String,
    val rawBytes: ByteArray?,
    val numBits: Int,
    val resultPoints: Array<ResultPoint>?,
    val format: ScanBarcodeFormat,
    val timestamp: Long
)
