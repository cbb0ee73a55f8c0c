/*
 * Repaints the guide whenever its surface is created or resized. The margins and side are fixed at
 * construction, so a new side or new margins need a new callback.
 */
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
        // Lets the view run its own drawing, which a SurfaceView skips by default.
        view.setWillNotDraw(false)
        OverlayPainter.drawGuide(
            holder,
            verticalPercent,
            horizontalPercent,
            frontSide
        )
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        // A new size (rotation, resize) gets the guide painted again at that size.
        view.invalidate()
        OverlayPainter.drawGuide(holder, verticalPercent, horizontalPercent, frontSide)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
