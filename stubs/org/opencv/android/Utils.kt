// Stand-in for OpenCV's Android-only org.opencv.android.Utils (absent from Debian's desktop build):
// copies the pixels between a Bitmap and an RGBA Mat (CV_8UC4).
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val argb = IntArray(bmp.width * bmp.height)
        bmp.getPixels(argb, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // ARGB ints to R, G, B, A bytes.
        val rgba = ByteArray(argb.size * 4) { argb[it / 4].shr(intArrayOf(16, 8, 0, 24)[it % 4]).toByte() }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }

    /** The mat has the bitmap's size and 1 (grey), 3 (RGB) or 4 (RGBA) channels of 8 bits. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val rgbaMat = if (mat.channels() == 4) mat else Mat().also {
            Imgproc.cvtColor(mat, it, if (mat.channels() == 1) Imgproc.COLOR_GRAY2RGBA else Imgproc.COLOR_RGB2RGBA)
        }
        val rgba = ByteArray(rgbaMat.cols() * rgbaMat.rows() * 4)
        rgbaMat.get(0, 0, rgba)
        val argb = IntArray(rgba.size / 4) {
            val c = IntArray(4) { j -> rgba[4 * it + j].toInt() and 0xff }
            c[3] shl 24 or (c[0] shl 16) or (c[1] shl 8) or c[2]
        }
        // No size check; OpenCV's matToBitmap throws when mat and bitmap sizes differ.
        bmp.setPixels(argb, 0, rgbaMat.cols(), 0, 0, rgbaMat.cols(), rgbaMat.rows())
    }
}
