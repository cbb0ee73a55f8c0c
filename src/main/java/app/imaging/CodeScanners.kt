/*
 * Keeps single shared instances of OpenCV QR and barcode detectors and an ML Kit barcode scanner,
 * created on first access, plus Mat fields any caller may reassign.
 */
package app.imaging

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import org.opencv.barcode.BarcodeDetector
import org.opencv.core.Mat
import org.opencv.objdetect.QRCodeDetector

object CodeScanners {

    private var barcodeDetector: BarcodeDetector = BarcodeDetector()
    var points: List<Mat> = mutableListOf()
    var corners: Mat = Mat()
    val detector: QRCodeDetector = QRCodeDetector()
    private var barcodeScanner: BarcodeScanner =
        BarcodeScanning.getClient()
}
