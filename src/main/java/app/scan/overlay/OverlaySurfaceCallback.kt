package app.scan.overlay

import android.view.SurfaceHolder
import android.view.SurfaceView

// ----------------------
// Surface Callback Class
// ----------------------
class OverlaySurfaceCallback(
    private val view: SurfaceView,
    private val verticalPercent: Int,
    private val horizontalPercent: Int,
    private val frontSide: Boolean
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // SurfaceView skips drawing by default. Clearing this flag lets invalidate() cause
        // redraws.
        view.setWillNotDraw(false)
        OverlayPainter.drawGuide(
            holder,
            verticalPercent,
            horizontalPercent,
            frontSide
        )
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        // This only invalidates the view. The guide is painted onto the holder only when the
        // surface is created.
        view.invalidate()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
