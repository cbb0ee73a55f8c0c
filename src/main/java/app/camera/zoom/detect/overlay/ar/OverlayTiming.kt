package app.camera.zoom.detect.overlay.ar

import android.os.SystemClock

/** When rendering started, on the uptime clock. */
class OverlayTiming(val startMs: Long = SystemClock.uptimeMillis())
