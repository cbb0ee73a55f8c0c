package app.scan

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import androidx.lifecycle.Observer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class DefaultCameraScan internal constructor() {


    var licenceKey: String = ""

    var licenceErrorMessage: String = ""

    private var validityDays = 0

    class TouchForwarder : OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when(event?.action) {
            }
            // The event goes to the view's own handler. A null view reports the event as not
            // consumed.
            return v?.onTouchEvent(event) ?: false
        }
    }

    inner class TitleObserver : Observer<String> {
        override fun onChanged(title: String) {
            // Each emission replaces the stored key, so the last value wins.
            this@DefaultCameraScan.licenceKey = title
        }
    }

    inner class SubtitleObserver : Observer<String> {
        override fun onChanged(subtitle: String) {
            this@DefaultCameraScan.licenceErrorMessage = subtitle
        }
    }

    inner class FlagObserver : Observer<Boolean> {
        override fun onChanged(imageScan: Boolean) {
            // The flag is received but not acted on.
        }
    }

    inner class CountObserver : Observer<Int> {
        override fun onChanged(count: Int) {
            this@DefaultCameraScan.validityDays = count
        }
    }

    /**
     * This object is both the context key and the handler, so it can be added to a coroutine
     * context with plus.
     */
    internal class ErrorLogHandler : AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Exceptions with a null message are dropped without any log line.
            exception.message?.apply { Log.d("Error", this) }
        }
    }

}
