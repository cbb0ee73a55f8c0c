/*
 * Prepares bitmaps for an Enhancement processor and adjusts colour. enhance resizes the input by
 * scale through upscale, which goes through OpenCV Mats with cubic interpolation, then may shrink
 * the result before processing. gammaCorrect remaps each channel through lookup tables pixel by
 * pixel.
 */
package app.imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.enhancement.model.EnhancementResult
import com.enhancement.tflite.Enhancement
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object ImageEnhancer {
    var defaultBitmap: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    /**
     * enhancement must be non-null or !! throws; an OutOfMemoryError while resizing or processing
     * yields an empty result with zero sizes rather than propagating.
     */
    fun enhance(
        enhancement: Enhancement?,
        mode: Int,
        original: Bitmap,
        scale: Double
    ): EnhancementResult {
        val enhanced: EnhancementResult? = try {
            val scaledSample = BitmapFactory.Options()
            scaledSample.inJustDecodeBounds = true
            val upscaled = upscale(original, scale)

            var width = if (mode == 0) {
                (scaledSample.outWidth * 2f).toInt()
            } else {
                scaledSample.outWidth
            }
            var height = if (mode == 0) {
                (scaledSample.outHeight * 2f).toInt()
            } else {
                scaledSample.outHeight
            }
            var sampleSize = 2
            while (width / sampleSize * (height / sampleSize) > 12 * 1024 * 1024) {
                sampleSize *= 2
            }

            scaledSample.inJustDecodeBounds = false
            scaledSample.inSampleSize = sampleSize
            // Integer division makes the factor step: 4000x3000 gives 12,000,000 / 8,388,608 = 1,
            // so no shrink; 6000x4000 gives 2, sqrt 1.414, so 4242x2828. Below 8,388,608 pixels
            // the quotient is 0 and maxOf keeps the size.
            val scalenum = sqrt((upscaled.width * upscaled.height / (8 * 1024 * 1024)).toDouble())
            val targetw = (upscaled.width / maxOf(scalenum, 1.0)).toInt()
            val targeth = (upscaled.height / maxOf(scalenum, 1.0)).toInt()
            val reducedBitmap = Bitmap.createScaledBitmap(upscaled, targetw, targeth, false)
            enhancement!!.process(arrayOf(reducedBitmap), 0)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            EnhancementResult(mutableListOf(), emptyArray(), 0, 0)
        }
        // Runs the processor once more on defaultBitmap and discards that output, after both the
        // normal and the out-of-memory path.
        enhancement!!.process(arrayOf(defaultBitmap), 0)
        return enhanced!!
    }

    /**
     * Output size is the source size times scale, e.g. 100x50 at 2.0 gives 200x100; both Mats are
     * released once copied out.
     */
    fun upscale(bitmapSource: Bitmap, scale: Double): Bitmap {

        val matSource = Mat()
        Utils.bitmapToMat(bitmapSource, matSource)
        val result = Mat()
        Imgproc.resize(
            matSource,
            result,
            Size(bitmapSource.width * scale, bitmapSource.height * scale),
            0.0,
            0.0,
            Imgproc.INTER_CUBIC
        )
        val bitmapResult = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(result, bitmapResult)
        matSource.release()
        result.release()
        return bitmapResult
    }

    /**
     * Gamma above 1 brightens mid-tones and 1 keeps values; alpha is copied unchanged, and
     * src.config must be non-null.
     */
    fun gammaCorrect(src: Bitmap, redGamma: Double, greenGamma: Double, blueGamma: Double): Bitmap {

        val result = Bitmap.createBitmap(src.width, src.height, src.config!!)
        val dimension = src.width
        val dimensionTall = src.height
        val lookup = 256
        val maxvalue = 255
        val maxvaluereal = 255.0
        var gammaRed = IntArray(lookup)
        var gammaGreen = IntArray(lookup)
        var gammaBlue = IntArray(lookup)
        // Entry i is 255*(i/255)^(1/gamma), rounded by adding 0.5 and truncating, capped at 255;
        // with gamma 2.0, i 64 gives 127.75+0.5, so 128.
        for (i in 0 until lookup) {
            val inv = i / maxvaluereal
            gammaRed[i] = min(maxvalue, (maxvaluereal * inv.pow(1.0 / redGamma) + 0.5).toInt())
            gammaGreen[i] = min(maxvalue, (maxvaluereal * inv.pow(1.0 / greenGamma) + 0.5).toInt())
            gammaBlue[i] = min(maxvalue, (maxvaluereal * inv.pow(1.0 / blueGamma) + 0.5).toInt())
        }

        for (x in 0 until dimension) {
            for (y in 0 until dimensionTall) {
                val pixel = src.getPixel(x, y)
                val newpixel = Color.argb(
                    Color.alpha(pixel), gammaRed[Color.red(pixel)],
                    gammaGreen[Color.green(pixel)], gammaBlue[Color.blue(pixel)]
                )
                result.setPixel(x, y, newpixel)
            }
        }
        return result
    }
}
