package app.camera.zoom.detect.overlay.ar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Draws its renderer's boxes: each an outline in the box's colour with its text above it (inside
 * the top edge when there is no room above). With mirror the boxes are flipped left-right across
 * the canvas, for a front camera's mirrored preview.
 */
class BoundingBoxArOverlay(context: Context, private val mirror: Boolean) {

    internal var renderer: OverlayRenderer? = null
    // The views this overlay was added to; they are redrawn when the boxes change.
    internal val views = ArrayList<View>()

    private val density = context.resources.displayMetrics.density
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 16 * density }

    fun draw(canvas: Canvas) {
        // Nothing is drawn until a renderer has rendered this overlay.
        val boxes = renderer?.boxes ?: return
        for (box in boxes) {
            // Example: on a 1080 px canvas, left 100 and right 300 become 780 and 980.
            val rect = if (mirror) RectF(
                canvas.width - box.location.right, box.location.top,
                canvas.width - box.location.left, box.location.bottom
            ) else box.location
            boxPaint.color = box.color
            textPaint.color = box.color
            canvas.drawRect(rect, boxPaint)
            val above = rect.top - boxPaint.strokeWidth
            // Example at density 2 (text 32, stroke 6): a top of 20 leaves 14 above, under 32, so
            // the baseline drops inside to 52.
            val baseline = if (above >= textPaint.textSize) above else rect.top + textPaint.textSize
            canvas.drawText(box.text, rect.left, baseline, textPaint)
        }
    }

    /**
     * postInvalidate, so the boxes can change from any thread.
     */
    fun invalidate() = views.forEach { it.postInvalidate() }
}
