package com.ralbedex.scanner

/**
 * Scanning mode handed through createScanSession to BarcodeCameraScanner.
 */
enum class DecodeConfig{

    QRCODE,
    BARCODE,
    ANY,
    BATCH_INVENTORY,
    ONE_OF_MANY,
    PIVOT_VIEW
}
