package app.scan.model

/**
 * Payload model for a scan analytics event.
 */
data class ScanEventModel(
    val type: String,
    val lowLight: Boolean,
    val longDistance: Boolean,
    val heightWidth: String,
    val decoder: String
)
