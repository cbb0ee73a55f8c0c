/*
 * Runs three parts of the SDK in turn on one activity and prints what they report. First a barcode
 * session runs on the camera view for about five seconds, then a text capture session on the
 * FlipView for about three, then MyWorker and BackgroundWorker for about two. Between the sessions
 * camera.frames is switched to the next folder and the earlier session is released first, so each
 * session plays only its own images. example.codes, example.documents and example.upload must be
 * set, because a null value makes System.setProperty or File throw NullPointerException; the two
 * configs default to ANY and IDCARD.
 */
package example

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.scan.overlay.FlipView
import com.obs.taskupload.worker.BackgroundWorker
import com.ralbedex.SFScanSession
import com.ralbedex.scanner.BarcodeReader
import com.ralbedex.scanner.DecodeConfig
import com.ralbedex.scanner.MyWorker
import com.ralbedex.scanner.model.OneOFManyCodesScanResults
import com.ralbedex.scanner.model.ScanResult
import com.valdetra.datacapture.text.SFTextCaptureSession
import com.valdetra.datacapture.text.capture.TextCaptureConfig
import com.valdetra.datacapture.text.data.CapturedText
import com.valdetra.sfbarcode.SFCameraView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * The example: an app's activity running the SDK under Robolectric, on the files named by
 * -Dexample.codes (a folder of images for the barcode camera), -Dexample.decode (a DecodeConfig),
 * -Dexample.documents (a folder of document images), -Dexample.document (a TextCaptureConfig) and
 * -Dexample.upload (an image to upload). It prints what the SDK reports.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Twenty 50 ms steps per second, idling the main looper at each, so run(5) is 100 steps.
     */
    private fun run(seconds: Int) = repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun example() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val cameraView = SFCameraView(activity, null)
        val flipView = FlipView(activity, null)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Width -1 is MATCH_PARENT; zero height with weight 1 splits the height evenly between
            // the two views.
            addView(cameraView, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(flipView, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        val server = StandInServer(File(activity.filesDir, "uploads").apply { mkdirs() })
        // BackgroundWorker reads this property as its upload server.
        System.setProperty("sdk.server.url", server.url)

        System.setProperty("camera.frames", System.getProperty("example.codes"))
        // valueOf throws IllegalArgumentException for a name that is not one of the constants.
        val scanner = SFScanSession.createScanSession(
            activity, cameraView, DecodeConfig.valueOf(System.getProperty("example.decode", "ANY"))
        ).setOnScanResultCallback(object : BarcodeReader.OnScanResultCallback {
            override fun onScanResultSuccess(result: ScanResult) = println("scan: ${result.format} ${result.text}")
            override fun onScanResultFailure(error: String) = println("scan failed: $error")
            override fun onBatchScanResultSuccess(result: ArrayList<ScanResult>) = println("batch: ${result.map { it.text }}")
            override fun onOneOfManyCodeResult(results: HashSet<OneOFManyCodesScanResults>) = println("one of many: $results")
            override fun onOneofManyCodeSelected(result: OneOFManyCodesScanResults) = println("selected: $result")
            override fun onOneofManyCodeRemoved(result: OneOFManyCodesScanResults) = println("removed: $result")
        })
        scanner.startCamera()
        run(5)
        val message = cameraView.children.filterIsInstance<TextView>().single()
        // The message text is printed only while it is shown.
        println("SFCameraView shows: " + if (message.visibility == View.VISIBLE) message.text else "(no message)")
        scanner.release()

        System.setProperty("camera.frames", System.getProperty("example.documents"))
        val reader = SFTextCaptureSession.createScanSession(
            activity, flipView, TextCaptureConfig.valueOf(System.getProperty("example.document", "IDCARD"))
        ).setOnScanResultCallback(object : CapturedText.OnScanResultCallback {
            override fun onScanResultSuccess(result: CapturedText.TextScanResult) =
                println("text: name=${result.name} dob=${result.dob} id=${result.uniqueId} address=${result.address}")
            // The set makes each distinct error print only once, however often it is reported.
            val failures = HashSet<String>()
            override fun onScanResultFailure(error: String) { if (failures.add(error)) println("text failed: $error") }
        })
        reader.startCamera()
        run(3)
        reader.release()

        // Set up only now, just before the workers are enqueued, so the work runs synchronously on
        // the enqueuing thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val upload = File(System.getProperty("example.upload"))
        // The worker deletes the file it uploads, so it gets a copy in the cache and the given
        // image is kept.
        val copy = File(activity.cacheDir, upload.name).apply { writeBytes(upload.readBytes()) }
        val requests = listOf(
            OneTimeWorkRequestBuilder<MyWorker>().build(),
            OneTimeWorkRequestBuilder<BackgroundWorker>()
                .setInputData(workDataOf("imgPath" to copy.path, "userId" to "example", "useCase" to "demo")).build()
        )
        WorkManager.getInstance(activity).enqueue(requests)
        run(2)
        // Prints each request's worker class with the state its work reached.
        requests.forEach { println("${it.workSpec.workerClassName}: ${WorkManager.getInstance(activity).getWorkInfoById(it.id).get()!!.state}") }
        shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .forEach { println("notification: ${it.extras.getString("android.text")}") }
        // The folder was created along with the server, so list() does not give null here.
        println("upload server stored: ${File(activity.filesDir, "uploads").list()!!.toList()}, local copy deleted: ${!copy.exists()}")
        server.close()
    }
}
