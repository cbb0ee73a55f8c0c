/*
 * Builds a text-capture scan session by passing the activity, preview view and document config to
 * DefaultCameraScan, which is returned as a CapturedText.
 */
package com.valdetra.datacapture.text

import androidx.fragment.app.FragmentActivity
import app.scan.DefaultCameraScan
import app.scan.overlay.FlipView
import com.valdetra.datacapture.text.capture.TextCaptureConfig
import com.valdetra.datacapture.text.data.CapturedText

object SFTextCaptureSession {
    fun createScanSession(appContext : FragmentActivity, previewView : FlipView, textCaptureConfig : TextCaptureConfig): CapturedText {
        return DefaultCameraScan(appContext, previewView, textCaptureConfig)
    }
}
