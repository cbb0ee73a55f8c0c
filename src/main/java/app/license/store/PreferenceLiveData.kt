package app.license.store

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

/**
 * LiveData mirroring one SharedPreferences key. The value's type is taken from defaultValue at
 * runtime.
 */
class PreferenceLiveData<T>(
        val key: String,
        private val defaultValue: T,
        private val sharedPrefs: SharedPreferences
) : MutableLiveData<T>() {

    /**
     * OnSharedPreferenceChangeListener to handle changes in SharedPreferences.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        notifyChanged(this, sharedPrefs, changedKey)
    }

    companion object {
        /**
         * On key changed in SharedPreferences, broadcast changes to observers.
         * @param liveData - the [PreferenceLiveData] whose value is maintained by SharedPreferences
         * @param sharedPrefs - the SharedPreferences
         * @param changedKey - the key in SharedPreferences that changed
         */
        private fun <T> notifyChanged(
                liveData: PreferenceLiveData<T>,
                sharedPrefs: SharedPreferences,
                changedKey: String?
        ) {
            // The listener fires for every key in the file, so only changes to this key are
            // pushed.
            if (changedKey == liveData.key) {
                liveData.value = liveData.readValue()
            }
        }
    }

    /**
     * When there are active subscribers, register a listener with SharedPreferences.
     */
    override fun onActive() {
        super.onActive()
        // Read the value before registering so observers get the current value even if it changed
        // while inactive.
        value = readValue()
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * When there are no more active subscribers, unregister a listener with SharedPreferences.
     */
    override fun onInactive() {
        // Unregistered before super so no change reaches the LiveData after it goes inactive.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }

    /**
     * Look up the value of the key in SharedPreferences.
     * After [defaultValue] cast to T, the compiler knows the correct type to use.
     * @return [T] the value of the given key
     */
    @Suppress("UNCHECKED_CAST")
    private fun readValue(): T {
        // Branches on defaultValue's runtime type, so T must be one of the listed types, or
        // reading throws IllegalArgumentException.
        return when (defaultValue) {
            is Boolean -> sharedPrefs.getBoolean(key, defaultValue) as T
            is Int -> sharedPrefs.getInt(key, defaultValue) as T
            is Long -> sharedPrefs.getLong(key, defaultValue) as T
            is String -> (sharedPrefs.getString(key, defaultValue) ?: defaultValue) as T
            is Float -> sharedPrefs.getFloat(key, defaultValue) as T
            is Set<*> -> sharedPrefs.getStringSet(key, defaultValue as Set<String>) as T
            else -> throw IllegalArgumentException(
                    "Unsupported SharedPreferences type. Currently supported types: [Boolean, Int, Long, Float, String, Set<String>]"
            )
        }
    }
}
