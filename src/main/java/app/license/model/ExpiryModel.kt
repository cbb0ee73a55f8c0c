/*
 * Wraps one licence Data with fallback expiry days and message.
 */
package app.license.model

data class ExpiryModel(
        val data: Data,
        val default_expiry: Int,
        val default_expiry_message: String,
        val sdk_version: String
)
