/*
 * Robolectric tests of two WorkManager workers: MyWorker, which posts a trial reminder according
 * to the days since install, and BackgroundWorker, which uploads a file to the server named by
 * sdk.server.url. The init block points that property at a local server that stores received files
 * under cache/received. It also sets up the test WorkManager, both before any test runs.
 */
package com.ralbedex

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.obs.taskupload.worker.BackgroundWorker
import com.ralbedex.demo.R
import com.ralbedex.scanner.MyWorker
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandInServer(File(context.cacheDir, "received").apply { mkdirs() })

    init {
        System.setProperty("sdk.server.url", server.url)
        // With a SynchronousExecutor the work runs on the enqueuing thread, so
        // enqueue(...).result.get() returns after the worker has finished.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun stop() = server.close()

    private fun reminderAfter(days: Int): String? {
        // 24L makes the product a Long: 31 days is 2,678,400,000 ms, past Int's 2,147,483,647.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime =
            System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        val request = OneTimeWorkRequestBuilder<MyWorker>().build()
        WorkManager.getInstance(context).enqueue(request).result.get()
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!.state)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // singleOrNull gives null both when there is no notification and when there is more than
        // one.
        val notification = shadowOf(manager).allNotifications.singleOrNull() ?: return null
        assertEquals(R.drawable.notification_tile_bg, notification.smallIcon.resId)
        assertEquals("RalbeDex_channel_id", manager.getNotificationChannel(notification.channelId)!!.id)
        // Cleared so the next call in the same test sees only its own notification.
        manager.cancelAll()
        return notification.extras.getString("android.text")
    }

    @Test
    fun trialReminderFollowsTheDaysSinceInstall() {
        // Day 28 posts nothing; days 29, 30 and 31 each post one, with a different text each.
        assertEquals(null, reminderAfter(28))
        assertTrue(reminderAfter(29)!!.contains("expire in next two days"))
        assertTrue(reminderAfter(30)!!.contains("expire Today"))
        assertTrue(reminderAfter(31)!!.contains("has expired"))
    }

    private fun upload(file: File): ListenableWorker.Result =
        TestListenableWorkerBuilder<BackgroundWorker>(context)
            .setInputData(workDataOf("imgPath" to file.path, "userId" to "user-7", "useCase" to "shelf"))
            .build().doWork()

    @Test
    fun uploadReachesTheServerAndDeletesTheLocalFile() {
        // 3000 bytes of wrapping values, so the byte-for-byte comparison below catches any change
        // on the way.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(context.cacheDir, "shot.jpg").apply { writeBytes(bytes) }
        val result = upload(file)
        assertEquals(ListenableWorker.Result.Success::class.java, result.javaClass)
        // The worker's output carries the server's reply, which must hold status 200.
        assertTrue(result.outputData.getString("uploadsuccess")!!.contains("\"status\":200"))
        assertFalse(file.exists())
        assertTrue(bytes.contentEquals(File(context.cacheDir, "received/shot.jpg").readBytes()))
        // The other input fields reach the server as sent; imgPath is not among them.
        assertEquals(mapOf("userId" to "user-7", "useCase" to "shelf"), server.fields)
    }

    @Test
    fun failedUploadFailsTheWorkAndKeepsTheLocalFile() {
        server.failUploads = true
        val file = File(context.cacheDir, "kept.jpg").apply { writeText("image") }
        assertEquals(ListenableWorker.Result.Failure::class.java, upload(file).javaClass)
        // The server saw exactly one upload attempt, and the failure leaves the file in place.
        assertEquals(1, server.uploads)
        assertTrue(file.exists())
        // No server listens there: the transport fails.
        System.setProperty("sdk.server.url", "http://127.0.0.1:1/")
        assertEquals(ListenableWorker.Result.Failure::class.java, upload(file).javaClass)
        assertTrue(file.exists())
    }
}
