/*
 * Defines the abstract contract for a camera text-capture scan. Its configuration methods return
 * CapturedText, so options can be chained before captureToScan is called. Results reach the caller
 * through OnScanResultCallback, either as a TextScanResult or as an error string.
 */
package com.valdetra.datacapture.text.data

import android.graphics.Bitmap
import android.util.Size
import android.view.View
import com.google.android.material.slider.Slider
import com.ralbedex.scanner.ICameraScan

abstract class CapturedText : ICameraScan {

    companion object {
        /**
         * These companion values are vars rather than constants, so a reassignment anywhere
         * changes what every user of the class reads.
         */
        var SCAN_RESULT: String = "SCAN_RESULT"
        /**
         * Front lens is 0 and back lens is 1.
         */
        var LENS_FACING_FRONT = 0
        var LENS_FACING_BACK = 1
    }

    abstract fun bindSliderView(slider: Slider?): CapturedText

    abstract fun bindFlashlightView(flashlight: View?): CapturedText

    abstract fun setVibrate(vibrate: Boolean): CapturedText

    abstract fun setPlayBeep(playBeep: Boolean): CapturedText

    abstract fun setBeepSoundResource(rawId: Int): CapturedText

    abstract fun setAutoFlashlight(autoFlashlight: Boolean): CapturedText

    abstract fun setAutoExposure(AutoExposure: Boolean): CapturedText

    abstract fun setIsContinuousScan(isContinuous: Boolean): CapturedText

    abstract fun captureToScan()

    abstract fun updateConfidenceValue(value : Float) : CapturedText

    abstract fun setDebugMode(value : Boolean) : CapturedText

    abstract fun setOnScanResultCallback(textScanResult: OnScanResultCallback): CapturedText

    abstract fun setCameraResolution(size : Size) : CapturedText

    /**
     * The caller registers this listener through setOnScanResultCallback. A success delivers the
     * parsed fields, and a failure delivers only a message string.
     */
    interface OnScanResultCallback {
        fun onScanResultSuccess(result: TextScanResult)
        fun onScanResultFailure(error: String)
    }

    /**
     * Every field defaults to null, so a result can hold just the fields that a given document
     * yields. Because this is a data class, equals, hashCode and copy still cover all thirteen
     * fields.
     */
    data class TextScanResult(
        var dob : String? = null,
        var uniqueId : String? = null,
        var name : String? = null,
        var sex : String? = null,
        var year : String? = null,
        var address : String? = null,
        var frontImage : Bitmap? = null,
        var backImage : Bitmap? = null,
        var profileImage : Bitmap? = null,
        var fathername : String? = null,
        var dateOfIssue : String? = null,
        var validTill : String? = null,
        var bloodGroup : String? = null) {

        // Keeps the default Object string form instead of listing the fields
        override fun toString(): String {
            return super.toString()
        }
    }

}
