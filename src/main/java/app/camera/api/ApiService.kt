package app.camera.api

import app.license.model.ExpiryModel
import app.scan.model.UploadSuccessResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

/**
 * All paths below resolve against the base URL given at build time.
 */
interface ApiService {
    /**
     * No leading slash, so the path is appended to the base URL's path rather than the host root.
     */
    @GET("licence")
    fun getLicence(): Call<ExpiryModel>

    /**
     * JvmSuppressWildcards stops Kotlin emitting a wildcard type for the map value, which Retrofit
     * rejects for a part map.
     */
    @Multipart
    @POST("upload")
    fun upload(
        @Part file: MultipartBody.Part,
        @PartMap data: Map<String?, @JvmSuppressWildcards RequestBody?>
    ): Call<UploadSuccessResponse>

    companion object {
        /**
         * The server address: the system property `sdk.server.url` when it is set (a server on
         * this machine, for runs and tests), else the given default.
         */
        fun baseUrl(default: String): String = System.getProperty("sdk.server.url") ?: default
    }
}
