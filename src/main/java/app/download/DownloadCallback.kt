package app.download

import app.scan.model.UploadSuccessResponse
import com.obs.taskupload.worker.BackgroundWorker
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Deletes the local file once the server has answered 200; after any other answer or a transport
 * failure the file is kept, so the upload can be tried again.
 */
class DownloadCallback(val worker: BackgroundWorker, val file: File) : Callback<UploadSuccessResponse> {
    override fun onResponse(
        call: Call<UploadSuccessResponse>,
        response: Response<UploadSuccessResponse>
    ) {
        // For non-2xx responses Retrofit leaves body() null, so uploadResult is overwritten with
        // null on server errors.
        worker.uploadResult = response.body()
        if (response.code() == 200) {
            file.delete()
        }
    }

    /** On a transport failure there is no answer, and the file stays for another try. */
    override fun onFailure(call: Call<UploadSuccessResponse>, t: Throwable) {
        worker.uploadResult = null
    }
}
