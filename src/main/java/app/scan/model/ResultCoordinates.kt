/*
 * Holds a scan result with its points, upscale flag, mapped screen points and scan type.
 */
package app.scan.model

import android.graphics.PointF
import app.qrcode.ResultPoint
import app.qrcode.ScanResult2

data class ResultCoordinates(
    val result: ScanResult2?,
    var points: Array<ResultPoint>?,
    val upscale: Boolean,
    var finalPoints: ArrayList<PointF>,
    val modelScanType: String
)
