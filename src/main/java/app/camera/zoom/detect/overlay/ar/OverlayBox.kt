package app.camera.zoom.detect.overlay.ar

import android.graphics.RectF
import android.util.Size
import com.ralbedex.scanner.model.OneOFManyCodesScanResults

/**
 * One box to draw: location is in the overlay view's coordinates (a tap is matched against it),
 * frameSize is the camera frame's resolution. codeResult is set in one-of-many mode, for taps.
 */
data class OverlayBox(
    val text: String,
    val location: RectF,
    val frameSize: Size,
    val rotation: Int,
    val color: Int,
    val codeResult: OneOFManyCodesScanResults? = null
)
