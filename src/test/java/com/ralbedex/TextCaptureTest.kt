/*
 * Robolectric tests of the text capture session that SFTextCaptureSession builds on a FlipView.
 * They cover an ID card read front then back, passport machine-readable lines parsed into fields,
 * and the failure reported once the trial has expired. session() wires a callback that appends to
 * results and failures and keeps the session so that release() can free it after each test. Every
 * test must therefore call session() before the lateinit field is read.
 */
package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.scan.DefaultCameraScan
import app.scan.overlay.FlipView
import com.valdetra.datacapture.text.SFTextCaptureSession
import com.valdetra.datacapture.text.capture.TextCaptureConfig
import com.valdetra.datacapture.text.data.CapturedText
import com.valdetra.datacapture.text.data.CapturedText.TextScanResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextCaptureTest {
    private val activity = newActivity()
    private val flipView = FlipView(activity).also { activity.setContentView(it) }
    private val results = ArrayList<TextScanResult>()
    private val failures = ArrayList<String>()
    private lateinit var session: DefaultCameraScan

    private fun session(config: TextCaptureConfig): DefaultCameraScan {
        session = SFTextCaptureSession.createScanSession(activity, flipView, config)
            .setOnScanResultCallback(object : CapturedText.OnScanResultCallback {
                override fun onScanResultSuccess(result: TextScanResult) { results.add(result) }
                override fun onScanResultFailure(error: String) { failures.add(error) }
            }) as DefaultCameraScan
        return session
    }

    @After
    fun release() = session.release()

    /** A card of the ID card's shape with [lines] printed on it. */
    private fun card(vararg lines: String): Bitmap {
        val bitmap = Bitmap.createBitmap(1284, 810, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f; color = Color.BLACK }
        // Baselines start at y 200 and step down 70 px, so five lines end at y 480, all starting
        // at x 160.
        lines.forEachIndexed { i, line -> Canvas(bitmap).drawText(line, 160f, 200f + 70 * i, paint) }
        return bitmap
    }

    @Test
    fun idCardIsReadFrontThenBackAndReportedOnce() {
        val scanner = session(TextCaptureConfig.IDCARD)
        scanner.readText(card("Name: RAVI KUMAR", "Father's Name: SURESH KUMAR", "DOB: 14/03/1990", "MALE", "4821 5932 1174"))
        // frontSide turning false marks that the front was accepted and the back is awaited; no
        // result is reported yet.
        waitFor { !scanner.frontSide }
        assertEquals(emptyList<TextScanResult>(), results)
        scanner.readText(card("Address:", "12 Park Street", "Kolkata 700016"))
        waitFor { results.isNotEmpty() }
        // Keeps idling for 300 ms so that a second report would show up before single() checks
        // there is only one.
        idleFor(300)
        val result = results.single()
        assertEquals("RAVI KUMAR", result.name)
        assertEquals("SURESH KUMAR", result.fathername)
        assertEquals("14/03/1990", result.dob)
        assertEquals("MALE", result.sex)
        assertEquals("4821 5932 1174", result.uniqueId)
        // The back's lines after "Address:" are joined with single spaces.
        assertEquals("12 Park Street Kolkata 700016", result.address)
        assertNotNull(result.frontImage)
        assertNotNull(result.backImage)
    }

    @Test
    fun passportMachineReadableLinesGiveItsFields() {
        val result = TextScanResult()
        session(TextCaptureConfig.PASSPORT).parseLines(
            listOf(
                "P<INDSHARMA<<PRIYA<ANJALI<<<<<<<<<<<<<<<<<<<",
                "K1234567<8IND8505127F3005128<<<<<<<<<<<<<<02"
            ),
            result
        )
        // In the first line "<<" splits the surname SHARMA from PRIYA<ANJALI, which is reported
        // given names first; the second line gives number K1234567, birth 850512 and expiry 300512
        // as YYMMDD with sex F, expected here as dd/MM/yyyy.
        assertEquals("PRIYA ANJALI SHARMA", result.name)
        assertEquals("FEMALE", result.sex)
        assertEquals("12/05/1985", result.dob)
        assertEquals("K1234567", result.uniqueId)
        assertEquals("12/05/2030", result.validTill)
    }

    @Test
    fun expiredTrialReportsTheLicenceMessageAndReadsNothing() {
        val scanner = session(TextCaptureConfig.PASSPORT)
        // Called with no camera started; with the trial expired, the PASSPORT session turns the
        // frame into a failure.
        scanner.processFrame(card("Name: RAVI KUMAR"))
        idleFor(300)
        assertEquals(1, failures.size)
        // Only checks that a message came, not its words.
        assertFalse(failures[0].isEmpty())
        assertEquals(emptyList<TextScanResult>(), results)
    }
}
