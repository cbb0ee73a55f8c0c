package com.ralbedex.scanner.model

/** The public code formats; the names match app.qrcode.BarcodeFormat, mapped with valueOf(name). */
enum class ScanBarcodeFormat {
    /**
     * Renaming or removing a constant makes valueOf throw for the matching BarcodeFormat name.
     */
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    PDF_417,
    QR_CODE,
    UPC_A,
    UPC_E
}
