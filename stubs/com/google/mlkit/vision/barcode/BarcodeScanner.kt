// Stand-in for ML Kit's BarcodeScanner (native, Android-only): ZXing decodes every code of the
// image on a background thread; the result comes back as a play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

class BarcodeScanner {
    /** The pixels are read at once, so the caller may recycle the bitmap before the task ends. */
    fun process(image: InputImage): Task<List<Barcode>> {
        // rotationDegrees is ignored here, unlike ML Kit.
        val bitmap = image.bitmapInternal
        val (w, h) = bitmap.width to bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        return Tasks.call(executor) { ZxingBarcodes.decode(argb, w, h) }
    }

    fun close() {}

    companion object {
        private val executor = Executors.newCachedThreadPool { r -> Thread(r, "barcode-scanner").apply { isDaemon = true } }
    }
}
