// Part of the ML Kit barcode stand-in (not an ML Kit class): ZXing decodes every code of an ARGB
// image; each gets ML Kit's format value and corner points.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Version
import kotlin.math.roundToInt

object ZxingBarcodes {
    // In this order the ML Kit values are 1, 2, 4, ... 4096.
    private val formats = listOf(
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC
    )
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to formats)

    @JvmStatic
    fun decode(argb: IntArray, w: Int, h: Int): List<Barcode> {
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, argb)))
        // The generic reader splits the image around each code it finds and can lose a QR code
        // beside another one, so QRCodeMultiReader looks for them as well.
        val readers = listOf(GenericMultipleBarcodeReader(MultiFormatReader()), QRCodeMultiReader())
        val results = readers.flatMap {
            try {
                it.decodeMultiple(image, hints).asList()
            } catch (e: NotFoundException) {
                emptyList<Result>()
            }
        }
        // Codes of equal text come back once; ML Kit reports each code found.
        return results.distinctBy { it.text }.map { r ->
            val corners = if (r.barcodeFormat == BarcodeFormat.QR_CODE) qrCorners(r) else boxCorners(r.resultPoints, argb, w, h)
            Barcode(1 shl formats.indexOf(r.barcodeFormat), r.text, corners)
        }
    }

    /**
     * The corners lie 3.5 modules outside the finder centres (bottom-left, top-left, top-right).
     * The module count comes from the version whose data codewords at the code's error correction
     * level are as many as the raw bytes.
     */
    private fun qrCorners(r: Result): Array<Point> {
        val (bl, tl, tr) = r.resultPoints
        // Merged structured-append results carry no level; they are taken as version 1.
        val level = (r.resultMetadata?.get(ResultMetadataType.ERROR_CORRECTION_LEVEL) as? String)?.let { ErrorCorrectionLevel.valueOf(it) }
        val n = (1..40).map { Version.getVersionForNumber(it) }.firstOrNull {
            level != null && it.totalCodewords - it.getECBlocksForLevel(level).totalECCodewords == r.rawBytes.size
        }?.dimensionForVersion ?: 21
        val d = n - 7f
        val (ux, uy) = (tr.x - tl.x) / d to (tr.y - tl.y) / d
        val (vx, vy) = (bl.x - tl.x) / d to (bl.y - tl.y) / d
        val (x, y) = tl.x - 3.5f * (ux + vx) to tl.y - 3.5f * (uy + vy)
        return arrayOf(point(x, y), point(x + n * ux, y + n * uy), point(x + n * (ux + vx), y + n * (uy + vy)), point(x + n * vx, y + n * vy))
    }

    /**
     * The box around the points. A linear code's points lie on one row, so the box grows up and
     * down over the rows whose bars still match that row.
     */
    private fun boxCorners(p: Array<ResultPoint>, argb: IntArray, w: Int, h: Int): Array<Point> {
        val x0 = p.minOf { it.x }
        val x1 = p.maxOf { it.x }
        var y0 = p.minOf { it.y }.roundToInt()
        var y1 = p.maxOf { it.y }.roundToInt()
        if (y1 - y0 < 2) {
            val bars = { y: Int -> darkPixels(argb, w, x0.toInt().coerceAtLeast(0), x1.toInt().coerceAtMost(w - 1), y) }
            val row = bars(y0)
            val same = { y: Int -> bars(y).let { other -> row.indices.count { row[it] == other[it] } >= row.size * 0.85 } }
            while (y0 > 0 && same(y0 - 1)) y0--
            while (y1 < h - 1 && same(y1 + 1)) y1++
        }
        return arrayOf(point(x0, y0.toFloat()), point(x1, y0.toFloat()), point(x1, y1.toFloat()), point(x0, y1.toFloat()))
    }

    /** The dark pixels of row y from column a to b, against the mean luminance of that span. */
    private fun darkPixels(argb: IntArray, w: Int, a: Int, b: Int, y: Int): BooleanArray {
        val lum = (a..b).map { val c = argb[y * w + it]; (c shr 16 and 0xff) + 2 * (c shr 8 and 0xff) + (c and 0xff) }
        val mean = lum.average()
        return BooleanArray(lum.size) { lum[it] < mean }
    }

    private fun point(x: Float, y: Float) = Point(x.roundToInt(), y.roundToInt())
}
