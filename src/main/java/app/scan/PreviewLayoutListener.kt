/*
 * Waits until the preview has been laid out with a nonzero size, then starts the camera provider
 * on its host and detaches itself.
 */
package app.scan

import android.util.Log
import android.view.View
import android.view.View.OnLayoutChangeListener

internal class PreviewLayoutListener(
    private val host: ScanHost
) : OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (v.width > 0 && v.height > 0) {
            Log.v(
                "PreviewView",
                "width: ${host.mPreviewView.width} height: ${host.mPreviewView.height}"
            )
            host.startCameraProvider()
            // Removed after the first start, so later layouts never bind the camera again.
            v.removeOnLayoutChangeListener(this)
        }
    }
}
