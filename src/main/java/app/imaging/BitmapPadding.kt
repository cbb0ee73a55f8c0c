package app.imaging

import android.graphics.Bitmap
import android.graphics.Canvas

object BitmapPadding {
    /**
     * Padding is added only below the image; width is unchanged, so the white strip sits under the
     * original, which is drawn at the top-left.
     */
    fun addPaddingBottom(bitmap: Bitmap, padding: Int = 50): Bitmap {
        val newHeight = bitmap.height + padding
        val newWidth = bitmap.width

        val outputBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputBitmap)

        // Fill the canvas with white
        canvas.drawColor(android.graphics.Color.WHITE)

        // Draw the original bitmap on the canvas
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        return outputBitmap
    }
}
