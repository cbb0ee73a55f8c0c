/*
 * Robolectric tests that drive a barcode scan session through its decode configurations and check
 * what reaches a RecordingCallback. The session is made by SFScanSession.createScanSession on an
 * SFCameraView. startedSession starts the camera and waits until it is bound. sessionAfterFrame
 * then plays one frame file through the camera so the session gets its frame mapping, and tests
 * feed it further frames through scanFrame, processFrame or the result handlers. The view's one
 * TextView turning visible marks a frame getting through the gate to the licence check, which is
 * how tests see the gate reopen.
 */
package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageProxy
import androidx.core.view.children
import app.camera.zoom.BarcodeCameraScanner
import app.detect.Detector
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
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
    /**
     * Set as the activity's content so the view is attached and can be laid out before
     * startedSession waits for the camera.
     */
    private val view = SFCameraView(activity, null).also { activity.setContentView(it) }
    private val callback = RecordingCallback()
    /**
     * Holds the session a test started so release() can free it; null if a test starts none.
     */
    private var scanner: BarcodeCameraScanner? = null

    @After
    fun release() {
        scanner?.release()
        // Cleared so a frame file written by playOnCamera is not played in a later test.
        System.clearProperty("camera.frames")
    }

    /**
     * single() throws unless the view has exactly one TextView child, so every test that reads the
     * message relies on that.
     */
    private val message get() = view.children.filterIsInstance<TextView>().single()

    private fun startedSession(config: DecodeConfig, continuous: Boolean = true): BarcodeCameraScanner {
        val session = SFScanSession.createScanSession(activity, view, config)
            .setIsContinuousScan(continuous).setOnScanResultCallback(callback) as BarcodeCameraScanner
        scanner = session
        session.startCamera()
        // startCamera binds asynchronously, so the main looper runs until camera is set; the
        // tests' camera!! relies on this.
        waitFor { session.camera != null }
        return session
    }

    /**
     * A session that has read one frame (and so the preview's size) and then seen [frame] through
     * the camera and the closed licence check, which sets its frame mapping.
     */
    private fun sessionAfterFrame(config: DecodeConfig, frame: Bitmap): BarcodeCameraScanner {
        val session = startedSession(config)
        // frameOf with no codes gives a plain white frame of the same size, so this first read has
        // no code in it.
        session.scanFrame(frameOf(frame.width, frame.height), 0)
        // The file is written before the camera restarts, so the restart plays this frame.
        playOnCamera(activity.cacheDir, frame)
        session.startCamera()
        // Once the camera frame has reached the licence check the camera is stopped, so every
        // later frame comes from the test's own calls.
        waitFor { message.visibility == View.VISIBLE }
        session.stopCamera()
        return session
    }

    /** [frame] as the analyzer gets it: the crop that the camera gives it for the preview's viewport. */
    private fun analysed(frame: Bitmap): Bitmap {
        // For example, a 1:1 viewport on a 620x800 frame gives a crop of min(620, 800) by min(800,
        // 620), with top (800 - 620) / 2 = 90, so the rect is 0, 90, 620, 710.
        val crop = ImageProxy(frame, view.getPreviewView().viewPort!!.aspectRatio) {}.cropRect
        return Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height())
    }

    /** Where the point (x, y) of a camera frame shows on the preview, which fills the view centred. */
    private fun onPreview(frame: Bitmap, x: Float, y: Float): Pair<Float, Float> {
        val preview = view.getPreviewView()
        // The larger ratio makes the frame cover the whole preview, cutting the overflow equally
        // from both sides: a 620x800 frame on a 1000x1000 preview gets scale about 1.613, shows
        // 1290 px tall with a top offset of -145, and (40, 150) lands near (64.5, 96.8).
        val scale = maxOf(preview.width / frame.width.toFloat(), preview.height / frame.height.toFloat())
        return (preview.width - frame.width * scale) / 2 + x * scale to (preview.height - frame.height * scale) / 2 + y * scale
    }

    /** Codes drawn on a white frame at the given places. */
    private fun frameOf(width: Int, height: Int, vararg codes: Triple<Bitmap, Int, Int>): Bitmap {
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.WHITE)
        val canvas = Canvas(frame)
        // Codes are drawn in argument order, a later one over an earlier one; parts placed off the
        // frame, as with the -20 below, are clipped by the canvas.
        codes.forEach { (code, x, y) -> canvas.drawBitmap(code, x.toFloat(), y.toFloat(), null) }
        return frame
    }

    /**
     * qrA and qrB differ only in their text, so a reported text tells which one was read.
     */
    private val qrA = codeBitmap("QR-A", BarcodeFormat.QR_CODE, 200, 200, 10)
    private val qrB = codeBitmap("QR-B", BarcodeFormat.QR_CODE, 200, 200, 10)
    private val bar = codeBitmap("BAR-7", BarcodeFormat.CODE_128, 420, 120, 10)

    @Test
    fun sessionBindsTheCameraOnceThePreviewIsLaidOut() {
        val session = startedSession(DecodeConfig.ANY)
        assertEquals(0f, session.camera!!.cameraInfo.zoomState.value!!.linearZoom)
    }

    @Test
    fun anyReadsQrCodesAndBarcodes() {
        val qrFrame = frameOf(620, 800, Triple(codeBitmap("https://shop.example/p/42", BarcodeFormat.QR_CODE, 200, 200, 0), 30, 40))
        val eanFrame = frameOf(620, 800, Triple(codeBitmap("4006381333931", BarcodeFormat.EAN_13, 300, 120, 0), 110, 330))
        val session = sessionAfterFrame(DecodeConfig.ANY, qrFrame)
        // qrFrame was the frame played through the camera, and eanFrame has the same size, so one
        // frame mapping serves both.
        session.scanFrame(analysed(qrFrame), 0)
        waitFor { callback.results.isNotEmpty() }
        // The second frame goes in only after the first result has arrived, so the list's order is
        // the scan order.
        session.scanFrame(analysed(eanFrame), 0)
        waitFor { callback.results.size == 2 }
        assertEquals(listOf("https://shop.example/p/42", "4006381333931"), callback.results)
    }

    @Test
    fun barcodeIsDecodedThroughMlKit() {
        val frame = frameOf(620, 800, Triple(codeBitmap("PALLET-0099", BarcodeFormat.CODE_128, 360, 120, 0), 70, 320))
        val session = sessionAfterFrame(DecodeConfig.BARCODE, frame)
        session.scanFrame(analysed(frame), 0)
        waitFor { callback.results.isNotEmpty() }
        assertEquals(listOf("PALLET-0099"), callback.results)
    }

    @Test
    fun batchInventoryReportsEveryCodeAndDrawsTheirBoxes() {
        val frame = frameOf(620, 800, Triple(qrA, 40, 40), Triple(qrB, 340, 60), Triple(bar, 70, 520))
        val session = sessionAfterFrame(DecodeConfig.BATCH_INVENTORY, frame)
        session.scanFrame(analysed(frame), 0)
        waitFor { callback.batches.isNotEmpty() }
        assertEquals(setOf("QR-A", "QR-B", "BAR-7"), callback.batches.single().toSet())
        // QR-A's box is drawn in the accent colour around it on the preview.
        val (left, middle) = onPreview(frame, 40f, 150f)
        val (right, _) = onPreview(frame, 260f, 150f)
        val overlay = view.getArOverlayView()
        val drawn = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        val accent = Color.parseColor("#1ab3fb")
        // The overlay is drawn again on each poll because the boxes appear only once results are
        // drawn; one pixel of exactly the accent colour between the edges is enough.
        waitFor { overlay.draw(Canvas(drawn)); (left.toInt()..right.toInt()).any { drawn.getPixel(it, middle.toInt()) == accent } }
    }

    @Test
    fun oneOfManyTapSelectsAndRemovesACode() {
        val frame = frameOf(1000, 700, Triple(qrA, 240, 150), Triple(qrB, 540, 380))
        val session = sessionAfterFrame(DecodeConfig.ONE_OF_MANY, frame)
        session.scanFrame(analysed(frame), 0)
        // With that same span, qrA covers x 240 to 460 and y 150 to 370, so (350, 260) is inside
        // it and away from qrB at (540, 380).
        val (x, y) = onPreview(frame, 350f, 260f)
        // Only ACTION_DOWN is sent, and the overlay acts on that alone.
        val tap = {
            val down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0)
            view.getArOverlayView().dispatchTouchEvent(down)
        }
        waitFor { tap(); callback.selected.isNotEmpty() } // taps select nothing until the codes are drawn
        assertEquals(listOf("QR-A"), callback.selected)
        // A selection is reported through the selection callbacks, not as a batch.
        assertEquals(emptyList<List<String>>(), callback.batches)
        assertEquals(setOf("QR-A"), callback.current)
        tap()
        assertEquals(listOf("QR-A"), callback.removed)
        assertEquals(emptySet<String>(), callback.current)
    }

    @Test
    fun pivotViewDecodesOnlyTheCodeAtTheCentre() {
        val frame = frameOf(620, 800, Triple(qrA, 20, 20), Triple(qrB, 200, 290))
        val session = sessionAfterFrame(DecodeConfig.PIVOT_VIEW, frame)
        // The analyser crop is centred, so the frame's centre (310, 400) stays at the crop's
        // centre and falls inside qrB, drawn at (200, 290), while qrA sits in the top-left corner.
        session.scanFrame(analysed(frame), 0)
        waitFor { callback.results.isNotEmpty() }
        assertEquals(listOf("QR-B"), callback.results)
    }

    @Test
    fun batchKeepsEachCropWithItsOwnBoxWhenACropFails() {
        // The QR code at the right edge can't be cropped with its margin; the barcode drawn
        // after it must still land at its own place and be read.
        val frame = frameOf(620, 800, Triple(qrA, 440, 30), Triple(bar, 30, 500))
        val session = sessionAfterFrame(DecodeConfig.BATCH_INVENTORY, frame)
        session.scanFrame(analysed(frame), 0)
        waitFor { callback.batches.isNotEmpty() }
        // One batch holding only BAR-7: the failed crop costs only its own code.
        assertEquals(listOf(listOf("BAR-7")), callback.batches)
    }

    @Test
    fun aThrowWhileReadingAFrameReopensTheGate() {
        // No frame has come through the camera, so the batch branch has no frame mapping and throws.
        val session = startedSession(DecodeConfig.BATCH_INVENTORY)
        // This throws inside the session, since no camera frame has set the mapping.
        session.scanFrame(frameOf(620, 800, Triple(qrA, 40, 40), Triple(qrB, 340, 60)), 0)
        // Each poll hands processFrame another frame; the message shows only when one passes the
        // gate, so the gate must have reopened after the throw.
        waitFor { session.processFrame(qrA, 0); message.visibility == View.VISIBLE }
    }

    @Test
    fun codesWithoutAValueEndTheirFrameAndReopenTheGate() {
        val frame = frameOf(620, 800, Triple(qrA, 200, 290))
        val session = sessionAfterFrame(DecodeConfig.QRCODE, frame)
        session.setIsContinuousScan(false)
        session.scanFrame(analysed(frame), 0)
        waitFor { callback.results.isNotEmpty() } // one shot: the gate stays shut until the zoom timer ends
        // Hidden again, so the next time it shows proves that a later frame reached the licence
        // check.
        message.visibility = View.GONE
        // An already completed task holding one QR barcode built with null values.
        val noValue = Tasks.forResult(listOf(Barcode(Barcode.FORMAT_QR_CODE, null, null)))
        // A batch result whose codes have no value must end the frame: the processFrame call below
        // reaches the licence check only if the gate reopened.
        session.handleBatchCodeResult(qrA, false, false, 0, ArrayList(), noValue)
        session.processFrame(qrA, 0)
        waitFor { message.visibility == View.VISIBLE }
        val detection = Detector.DetectionResult("0", "qr_code", 0.9f, RectF(0f, 0f, 220f, 220f))
        // The single-code handler gets the same value-less result, and the assertion shows it adds
        // nothing to QR-A's result.
        session.handleSingleCodeResult(false, detection, 1, "qr_code", false, qrA.copy(qrA.config!!, false), 0, noValue)
        assertEquals(listOf("QR-A"), callback.results)
    }

    @Test
    fun captureToScanReadsThePreviewPictureThenWaitsForTheZoomTimer() {
        // QR-D lies outside the part of the frame that the preview shows.
        val qrC = codeBitmap("QR-C", BarcodeFormat.QR_CODE, 240, 240, 0)
        val qrD = codeBitmap("QR-D", BarcodeFormat.QR_CODE, 200, 200, 10)
        playOnCamera(activity.cacheDir, frameOf(900, 700, Triple(qrC, 330, 230), Triple(qrD, -20, 450)))
        val session = startedSession(DecodeConfig.QRCODE, continuous = false)
        waitFor { view.getPreviewView().bitmap != null }
        assertEquals(View.GONE, message.visibility)
        session.captureToScan()
        waitFor { message.visibility == View.VISIBLE }
        // The capture only met the licence check, so nothing was read.
        assertEquals(emptyList<String>(), callback.results)
        // Behind the licence check, the picture that the capture took is read.
        session.scanFrame(view.getPreviewView().bitmap, 0)
        waitFor { callback.results.isNotEmpty() }
        assertEquals(listOf("QR-C"), callback.results)
        message.visibility = View.GONE
        session.processFrame(qrA, 0) // dropped: the gate stays shut until the timer ends
        // Idles for 200 ms of real time; the message staying hidden shows the frame was dropped.
        idleFor(200)
        assertEquals(View.GONE, message.visibility)
        // Moves the main looper's clock two seconds ahead and runs what falls due, which this test
        // relies on to end the zoom timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        session.processFrame(qrA, 0) // meets the licence check
        waitFor { message.visibility == View.VISIBLE }
    }
}
