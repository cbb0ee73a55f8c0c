package app.camera.zoom

import android.os.CountDownTimer

/**
 * Started after a one-shot decode: when it ends, scanning goes on (updateBoundingBoxes reopens the
 * frame gate). rotationDegrees is the decoded frame's rotation.
 */
class ZoomHideTimer(private val scanner: BarcodeCameraScanner, val rotationDegrees: Int) :
    CountDownTimer(1500L, 500L) {

    /**
     * The 500 ms ticks do nothing; only the end, 1.5 s after start, matters.
     */
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        scanner.updateBoundingBoxes()
    }
}
