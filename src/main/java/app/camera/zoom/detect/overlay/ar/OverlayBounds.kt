package app.camera.zoom.detect.overlay.ar

/** The size, in pixels, of the view the overlay is drawn on. */
class OverlayBounds(val width: Int, val height: Int)
