package app.scan.model

import android.graphics.Bitmap

/**
 * Bitmap paired with its low-light flag.
 */
data class LowLightResponse(val bitmap: Bitmap, val isLowLight: Boolean)
