// Stand-in for ML Kit's BarcodeScanning (Android-only); see BarcodeScanner.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}
