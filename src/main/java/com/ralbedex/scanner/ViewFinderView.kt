/*
 * Draws a white square outline with a 2 dp stroke, centred on the view, whose side is 70% of the
 * shorter dimension.
 */
package com.ralbedex.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The scan frame over the preview: a square outline, 70% of the shorter side, centred. */
class ViewFinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * context.resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        // 0.35 is half of 70%. On a 1000 x 600 view, half is 210, so the square spans 290 to 710
        // across and 90 to 510 down.
        val half = minOf(width, height) * 0.35f
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint)
    }
}
