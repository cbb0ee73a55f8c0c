package app.camera.zoom.detect.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.detect.Detector

/** Draws the current detections' rects, each in its own colour. */
class BoundingBoxOverlay(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * context.resources.displayMetrics.density
    }

    /**
     * Written by whoever calls updateBoxes and read in onDraw on the main thread.
     */
    @Volatile
    var boxes: List<Detector.DetectionResult> = emptyList()
        private set

    /** Keeps a copy, as the scanner goes on changing its own list. */
    fun updateBoxes(results: List<Detector.DetectionResult>) {
        boxes = ArrayList(results)
        // postInvalidate works from any thread, unlike invalidate.
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (box in boxes) {
            paint.color = box.color
            // Rects are drawn as stored; no mapping happens here.
            canvas.drawRect(box.location, paint)
        }
    }
}
