// Stand-in for the TFLite super-resolution engine (Android-only). No model is loaded: each image
// comes back sharpened with an OpenCV unsharp mask at the size it was given (the caller has
// already scaled it).
package com.enhancement.tflite

import android.content.Context
import android.graphics.Bitmap
import app.enhancement.model.Device
import app.enhancement.model.EnhancementFrame
import app.enhancement.model.EnhancementResult
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class Enhancement(useTiles: Boolean) {
    fun init(context: Context, modelName: String, device: Device, numThreads: Int) {}

    fun process(bitmaps: Array<Bitmap>, mode: Int): EnhancementResult {
        val start = System.currentTimeMillis()
        val sharpened = bitmaps.map { bitmap ->
            val src = Mat()
            val blur = Mat()
            Utils.bitmapToMat(bitmap, src)
            Imgproc.GaussianBlur(src, blur, Size(0.0, 0.0), 3.0)
            Core.addWeighted(src, 1.5, blur, -0.5, 0.0, blur)
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                .also { Utils.matToBitmap(blur, it) }
        }
        return EnhancementResult(
            mutableListOf(EnhancementFrame(sharpened)),
            arrayOf(System.currentTimeMillis() - start),
            bitmaps[0].width,
            bitmaps[0].height
        )
    }
}
