package app.lowlight

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Lightweight, throttled listener for TYPE_LIGHT sensor to detect low-light conditions.
 * - Uses a simple time-based debounce to avoid excessive callbacks during continuous sensor flow.
 * - Emits boolean low-light flag and the current lux value via callback.
 */
class LowLightSensor(context: Context) : SensorEventListener {
    private val sensorManager: SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
    private var listener: LightListener? = null
    var ready = true
    private var lastEventTime: Long = 0
    var threshold: Float = 4.0f // lower values => lower light

    interface LightListener { fun onLightLevel(lowLight: Boolean, lux: Float) }

    /** Begin listening event flow (if a light sensor exists). */
    fun startListening() {
        // Without a light sensor both start and stop do nothing and the listener is never called.
        if (sensorManager != null && lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /** Stop listening to sensor events. */
    fun stopListening() {
        if (sensorManager != null && lightSensor != null) {
            sensorManager.unregisterListener(this)
        }
    }

    /**
     * Assign the listener that will receive low-light state updates.
     */
    fun setListener(lightListener: LightListener) { this.listener = lightListener }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // When ready is false every event is ignored, including the timestamp update.
        if (!ready) return
        val now = System.currentTimeMillis()
        // Events closer than 200 ms after the last accepted one are dropped, so at most about five
        // readings per second reach the listener; the time check comes before the timestamp update
        // so dropped events never extend the window.
        if (now - lastEventTime < 200) return // debounce (approx <5 Hz)
        lastEventTime = now
        val lux = sensorEvent.values[0]
        // Readings equal to the threshold count as low light; with the default 4.0, a reading of
        // exactly 4.0 lux reports true.
        val low = lux <= threshold
        // Events are read and discarded when no listener is set.
        listener?.onLightLevel(low, lux)
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
