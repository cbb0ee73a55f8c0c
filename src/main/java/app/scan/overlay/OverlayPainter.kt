/*
 * Paints the scanning guide on a surface in several steps: it lays translucent black over the
 * canvas, clears a rounded rect inset by the given margins and outlines that rect in white. It
 * then writes a two-line prompt naming the side, centred below the rect. Each call locks, fills
 * and posts one whole frame, so the holder's surface must be valid when it is called.
 */
package app.scan.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.SurfaceHolder

object OverlayPainter {

    fun drawGuide(holder: SurfaceHolder, verticalPercent: Int, horizontalPercent: Int, frontSide: Boolean) {
        val canvas: Canvas = holder.lockCanvas()
        // A default black paint at alpha 60 shades the whole canvas.
        val backgroundPaint = Paint().apply {
            alpha = 60
        }
        canvas.drawPaint(backgroundPaint)
        val transparentAreaPaint = Paint().apply {
            // CLEAR makes the guide area fully transparent, so whatever lies beneath the surface
            // shows through unshaded.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        val borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 4.0f
        }

        val surfaceWidth: Int = holder.surfaceFrame.width()
        val surfaceHeight: Int = holder.surfaceFrame.height()
        // Half the percent goes on each side, so height 2000 and vertical 10 give top 100.0. The
        // integer division runs before the float one.
        val guideTop: Float = (surfaceHeight * verticalPercent / 2).toFloat() / 100.0f
        val guideLeft: Float = (surfaceWidth * horizontalPercent / 2).toFloat() / 100.0f
        // The other half of the margin goes right of and below the guide. Width 1000 and 25 gives
        // left 125.0 and right 875.0.
        val guideRight: Float = surfaceWidth * (1 - horizontalPercent / 2.0f / 100.0f)
        val guideBottom: Float = surfaceHeight * (1 - verticalPercent / 2.0f / 100.0f)
        val guideRect = RectF(guideLeft, guideTop, guideRight, guideBottom)
        canvas.drawRoundRect(guideRect, 10.0f, 10.0f, transparentAreaPaint)
        canvas.drawRoundRect(guideRect, 10.0f, 10.0f, borderPaint)
        val textPaint = Paint().apply {
            color = Color.WHITE
            textSize = 34.0f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val firstLine: String = if (frontSide) "Scan the front side" else "Scan the back side"
        val firstLineBounds = Rect()
        textPaint.getTextBounds(firstLine, 0, firstLine.length, firstLineBounds)
        // Text is centred horizontally, with its baseline 15 px plus its own height below the
        // guide. The second line goes a further line height and 15 px lower.
        canvas.drawText(
            firstLine,
            (surfaceWidth - firstLineBounds.width()) / 2.0f,
            guideBottom + firstLineBounds.height() + 15.0f,
            textPaint
        )
        val secondLineBounds = Rect()
        textPaint.getTextBounds("of a document", 0, 13, secondLineBounds)
        canvas.drawText(
            "of a document",
            (surfaceWidth - secondLineBounds.width()) / 2.0f,
            guideBottom + firstLineBounds.height() + secondLineBounds.height() + 30.0f,
            textPaint
        )
        holder.unlockCanvasAndPost(canvas)
    }
}
