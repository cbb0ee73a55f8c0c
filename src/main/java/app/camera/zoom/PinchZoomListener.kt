package app.camera.zoom

import android.view.ScaleGestureDetector

/** A pinch scales the camera's zoom ratio by the gesture's scale factor. */
class PinchZoomListener(private val scanner: BarcodeCameraScanner) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Until a zoom state exists the event is left unhandled, so the detector keeps
        // accumulating the scale.
        val ratio = scanner.camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: return false
        // Example: a ratio of 2.0 and a factor of 1.1 ask for 2.2.
        scanner.zoomTo(ratio * detector.scaleFactor)
        return true
    }
}
