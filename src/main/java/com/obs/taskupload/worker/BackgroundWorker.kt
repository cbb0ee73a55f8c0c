/*
 * Uploads one image in the background as a WorkManager job. doWork builds an OkHttp client and a
 * Retrofit ApiService, then reads userId, useCase and imgPath from the input data. It sends the
 * file and the two text fields as one multipart request. The call runs with execute, and its
 * response or IOException goes straight to a DownloadCallback that receives this worker and the
 * file. uploadResult is read only after that callback returns, and it decides whether the work
 * succeeds.
 */
package com.obs.taskupload.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.Gson
import app.download.DownloadCallback
import app.scan.model.UploadSuccessResponse
import app.camera.api.ApiService
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class BackgroundWorker(context: Context, workerParameters: WorkerParameters): Worker(context,workerParameters) {

    /**
     * A non-null value after the callback means success; nothing else in doWork assigns it.
     */
    var uploadResult: UploadSuccessResponse? = null
    var userId:String? = ""
    var useCase:String? = ""
    var imagePath:String? = ""

    override fun doWork(): Result {

        // Level NONE makes the interceptor log nothing.
        var interceptor=HttpLoggingInterceptor()
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE)

        // execute blocks this thread, so these timeouts limit how long the upload can hold the
        // worker.
        val client =
            OkHttpClient.Builder()

                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor).build()

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(ApiService.baseUrl("http://203.0.113.10:8501"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit.create(ApiService::class.java)

        userId = inputData.getString("userId")
        useCase = inputData.getString("useCase")
        imagePath = inputData.getString("imgPath")

        var imageFile = File(imagePath)

        try {

            val map: MutableMap<String?, RequestBody?> = HashMap()

            var requestFile = RequestBody.create(MediaType.parse("image/*"), imageFile)
            // The file goes in a form part named "file" that carries the file's own name.
            var body = MultipartBody.Part.createFormData("file", imageFile.name, requestFile)
            var userIdPart = RequestBody.create(MediaType.parse("text/plain"),userId)
            var useCasePart = RequestBody.create(MediaType.parse("text/plain"),useCase)

            map["userId"] = userIdPart
            map["useCase"] = useCasePart

            // The upload runs here, on the worker's thread, so the result below is the server's.
            val call = apiService.upload(body,map)
            val callback = DownloadCallback(this,imageFile)
            try {
                callback.onResponse(call, call.execute())
            } catch (e: IOException) {
                // Only IOException is routed to onFailure; any other exception reaches the outer
                // catch, and the work fails.
                callback.onFailure(call, e)
            }
        }
        catch (e:Exception){
            // A request that can't be built (a missing input) fails and keeps the image.
            return Result.failure()
        }


        // Data holds no objects, so the server's answer is passed on as its JSON.
        val outputData = workDataOf("uploadsuccess" to Gson().toJson(uploadResult))
        // Output data is attached to both results; a null uploadResult is serialized as the JSON
        // text null.
        return if (uploadResult != null) Result.success(outputData) else Result.failure(outputData)
    }

    /**
     * This is set near the start of each doWork call; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var apiService: ApiService


}
