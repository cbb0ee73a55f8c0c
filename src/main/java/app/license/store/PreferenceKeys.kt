/*
 * Pairs each licence preference key with the default that PreferenceLiveData returns while the key
 * is unsaved.
 */
package app.license.store

object PreferenceKeys {
    val expiryDateKey = "expiry_date" to ""
    val expiryMessageKey = "expiry_message" to "The Vistaread SDK licence validation failed. Your licence key has expired!"
    val defaultExpiryDayKey = "default_expiryday" to 30
    val restrictScanKey = "restrict_scan" to true
}
