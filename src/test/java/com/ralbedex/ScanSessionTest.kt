package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import app.camera.zoom.BarcodeCameraScanner
import app.detect.TfObjectDetector
import app.imaging.ModelLoader
import app.scan.model.LowLightResponse
import com.google.zxing.BarcodeFormat
import com.ralbedex.scanner.BarcodeReader
import com.ralbedex.scanner.DecodeConfig
import com.ralbedex.scanner.model.OneOFManyCodesScanResults
import com.ralbedex.scanner.model.ScanResult
import com.valdetra.sfbarcode.SFCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanSessionTest {
    private val activity = newActivity()
    private val view = SFCameraView(activity, null).also { activity.setContentView(it) }
    private val results = ArrayList<String>()
    private val batches = ArrayList<List<String>>()
    private val callback = object : BarcodeReader.OnScanResultCallback {
        override fun onScanResultSuccess(result: ScanResult) { results.add(result.text) }
        override fun onScanResultFailure(error: String) {}
        override fun onBatchScanResultSuccess(result: ArrayList<ScanResult>) { batches.add(result.map { it.text }) }
        override fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>) {}
        override fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults) {}
        override fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults) {}
    }

    private fun startedSession(config: DecodeConfig): BarcodeCameraScanner {
        val scanner = SFScanSession.createScanSession(activity, view, config)
            .setOnScanResultCallback(callback) as BarcodeCameraScanner
        scanner.startCamera()
        waitFor { scanner.camera != null }
        return scanner
    }

    private fun scanBehindTheCheck(scanner: BarcodeCameraScanner, frame: Bitmap) {
        val detector = TfObjectDetector(ModelLoader.prepareModel(activity)!!)
        val detections = detector.recognize(frame)
        assertEquals(1, detections.size)
        scanner.handleDetectedResult(detections[0], LowLightResponse(frame, false), 1)
    }

    @Test
    fun sessionBindsTheCameraOnceThePreviewIsLaidOut() {
        val scanner = startedSession(DecodeConfig.ANY)
        assertEquals(0f, scanner.camera!!.cameraInfo.zoomState.value!!.linearZoom)
        scanner.release()
    }

    @Test
    fun qrCodeIsDecodedThroughWeChatQr() {
        val scanner = startedSession(DecodeConfig.QRCODE)
        scanBehindTheCheck(scanner, codeBitmap("https://example.com/qr", BarcodeFormat.QR_CODE, 300, 300))
        waitFor { results.isNotEmpty() }
        assertEquals(listOf("https://example.com/qr"), results)
    }

    @Test
    fun barcodeIsDecodedThroughMlKit() {
        val scanner = startedSession(DecodeConfig.BARCODE)
        scanBehindTheCheck(scanner, codeBitmap("SKU-0042", BarcodeFormat.CODE_128, 500, 120))
        waitFor { results.isNotEmpty() }
        assertEquals(listOf("SKU-0042"), results)
    }
}
