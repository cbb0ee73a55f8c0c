package app.download

import app.scan.model.UploadSuccessResponse
import com.obs.taskupload.worker.BackgroundWorker
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Deletes the local file once the upload has ended, unless the server answered with a code other
 * than 200.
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
            file.also { it.delete() }
        }
    }

    /**
     * On a transport failure the file is deleted too, so it cannot be retried from disk.
     */
    override fun onFailure(call: Call<UploadSuccessResponse>, t: Throwable) {
        file.also { it.delete() }
    }
}
