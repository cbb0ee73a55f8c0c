package app.camera.zoom.detect.image

import android.graphics.Bitmap

object BitmapResizer {

    /**
     * A new size x size bitmap, the input stretched to the square (the detector's input). It is
     * always a copy, as the caller recycles it.
     */
    fun resize(bitmap: Bitmap, size: Int): Bitmap =
        if (bitmap.width == size && bitmap.height == size) bitmap.copy(Bitmap.Config.ARGB_8888, true)
        else Bitmap.createScaledBitmap(bitmap, size, size, true)
}
