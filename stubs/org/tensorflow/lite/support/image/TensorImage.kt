// Stand-in for TFLite Support's TensorImage (Android-only): holds the bitmap.
package org.tensorflow.lite.support.image

import android.graphics.Bitmap

class TensorImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = TensorImage(bitmap)
    }
}
