/*
 * Robolectric tests of the barcode scanner's controls: zoom steps and limits, the one-touch
 * callback, the torch and flashlight view driven by light readings, the exposure slider and
 * exposure set from frame brightness. started() creates a session on a fresh activity's camera
 * view, lets the test configure the scanner before startCamera, and waits until the camera is
 * bound. release() turns the torch off and releases the scanner after each test.
 */
package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Range
import android.view.ContextThemeWrapper
import android.view.View
import app.camera.zoom.BarcodeCameraScanner
import com.google.android.material.slider.Slider
import com.ralbedex.scanner.BarcodeReader
import com.ralbedex.scanner.DecodeConfig
import com.valdetra.sfbarcode.SFCameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraControlsTest {
    private val activity = newActivity()
    private val view = SFCameraView(activity, null).also { activity.setContentView(it) }
    private lateinit var scanner: BarcodeCameraScanner

    private fun started(preZoom: Float = 0f, before: (BarcodeCameraScanner) -> Unit = {}): BarcodeCameraScanner {
        scanner = SFScanSession.createScanSession(activity, view, DecodeConfig.ANY, preZoom) as BarcodeCameraScanner
        // before runs between creation and startCamera, so bindings and auto modes are set when
        // the camera opens.
        before(scanner)
        scanner.startCamera()
        // zoom and exposure below dereference the camera with !!, so this wait must come first.
        waitFor { scanner.camera != null }
        return scanner
    }

    @After
    fun release() {
        scanner.enableTorch(false)
        scanner.release()
    }

    /**
     * These getters re-read the state on each access, so each assertion sees the value after the
     * latest control call.
     */
    private val zoom get() = scanner.camera!!.cameraInfo.zoomState.value!!
    private val exposure get() = scanner.camera!!.cameraInfo.exposureState

    @Test
    fun zoomStepsStayWithinTheDeviceRange() {
        started(preZoom = 0.4f)
        // preZoom is a linear zoom fraction, so 0.4 reads back as linearZoom 0.4.
        assertEquals(0.4f, zoom.linearZoom, 0.001f)
        scanner.zoomTo(100f)
        // 100 is past the maximum ratio, and the scanner is expected to clamp it to maxZoomRatio.
        assertEquals(zoom.maxZoomRatio, zoom.zoomRatio)
        scanner.zoomIn() // a step past the maximum is skipped
        assertEquals(zoom.maxZoomRatio, zoom.zoomRatio)
        scanner.zoomOut()
        // zoomOut lowers the ratio by one step of 0.1.
        assertEquals(zoom.maxZoomRatio - 0.1f, zoom.zoomRatio, 0.001f)
        scanner.lineZoomTo(0.95f)
        scanner.lineZoomIn() // 1.05 is past the end
        assertEquals(0.95f, zoom.linearZoom, 0.001f)
        scanner.lineZoomOut()
        // Linear steps are 0.1 within 0..1. The dropped step leaves 0.95, and stepping out gives
        // 0.95 - 0.1 = 0.85.
        assertEquals(0.85f, zoom.linearZoom, 0.001f)
        var started = false
        scanner.setOnOneTouchCallback(object : BarcodeReader.OnOneTouchCallback {
            override fun onStarted() { started = true }
            override fun onCompleted() {}
        }).performOneTouchClick()
        assertTrue(started)
    }

    @Test
    fun autoFlashlightFollowsTheLightLevel() {
        val flashlight = View(activity)
        started { it.bindFlashlightView(flashlight).setAutoFlashlight(true) }
        assertTrue(scanner.hasFlashUnit())
        // With auto flashlight on, a low reading of 2 turns the torch on and selects the bound
        // view. A bright reading of 300 clears both.
        scanner.onLightLevel(true, 2f)
        assertTrue(scanner.isTorchEnabled && flashlight.isSelected)
        scanner.onLightLevel(false, 300f)
        assertFalse(scanner.isTorchEnabled || flashlight.isSelected)
    }

    @Test
    fun lowLightShowsTheFlashlightViewWithoutAutoFlashlight() {
        val flashlight = View(activity).apply { visibility = View.GONE }
        started { it.bindFlashlightView(flashlight) }
        // Without auto flashlight, low light only makes the hidden view visible and leaves the
        // torch off.
        scanner.onLightLevel(true, 2f)
        assertEquals(View.VISIBLE, flashlight.visibility)
        assertFalse(scanner.isTorchEnabled)
    }

    @Test
    fun exposureSwipeSetsTheClampedValue() {
        val themed = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val slider = Slider(themed)
        started { it.bindSliderView(slider) }
        // A device whose compensation ends at 0: one swipe step is a whole index.
        exposure.exposureCompensationRange = Range(-2, 0)
        try {
            scanner.camera!!.cameraControl.setExposureCompensationIndex(-1)
            scanner.configureExposureSlider()
            // The swipe moves from index -1 to 0, the end of the range, and the slider follows at
            // 0.
            scanner.adjustSliderValue(false)
            assertEquals(0f, slider.value)
            assertEquals(0, exposure.exposureCompensationIndex)
        } finally {
            // The -12..12 range is restored for the other tests, which expect compensation to
            // reach ±12.
            exposure.exposureCompensationRange = Range(-12, 12)
        }
    }

    /**
     * A 64 x 64 frame of a single grey level, used as brightness input.
     */
    private fun grey(level: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(level, level, level))
    }

    @Test
    fun autoExposureFollowsTheFrameBrightness() {
        started { it.setAutoExposure(true) }
        val control = scanner.camera!!.cameraControl
        control.setExposureCompensationIndex(0)
        scanner.scanFrame(grey(30), 0)
        assertEquals(12, exposure.exposureCompensationIndex)
        scanner.scanFrame(grey(60), 0)
        assertEquals(6, exposure.exposureCompensationIndex)
        // Each result is an absolute index, not a step from the previous one. Starting from -3,
        // brightness 120 still lands on 0.
        control.setExposureCompensationIndex(-3)
        scanner.scanFrame(grey(120), 0)
        assertEquals(0, exposure.exposureCompensationIndex)
        scanner.scanFrame(grey(230), 0)
        assertEquals(-12, exposure.exposureCompensationIndex)
        scanner.scanFrame(grey(190), 0) // 180 to 200 changes nothing
        assertEquals(-12, exposure.exposureCompensationIndex)
    }
}
