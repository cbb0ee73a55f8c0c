package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun newActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

/** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms], for work that leaves nothing to wait for. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A code drawn black on white, with a white margin of [margin] px around it. */
fun codeBitmap(text: String, format: BarcodeFormat, width: Int, height: Int, margin: Int = 40): Bitmap {
    val matrix = MultiFormatWriter().encode(text, format, width, height)
    val bitmap = Bitmap.createBitmap(matrix.width + 2 * margin, matrix.height + 2 * margin, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        if (matrix[x, y]) bitmap.setPixel(x + margin, y + margin, Color.BLACK)
    }
    return bitmap
}
