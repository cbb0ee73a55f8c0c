/*
 * Keeps licence expiry settings in SharedPreferences and exposes each one as observable LiveData.
 * initPreferences must run before updateExpiry or savePackageData, because both read lateinit
 * fields that only it sets. updateExpiry checks that the licence was issued for the calling
 * package, then savePackageData writes all four values in one edit, so active observers of the
 * matching PreferenceLiveData receive the new values.
 */
package app.license.store

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import app.license.model.Data
import app.license.model.ExpiryModel
import app.license.store.PreferenceKeys.defaultExpiryDayKey
import app.license.store.PreferenceKeys.expiryDateKey
import app.license.store.PreferenceKeys.expiryMessageKey
import app.license.store.PreferenceKeys.restrictScanKey
import app.qrcode.createPreferenceLiveData

class LicenseViewModel : ViewModel() {

    /**
     * The edits in savePackageData are written to this instance, the same one that backs the four
     * LiveData fields.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var DS_EXP_DATE: PreferenceLiveData<String>
    lateinit var DS_EXP_MESSAGE: PreferenceLiveData<String>
    lateinit var DS_DEFAULT_EXPDAY: PreferenceLiveData<Int>
    lateinit var DS_RESTRICT_SCAN: PreferenceLiveData<Boolean>

    fun initPreferences(
            sharedPreferences: SharedPreferences
    ) {
        this.sharedPreferences = sharedPreferences
        DS_EXP_DATE = createPreferenceLiveData(sharedPreferences, expiryDateKey)
        DS_EXP_MESSAGE = createPreferenceLiveData(sharedPreferences, expiryMessageKey)
        DS_DEFAULT_EXPDAY = createPreferenceLiveData(sharedPreferences, defaultExpiryDayKey)
        DS_RESTRICT_SCAN = createPreferenceLiveData(sharedPreferences, restrictScanKey)
    }

    fun updateExpiry(expiryModel: ExpiryModel, packageName: String) {

        val packageData = expiryModel.data
        val packages = run {
            mutableListOf<String>()
        }
        packages.add(packageData.package_name)
        // Only store the licence data when it was issued for this package
        val filterPackage = packages.filter { s -> packageName.contains(s) }
        // contains is a substring test, so package_name "com.example" matches packageName
        // "com.example.app"; with no match nothing is written and the earlier values stay.
        if (filterPackage.isNotEmpty()) {
            savePackageData(packageData, expiryModel.default_expiry)
        }

    }


    /**
     * Keys are read from the LiveData fields, so this fails before initPreferences; apply()
     * updates memory at once and writes to disk in the background.
     */
    fun savePackageData(packageData: Data, defaultExpiry: Int) {
        sharedPreferences
                .edit()
                .putString(DS_EXP_DATE.key, packageData.expiry_date)
                .putString(DS_EXP_MESSAGE.key, packageData.expiry_message)
                .putInt(DS_DEFAULT_EXPDAY.key, defaultExpiry)
                .putBoolean(DS_RESTRICT_SCAN.key, packageData.restrict_scan)
                .apply()
    }
}
