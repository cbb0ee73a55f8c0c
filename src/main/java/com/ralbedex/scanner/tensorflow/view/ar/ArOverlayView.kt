package com.ralbedex.scanner.tensorflow.view.ar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import app.camera.zoom.detect.overlay.ar.BoundingBoxArOverlay

/** The view the AR overlays draw on, over the camera preview. */
class ArOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val overlays = ArrayList<BoundingBoxArOverlay>()

    /** The overlay is drawn on every draw from now on; adding it again changes nothing. */
    fun add(overlay: BoundingBoxArOverlay) {
        if (overlay in overlays) return
        overlays.add(overlay)
        // Registered so that the overlay's invalidate redraws this view too.
        overlay.views.add(this)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Overlays are drawn in the order added, so later ones paint over earlier ones.
        overlays.forEach { it.draw(canvas) }
    }
}
