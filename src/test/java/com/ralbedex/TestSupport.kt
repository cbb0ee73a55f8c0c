package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.ralbedex.scanner.BarcodeReader
import com.ralbedex.scanner.model.OneOFManyCodesScanResults
import com.ralbedex.scanner.model.ScanResult
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * setup() takes the activity through create, start and resume, so views set on it get laid out.
 */
fun newActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

/** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    // The deadline uses the wall clock. idle() runs only main-looper tasks already due, and the
    // sleep gives worker threads time to post their results. The default 10000 ms at 20 ms steps
    // allows about 500 checks.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms], for work that leaves nothing to wait for. */
fun idleFor(ms: Long) {
    // idle() does not advance Robolectric's clock, so posted delays never elapse in this loop.
    // ShadowLooper.idleFor(Duration) does that.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A code drawn black on white, with a white margin of [margin] px around it. */
fun codeBitmap(text: String, format: BarcodeFormat, width: Int, height: Int, margin: Int = 40): Bitmap {
    val matrix = MultiFormatWriter().encode(text, format, width, height)
    // The size is matrix + 2 × margin, and ZXing may return a matrix larger than asked for.
    // Example: a 200×200 QR with margin 10 gives 220×220.
    val bitmap = Bitmap.createBitmap(matrix.width + 2 * margin, matrix.height + 2 * margin, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        if (matrix[x, y]) bitmap.setPixel(x + margin, y + margin, Color.BLACK)
    }
    return bitmap
}

/** Writes [frame] as the one picture the stand-in camera plays. */
fun playOnCamera(dir: File, frame: Bitmap) {
    // Clearing the folder first leaves exactly one picture to play.
    val frames = File(dir, "frames").apply { deleteRecursively(); mkdirs() }
    FileOutputStream(File(frames, "frame.png")).use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The property is JVM-wide, so tests that set it clear it afterwards.
    System.setProperty("camera.frames", frames.path)
}

/** Records what a scan session reports. */
class RecordingCallback : BarcodeReader.OnScanResultCallback {
    val results = ArrayList<String>()
    val batches = ArrayList<List<String>>()
    val selected = ArrayList<String>()
    val removed = ArrayList<String>()
    var current: Set<String> = emptySet()
    override fun onScanResultSuccess(result: ScanResult) { results.add(result.text) }
    override fun onScanResultFailure(error: String) {}
    override fun onBatchScanResultSuccess(result: ArrayList<ScanResult>) { batches.add(result.map { it.text }) }
    override fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>) { current = results.map { it.text }.toSet() }
    override fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults) { selected.add(result.text) }
    override fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults) { removed.add(result.text) }
}
