// Stand-in for CameraX's ProcessCameraProvider and the camera device: while bound and the owner is
// STARTED, it plays the PNG/JPEG files of the folder named by the system property camera.frames
// (sorted by name, looping) to the Preview and, as YUV_420_888 ImageProxies, to the analyzer, the
// next frame only once the last is closed (STRATEGY_KEEP_ONLY_LATEST), cropped to the viewport
// of the group that was bound.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import androidx.camera.core.*
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

class ProcessCameraProvider private constructor() {
    private val camera = Camera()
    private var bound = CopyOnWriteArrayList<UseCase>()
    private var frames: Thread? = null
    private var owner: LifecycleOwner? = null
    @Volatile private var viewPort: ViewPort? = null

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup) =
        bindToLifecycle(owner, selector, *group.useCases.toTypedArray()).also { viewPort = group.viewPort }

    /**
     * The selector is ignored and no main-thread check is made; CameraX chooses the camera by the
     * selector and requires the main thread.
     */
    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
        if (owner !== this.owner) unbindAll() // the one device serves the last owner that binds
        this.owner = owner
        bound.addAll(useCases.filterNotNull())
        if (frames == null) {
            val useCaseList = bound
            frames = Thread({ play(owner, useCaseList) }, "camera-frames").apply { isDaemon = true; start() }
        }
        return camera
    }

    @Synchronized
    fun unbindAll() {
        bound.clear()
        bound = CopyOnWriteArrayList()
        viewPort = null
        frames?.interrupt()
        frames = null
    }

    private fun play(owner: LifecycleOwner, useCases: List<UseCase>) {
        val files = System.getProperty("camera.frames")?.let { File(it).listFiles() }
            ?.filter { it.name.lowercase().matches(Regex(".*\\.(png|jpe?g)")) }?.sortedBy { it.name }
        if (files.isNullOrEmpty()) return
        var n = 0
        try {
            while (!Thread.currentThread().isInterrupted) {
                val state = owner.lifecycle.currentState
                if (state == Lifecycle.State.DESTROYED) return
                if (!state.isAtLeast(Lifecycle.State.STARTED)) { Thread.sleep(20); continue }
                val frame = BitmapFactory.decodeFile(files[n++ % files.size].path)
                useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onFrame(frame) }
                val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull { it.analyzer != null }
                if (analysis == null) { Thread.sleep(33); continue }
                val analyzer = analysis.analyzer!!
                val closed = Semaphore(0)
                val image = ImageProxy(frame, viewPort?.aspectRatio) { closed.release() }
                analysis.executor!!.execute { analyzer.analyze(image) }
                closed.acquire()
            }
        } catch (unbound: InterruptedException) { // unbindAll stops the frames
        }
    }

    companion object {
        private val instance = ProcessCameraProvider()
        @JvmStatic fun getInstance(context: Context) = done(instance)
    }
}
