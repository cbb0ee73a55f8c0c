package app.scan.model

/**
 * Response of a successful upload.
 */
data class UploadSuccessResponse(
    val data: Any? = null,
    val message: String? = null,
    val status: Int = 0
)
