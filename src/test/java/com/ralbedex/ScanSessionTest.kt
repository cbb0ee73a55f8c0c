package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import app.camera.zoom.BarcodeCameraScanner
import app.detect.TfObjectDetector
import app.imaging.ModelLoader
import app.scan.model.LowLightResponse
import com.google.zxing.BarcodeFormat
import com.ralbedex.scanner.DecodeConfig
import com.valdetra.sfbarcode.SFCameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanSessionTest {
    private val activity = newActivity()
    private val view = SFCameraView(activity, null).also { activity.setContentView(it) }
    private val callback = RecordingCallback()
    private var scanner: BarcodeCameraScanner? = null

    @After
    fun release() {
        scanner?.release()
        System.clearProperty("camera.frames")
    }

    private fun startedSession(config: DecodeConfig, continuous: Boolean = true): BarcodeCameraScanner {
        val session = SFScanSession.createScanSession(activity, view, config)
            .setIsContinuousScan(continuous).setOnScanResultCallback(callback) as BarcodeCameraScanner
        scanner = session
        session.startCamera()
        waitFor { session.camera != null }
        return session
    }

    /** A session that has seen [frame] once through the camera (and the closed licence check). */
    private fun sessionAfterFrame(config: DecodeConfig, frame: Bitmap): BarcodeCameraScanner {
        playOnCamera(activity.cacheDir, frame)
        val session = startedSession(config)
        waitFor { view.children.filterIsInstance<TextView>().single().visibility == View.VISIBLE }
        session.stopCamera()
        return session
    }

    private fun detect(frame: Bitmap) = TfObjectDetector(ModelLoader.prepareModel(activity)!!).recognize(frame)

    private fun scanBehindTheCheck(session: BarcodeCameraScanner, frame: Bitmap) {
        val detections = detect(frame)
        assertEquals(1, detections.size)
        session.handleDetectedResult(detections[0], LowLightResponse(frame, false), 1)
    }

    /** Codes drawn on a white frame at the given places. */
    private fun frameOf(width: Int, height: Int, vararg codes: Triple<Bitmap, Int, Int>): Bitmap {
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.WHITE)
        val canvas = Canvas(frame)
        codes.forEach { (code, x, y) -> canvas.drawBitmap(code, x.toFloat(), y.toFloat(), null) }
        return frame
    }

    private val qrA = codeBitmap("QR-A", BarcodeFormat.QR_CODE, 200, 200, 10)
    private val qrB = codeBitmap("QR-B", BarcodeFormat.QR_CODE, 200, 200, 10)
    private val bar = codeBitmap("BAR-7", BarcodeFormat.CODE_128, 420, 120, 10)

    @Test
    fun sessionBindsTheCameraOnceThePreviewIsLaidOut() {
        val session = startedSession(DecodeConfig.ANY)
        assertEquals(0f, session.camera!!.cameraInfo.zoomState.value!!.linearZoom)
    }

    @Test
    fun qrCodeIsDecodedThroughWeChatQr() {
        val session = startedSession(DecodeConfig.QRCODE)
        scanBehindTheCheck(session, codeBitmap("https://example.com/qr", BarcodeFormat.QR_CODE, 300, 300))
        waitFor { callback.results.isNotEmpty() }
        assertEquals(listOf("https://example.com/qr"), callback.results)
    }

    @Test
    fun barcodeIsDecodedThroughMlKit() {
        val session = startedSession(DecodeConfig.BARCODE)
        scanBehindTheCheck(session, codeBitmap("SKU-0042", BarcodeFormat.CODE_128, 500, 120))
        waitFor { callback.results.isNotEmpty() }
        assertEquals(listOf("SKU-0042"), callback.results)
    }

    @Test
    fun batchInventoryReportsEveryCodeAndDrawsTheirBoxes() {
        val session = startedSession(DecodeConfig.BATCH_INVENTORY)
        val frame = frameOf(700, 500, Triple(qrA, 40, 40), Triple(bar, 40, 330), Triple(qrB, 420, 60))
        val detections = detect(frame)
        val box = detections.first { it.label == "qr_code" && it.location.left < 300 }.location
        val (left, middle) = box.left.toInt() to box.centerY().toInt()
        session.processBatch(frame, detections, false, false, 0)
        waitFor { callback.batches.isNotEmpty() }
        assertEquals(setOf("QR-A", "QR-B", "BAR-7"), callback.batches.single().toSet())
        // QR-A's box is drawn in the accent colour over the preview.
        val overlay = view.getArOverlayView()
        val drawn = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        val accent = Color.parseColor("#1ab3fb")
        waitFor { overlay.draw(Canvas(drawn)); (left - 2..left + 2).any { drawn.getPixel(it, middle) == accent } }
    }

    @Test
    fun oneOfManyTapSelectsAndRemovesACode() {
        val session = startedSession(DecodeConfig.ONE_OF_MANY)
        val frame = frameOf(700, 500, Triple(qrA, 40, 40), Triple(qrB, 420, 60))
        session.processBatch(frame, detect(frame), false, false, 0)
        idleFor(500)
        assertEquals(emptyList<List<String>>(), callback.batches)
        val tap = { x: Float, y: Float ->
            val down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0)
            view.getArOverlayView().dispatchTouchEvent(down)
        }
        tap(140f, 140f)
        assertEquals(listOf("QR-A"), callback.selected)
        assertEquals(setOf("QR-A"), callback.current)
        tap(140f, 140f)
        assertEquals(listOf("QR-A"), callback.removed)
        assertEquals(emptySet<String>(), callback.current)
    }

    @Test
    fun pivotViewDecodesOnlyTheCodeAtTheCentre() {
        val frame = frameOf(800, 800, Triple(qrA, 20, 20), Triple(qrB, 300, 300))
        val session = sessionAfterFrame(DecodeConfig.PIVOT_VIEW, frame)
        session.scanFrame(frame, 0)
        waitFor { callback.results.isNotEmpty() }
        assertEquals(listOf("QR-B"), callback.results)
    }

    @Test
    fun batchKeepsEachCropWithItsOwnBoxWhenACropFails() {
        // The QR code at the right edge can't be cropped with its margin; the barcode drawn
        // after it must still land at its own place and be read.
        val frame = frameOf(900, 900, Triple(qrA, 720, 30), Triple(bar, 30, 600))
        val session = sessionAfterFrame(DecodeConfig.BATCH_INVENTORY, frame)
        session.scanFrame(frame, 0)
        waitFor { callback.batches.isNotEmpty() }
        assertEquals(listOf(listOf("BAR-7")), callback.batches)
    }

    @Test
    fun captureToScanReadsThePreviewPictureBehindTheLicenceCheck() {
        playOnCamera(activity.cacheDir, qrA)
        val session = startedSession(DecodeConfig.QRCODE, continuous = false)
        waitFor { view.getPreviewView().bitmap != null }
        val message = view.children.filterIsInstance<TextView>().single()
        assertEquals(View.GONE, message.visibility)
        session.captureToScan()
        waitFor { message.visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), callback.results)
    }

    @Test
    fun oneShotScanWaitsForTheZoomTimerBeforeTheNextFrame() {
        val session = startedSession(DecodeConfig.QRCODE, continuous = false)
        session.scanFrame(frameOf(448, 448, Triple(qrA, 120, 120)), 0)
        waitFor { callback.results.isNotEmpty() }
        val message = view.children.filterIsInstance<TextView>().single()
        session.processFrame(qrA, 0) // dropped: the gate stays shut until the timer ends
        idleFor(200)
        assertEquals(View.GONE, message.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        session.processFrame(qrA, 0) // meets the licence check
        waitFor { message.visibility == View.VISIBLE }
    }
}
