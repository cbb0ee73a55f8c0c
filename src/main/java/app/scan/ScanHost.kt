package app.scan

import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import app.license.store.LicenseViewModel
import kotlinx.coroutines.CoroutineExceptionHandler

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
}
