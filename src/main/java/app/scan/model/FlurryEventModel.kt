package app.scan.model

/**
 * Payload model for a scan analytics event.
 */
data class FlurryEventModel(
    val TYPE: String,
    val LOW_LIGHT: Boolean,
    val LONG_DISTANCE: Boolean,
    val HEIGHT_WIDTH: String,
    val DECODER: String
)
