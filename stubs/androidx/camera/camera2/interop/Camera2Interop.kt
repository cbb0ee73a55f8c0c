// Stand-in for CameraX's Camera2Interop: the stand-in camera has no capture requests, so the
// options are accepted and not used.
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest

object Camera2Interop {
    class Extender<T>(builder: Any) {
        /**
         * Ignores the key and value, unlike CameraX, which sets the option on the builder.
         */
        fun <V> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V) = this
    }
}
