/*
 * Robolectric tests of three rules. The first is DateChecker's expiry decision, made from an
 * expiry date or, when the date is empty, from days since install against the trial length. The
 * second is OverlayPainter.drawGuide centring its cleared guide inside a dimmed surface. The third
 * is FlipView's flip turning through 180 degrees and ending at 0. A SurfaceHolder backed by a
 * bitmap lets drawGuide's output be read pixel by pixel.
 */
package com.ralbedex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import app.imaging.DateChecker
import app.scan.overlay.FlipView
import app.scan.overlay.OverlayPainter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val activity = newActivity()

    @Test
    fun expiryDateAndTrialDaysDecideExpiry() {
        // A date formatted as MM/dd/yyyy from the current time counts as not expired.
        val today = DateChecker.formatDate(System.currentTimeMillis(), "MM/dd/yyyy")!!
        assertTrue(DateChecker.isExpired(activity, 30, "01/31/2020"))
        assertFalse(DateChecker.isExpired(activity, 30, today))
        assertFalse(DateChecker.isExpired(activity, 30, "12/31/2099"))
        // Robolectric reports the install time as 0, decades ago: the trial is over.
        assertTrue(DateChecker.isExpired(activity, 30, ""))
        // An install time exactly 30 days back gives daysSinceInstall 30, which is not expired
        // with 30 trial days but is with 29.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).firstInstallTime =
            System.currentTimeMillis() - 30 * 24L * 60 * 60 * 1000
        assertEquals(30L, DateChecker.daysSinceInstall(activity))
        assertFalse(DateChecker.isExpired(activity, 30, ""))
        assertTrue(DateChecker.isExpired(activity, 29, ""))
    }

    /** A holder whose canvas draws into [bitmap]. */
    private class BitmapHolder(val bitmap: Bitmap) : SurfaceHolder {
        /**
         * Every lock returns a new Canvas on the same bitmap, so all drawing stays in it.
         */
        override fun lockCanvas() = Canvas(bitmap)
        override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
        override fun addCallback(callback: SurfaceHolder.Callback) {}
        override fun removeCallback(callback: SurfaceHolder.Callback) {}
        override fun isCreating() = false
        @Deprecated("") override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun getSurface(): Surface? = null
    }

    @Test
    fun guideIsCentredForOddPercents() {
        val bitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)
        OverlayPainter.drawGuide(BitmapHolder(bitmap), 31, 25, true)
        // Row 300 is the vertical middle of the 600 px bitmap, and its white pixels are the
        // guide's border.
        val white = (0 until 1000).filter { bitmap.getPixel(it, 300) == Color.WHITE }
        // The border is as far from the left edge (125 px) as from the right one.
        assertEquals(1000f, (white.first() + white.last() + 1).toFloat(), 1f)
        assertEquals(0, Color.alpha(bitmap.getPixel(500, 300))) // the guide is cleared
        assertNotEquals(0, Color.alpha(bitmap.getPixel(50, 300))) // the rest is dimmed
    }

    @Test
    fun flipAnimationTurnsTheViewAndEndsFacingTheUser() {
        val turns = ArrayList<Float>()
        // The override records every angle the animation sets.
        val flipView = object : FlipView(activity, null) {
            override fun setRotationY(rotationY: Float) {
                turns.add(rotationY)
                super.setRotationY(rotationY)
            }
        }
        activity.setContentView(flipView)
        flipView.playFlipAnimation(activity)
        // Idling the main looper for a second runs the animation to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One recorded angle must be exactly 180, and the view must finish back at 0.
        assertTrue(turns.contains(180f))
        assertEquals(0f, flipView.rotationY)
    }
}
