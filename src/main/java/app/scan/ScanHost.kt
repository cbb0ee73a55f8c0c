/*
 * Gives the barcode and the text capture scanners one shared licence flow. requestLicence observes
 * connectivity for the owner's lifecycle. On each online event it builds an HTTP client and a
 * Retrofit service and enqueues a licence request, and ResponseCallback handles the answer with
 * this host. On each offline event it falls back to validateLicence.
 */
package app.scan

import androidx.camera.view.PreviewView
import app.camera.api.ApiService
import app.camera.net.InternetManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import app.license.store.LicenseViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * What PreviewLayoutListener and ResponseCallback use of the scanner that owns them, so that one
 * listener and one callback serve the barcode and the text capture scanners.
 */
interface ScanHost {
    val mPreviewView: PreviewView
    val mLifecycleOwner: LifecycleOwner
    val exceptionHandler: CoroutineExceptionHandler
    val fragmentActivity: FragmentActivity?
    val sharedPreferenceViewModel: LicenseViewModel
    fun startCameraProvider()
    fun validateLicence()

    /** Asks the licence server for the licence whenever the device comes online. */
    fun requestLicence(internetManager: InternetManager) {
        // observe ties the observer to mLifecycleOwner. A late observer still receives the latest
        // posted event, so the state posted by start() is not missed.
        internetManager.monitor.connectivity.observe(mLifecycleOwner) { event ->
            if (event.connected) {
                val interceptor = HttpLoggingInterceptor()
                // NONE keeps the interceptor in the chain but logs nothing.
                interceptor.level = HttpLoggingInterceptor.Level.NONE
                val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build()
                // ApiService.baseUrl prefers the sdk.server.url system property, which lets tests
                // send the request to a local server.
                val apiService = Retrofit.Builder()
                    .baseUrl(ApiService.baseUrl("https://licence-service.example"))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
                // A fresh client and service are built for every online event, and enqueue runs
                // the call off the main thread.
                apiService.getLicence().enqueue(ResponseCallback(this))
            } else {
                validateLicence()
            }
        }
    }
}
