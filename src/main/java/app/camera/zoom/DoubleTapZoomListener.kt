package app.camera.zoom

import android.view.GestureDetector
import android.view.MotionEvent

/** A double tap zooms in one step. */
class DoubleTapZoomListener(private val scanner: BarcodeCameraScanner) :
    GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        scanner.zoomIn()
        // Returning true marks the double tap as consumed.
        return true
    }
}
