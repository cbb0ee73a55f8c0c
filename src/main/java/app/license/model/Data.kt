/*
 * Holds the licence fields that Gson maps from snake_case JSON keys; LicenseViewModel stores them
 * only when package_name matches.
 */
package app.license.model

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("expiry_date") val expiry_date: String,
        @SerializedName("expiry_message") val expiry_message: String,
        @SerializedName("package_name") val package_name: String,
        @SerializedName("restrict_scan") val restrict_scan: Boolean
)
