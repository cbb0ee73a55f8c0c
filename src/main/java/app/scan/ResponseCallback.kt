/*
 * Handles the licence expiry response. A 200 response with a body stores the new expiry through
 * the host's view model on an IO coroutine. Any other code, an empty body or a failed call falls
 * back to the host's validateLicence.
 */
package app.scan

import androidx.lifecycle.coroutineScope
import app.license.model.ExpiryModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ResponseCallback(private val cameraFragment: ScanHost) :
    Callback<ExpiryModel> {

    override fun onResponse(
        call: Call<ExpiryModel>,
        response: Response<ExpiryModel>
    ) {
        if (response.code() == 200)
            cameraFragment.mLifecycleOwner.lifecycle.coroutineScope.launch(
                Dispatchers.IO + cameraFragment.exceptionHandler
            ) {
                val body = response.body()

                body ?: return@launch cameraFragment.validateLicence()

                // The !! throws when the host has no activity, and the exception then goes to the
                // host's exception handler instead of crashing the call.
                val packageName = cameraFragment.fragmentActivity?.packageName!!

                cameraFragment.sharedPreferenceViewModel.updateExpiry(body, packageName)
            }
        else
            cameraFragment.validateLicence()
    }

    override fun onFailure(call: Call<ExpiryModel>, t: Throwable) {
        cameraFragment.validateLicence()
    }
}
