package app.camera.zoom.detect.image

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import kotlin.math.roundToInt

object BitmapConverter {

    /**
     * The whole YUV_420_888 frame as an ARGB_8888 bitmap, with the BT.601 full-range formulas
     * (U and V subsampled 2x2). Any other format gives null. The proxy is not closed here.
     */
    fun convert(imageProxy: ImageProxy): Bitmap? {
        // Only this format has the three planes the loops read, and the destructuring below needs
        // all three.
        if (imageProxy.format != ImageFormat.YUV_420_888) return null
        val width = imageProxy.width
        val height = imageProxy.height
        val (yPlane, uPlane, vPlane) = imageProxy.planes
        val y = yPlane.buffer
        val u = uPlane.buffer
        val v = vPlane.buffer
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            val yRow = row * yPlane.rowStride
            // Chroma is subsampled 2x2, so two rows and two columns share one U and V sample. Row
            // 5, column 7 reads chroma row 2, column 3.
            val uRow = (row / 2) * uPlane.rowStride
            val vRow = (row / 2) * vPlane.rowStride
            for (col in 0 until width) {
                // Absolute reads leave the buffers' positions alone for later readers.
                val luma = y.get(yRow + col * yPlane.pixelStride).toInt() and 0xff
                // Bytes are signed, so masking turns -56 back into 200 before centring on 128.
                val cb = (u.get(uRow + (col / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
                val cr = (v.get(vRow + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
                // The sums can leave 0..255: luma 200 with cr 100 gives 340, which is clamped to
                // 255.
                val r = (luma + 1.402f * cr).roundToInt().coerceIn(0, 255)
                val g = (luma - 0.344136f * cb - 0.714136f * cr).roundToInt().coerceIn(0, 255)
                val b = (luma + 1.772f * cb).roundToInt().coerceIn(0, 255)
                // Alpha is always 0xff, fully opaque.
                argb[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(argb, 0, width, 0, 0, width, height)
        return bitmap
    }

    /** A new bitmap turned clockwise by degrees, then mirrored left-right and/or top-bottom. */
    fun rotate(bitmap: Bitmap, degrees: Int, flipX: Boolean, flipY: Boolean): Bitmap {
        val matrix = Matrix()
        // Rotation is applied first, so the flips mirror the already turned image.
        matrix.postRotate(degrees.toFloat())
        if (flipX) matrix.postScale(-1f, 1f)
        if (flipY) matrix.postScale(1f, -1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Maps a srcWidth x srcHeight rect onto dstWidth x dstHeight: stretched to fill, or scaled
     * evenly and centred when keepAspect. The orientation is not needed: the frame is already
     * upright when this is called.
     */
    fun matrixFor(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        orientation: Int,
        keepAspect: Boolean
    ): Matrix {
        val matrix = Matrix()
        // Example: 640x480 into 1080x1080 scales by 1.6875. CENTER keeps the height at 810 and
        // shifts it down 135; FILL stretches the height by 2.25.
        matrix.setRectToRect(
            RectF(0f, 0f, srcWidth.toFloat(), srcHeight.toFloat()),
            RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat()),
            if (keepAspect) Matrix.ScaleToFit.CENTER else Matrix.ScaleToFit.FILL
        )
        return matrix
    }
}
