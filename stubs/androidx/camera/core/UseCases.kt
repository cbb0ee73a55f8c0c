// Stand-ins for the CameraX core classes the project calls (there is no camera device here; the
// frames come from ProcessCameraProvider's stand-in camera).
@file:JvmName("Futures")

package androidx.camera.core

import android.graphics.Bitmap
import android.util.Range
import android.util.Rational
import android.util.Size
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

abstract class UseCase

class Preview : UseCase() {
    /** Stand-in: receives each frame as a bitmap instead of a Surface. */
    fun interface SurfaceProvider { fun onFrame(frame: Bitmap) }

    @Volatile @JvmField var surfaceProvider: SurfaceProvider? = null
    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        /**
         * The size is ignored; CameraX picks the stream size by it.
         */
        fun setTargetResolution(size: Size) = this
        fun build() = Preview()
    }
}

class ImageAnalysis : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    @Volatile @JvmField var analyzer: Analyzer? = null
    @Volatile @JvmField var executor: Executor? = null
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }

    class Builder {
        fun setTargetResolution(size: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

class ImageCapture : UseCase() {
    class Builder { fun build() = ImageCapture() }
}

class UseCaseGroup(val useCases: List<UseCase>, val viewPort: ViewPort?) {
    class Builder {
        private val useCases = ArrayList<UseCase>()
        private var viewPort: ViewPort? = null
        fun addUseCase(useCase: UseCase) = apply { useCases.add(useCase) }
        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun build() = UseCaseGroup(useCases, viewPort)
    }
}

class ViewPort(val aspectRatio: Rational)

class CameraSelector {
    class Builder { fun build() = CameraSelector() }
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class MeteringPoint(val x: Float, val y: Float)

open class MeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction(val meteringPoint: MeteringPoint) {
    class Builder(private val point: MeteringPoint) { fun build() = FocusMeteringAction(point) }
}

/** One fixed device range, 1x..8x. */
class ZoomState(val zoomRatio: Float, val linearZoom: Float) {
    val minZoomRatio get() = MIN
    val maxZoomRatio get() = MAX

    // CameraX's mapping: linear zoom moves the crop width linearly between the two ratios.
    companion object {
        const val MIN = 1f
        const val MAX = 8f
        fun ofRatio(ratio: Float) = ratio.coerceIn(MIN, MAX).let { ZoomState(it, (1 / it - 1 / MIN) / (1 / MAX - 1 / MIN)) }
        fun ofLinear(linear: Float) = linear.coerceIn(0f, 1f).let { ZoomState(1 / (1 / MIN + it * (1 / MAX - 1 / MIN)), it) }
    }
}

/** The compensation range, -12..12 unless a test gives the device another. */
class ExposureState {
    val isExposureCompensationSupported = true
    @Volatile var exposureCompensationRange: Range<Int> = Range(-12, 12)
    @Volatile var exposureCompensationIndex = 0
}

/** Keeps the zoom, torch and exposure it is given; CameraInfo reports them. */
class CameraControl(private val info: CameraInfo) {
    /**
     * Out-of-range values are clamped and the future succeeds; CameraX fails it with
     * IllegalArgumentException and leaves the zoom unchanged.
     */
    fun setZoomRatio(ratio: Float) = done<Void?>(null).also { info.zoom.set(ZoomState.ofRatio(ratio)) }
    fun setLinearZoom(linearZoom: Float) = done<Void?>(null).also { info.zoom.set(ZoomState.ofLinear(linearZoom)) }
    fun enableTorch(torch: Boolean) = done<Void?>(null).also { info.torch.set(if (torch) TorchState.ON else TorchState.OFF) }
    /** Like CameraX, an index outside the range is refused and the index stays as it was. */
    fun setExposureCompensationIndex(index: Int): ListenableFuture<Int> {
        // The future completes with the old index; CameraX fails it with IllegalArgumentException.
        if (index in info.exposure.exposureCompensationRange) info.exposure.exposureCompensationIndex = index
        return done(info.exposure.exposureCompensationIndex)
    }
    fun startFocusAndMetering(action: FocusMeteringAction) = done<Void?>(null)
}

/** An already completed future (CameraX's Futures.immediateFuture). */
fun <V> done(value: V): ListenableFuture<V> = object : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun cancel(mayInterrupt: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    override fun get() = value
    override fun get(timeout: Long, unit: TimeUnit) = value
}
