/*
 * Turns the platform's connectivity callbacks into LiveData events that observers read through
 * monitor.connectivity. start() first posts the current state once, then registers a callback that
 * posts true when any network becomes available and false when any network is lost. Only code in
 * this package writes the events.
 */
package app.camera.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Reports whether the device is online: the current state on start, then each change.
 */
class InternetManager(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    class ConnectivityEvent(val connected: Boolean)

    class Monitor {
        internal val events = MutableLiveData<ConnectivityEvent>()
        val connectivity: LiveData<ConnectivityEvent> = events
    }

    val monitor = Monitor()

    fun start() {
        @Suppress("DEPRECATION")
        monitor.events.postValue(ConnectivityEvent(connectivityManager.activeNetworkInfo?.isConnected == true))
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
            // postValue can be called from any thread. If several posts arrive before the main
            // thread runs, observers get only the last one.
            override fun onAvailable(network: Network) = monitor.events.postValue(ConnectivityEvent(true))
            override fun onLost(network: Network) = monitor.events.postValue(ConnectivityEvent(false))
        })
    }
}
