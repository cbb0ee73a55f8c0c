/*
 * Robolectric tests of the licence flow. The session's licence request goes to a local server that
 * refuses it. The tests check what lands in the datastore preferences, the message the camera view
 * shows, and that no code is reported while the licence is expired. init points ApiService at the
 * server and has the camera play a QR code. stop releases the scanner, clears the camera.frames
 * property and closes the server.
 */
package com.ralbedex

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import app.camera.zoom.BarcodeCameraScanner
import app.license.model.Data
import app.license.model.ExpiryModel
import com.google.zxing.BarcodeFormat
import com.ralbedex.scanner.DecodeConfig
import com.valdetra.sfbarcode.SFCameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val activity = newActivity()
    private val server = StandInServer(activity.cacheDir)
    private val view = SFCameraView(activity, null).also { activity.setContentView(it) }
    private val message = view.children.filterIsInstance<TextView>().single()
    private val callback = RecordingCallback()
    private val results = callback.results

    init {
        // This is set before any session exists, so ApiService.baseUrl returns the server's URL
        // for the request.
        System.setProperty("sdk.server.url", server.url)
        // The stand-in camera plays a QR code, which an expired licence must leave unread.
        playOnCamera(activity.cacheDir, codeBitmap("licensed?", BarcodeFormat.QR_CODE, 300, 300))
    }

    @After
    fun stop() {
        scanner?.release()
        System.clearProperty("camera.frames")
        server.close()
    }

    /**
     * The scanner's licence handling writes to this file; the tests read its keys directly.
     */
    private val prefs = activity.getSharedPreferences("ralbedex_datastore", Context.MODE_PRIVATE)

    /** A started session, once the stand-in server has refused its licence request. */
    private var scanner: BarcodeCameraScanner? = null

    private fun startedSession(): BarcodeCameraScanner {
        val scanner = SFScanSession.createScanSession(activity, view, DecodeConfig.ANY)
            .setOnScanResultCallback(callback) as BarcodeCameraScanner
        this.scanner = scanner
        scanner.startCamera()
        // default_expiryday appearing marks the point where the refused request has been handled.
        waitFor { prefs.contains("default_expiryday") }
        return scanner
    }

    @Test
    fun refusedLicenceFallsBackToTheExpiredTrial() {
        startedSession()
        // The fallback stores 30 trial days.
        assertEquals(30, prefs.getInt("default_expiryday", 0))
        // The message must match the stored expiry_message before the exact text is checked.
        waitFor { message.visibility == View.VISIBLE && message.text == prefs.getString("expiry_message", "") }
        assertEquals("The scanner SDK licence validation failed. Your licence key has expired!", message.text)
        // Frames keep arriving for 300 ms, yet results must stay empty.
        idleFor(300)
        assertEquals(emptyList<String>(), results)
    }

    @Test
    fun viewsBuiltInCodeShowTheMessageToo() {
        // Both constructors without an AttributeSet must build the message TextView too.
        for (built in listOf(SFCameraView(activity), SFCameraView(activity, null, 0))) {
            built.setExpiredVisibility(true, "Licence over")
            val text = built.children.filterIsInstance<TextView>().single()
            waitFor { text.visibility == View.VISIBLE }
            assertEquals("Licence over", text.text)
        }
    }

    @Test
    fun storedLicenceForThisPackageGivesItsMessage() {
        val scanner = startedSession()
        // The record names this test app's package, so it is stored and its message replaces the
        // trial one, while scanning stays blocked.
        scanner.sharedPreferenceViewModel.updateExpiry(
            ExpiryModel(Data("01/31/2020", "Licence ended in January 2020", "com.ralbedex.demo", true), 90, "", "1"),
            activity.packageName
        )
        waitFor { message.text == "Licence ended in January 2020" && message.visibility == View.VISIBLE }
        assertTrue(results.isEmpty())
    }

    @Test
    fun licenceForAnotherPackageIsNotStored() {
        val scanner = startedSession()
        scanner.sharedPreferenceViewModel.updateExpiry(
            ExpiryModel(Data("01/31/2099", "Other app", "com.other.app", false), 90, "", "1"),
            activity.packageName
        )
        // A null default that reads back as "" shows that expiry_date exists but holds nothing.
        // The record for another package changed neither key.
        assertEquals("", prefs.getString("expiry_date", null))
        assertEquals(30, prefs.getInt("default_expiryday", 0))
    }
}
