package app.camera.zoom.detect.overlay.ar

/**
 * Holds the current boxes for the overlays it renders, and has their views redrawn whenever the
 * boxes change. Called on the main thread.
 */
class OverlayRenderer {

    private var bounds: OverlayBounds? = null
    private var timing: OverlayTiming? = null
    /**
     * The setter is private, so boxes change only through setResults, which also redraws.
     */
    internal var boxes: List<OverlayBox> = emptyList()
        private set
    private val overlays = ArrayList<BoundingBoxArOverlay>()

    fun withBounds(bounds: OverlayBounds): OverlayRenderer {
        this.bounds = bounds
        return this
    }

    fun withTiming(timing: OverlayTiming): OverlayRenderer {
        this.timing = timing
        return this
    }

    /** The overlay draws this renderer's boxes from now on; rendering it again changes nothing. */
    fun render(overlay: BoundingBoxArOverlay) {
        overlay.renderer = this
        // The check keeps one entry per overlay, so each overlay is redrawn once per change.
        if (overlay !in overlays) overlays.add(overlay)
        overlay.invalidate()
    }

    fun setResults(results: List<OverlayBox>) {
        // Copied so that later changes to the caller's list don't show until the next call.
        boxes = ArrayList(results)
        overlays.forEach { it.invalidate() }
    }

    /** One box alone, or none for null. */
    fun setResult(result: OverlayBox?) = setResults(listOfNotNull(result))
}
