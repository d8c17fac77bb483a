/*
 * Turns proximity sensor readings into "near" and "far" events. It uses RNProximity.near so that
 * only changes are reported, and it holds or releases RNProximity.wakeLock so the screen follows
 * the ear.
 */
package uts.sdk.modules.quanovoRecorder

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

internal class ProximityListener(
    private val range: Float,
    private val emit: (String) -> Unit,
) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent?) {
        try {
            if (event == null || event.values.isEmpty()) return
            val value = event.values[0]
            // A reading is near only if it is below both the sensor's maximum range and 5. With
            // range 5, value 0 is near and value 5 is far.
            val nextNear = value < range && value < 5f
            if (RNProximity.near == nextNear) return
            RNProximity.near = nextNear
            val lock = RNProximity.wakeLock
            if (lock != null) {
                if (nextNear) {
                    // The lock is acquired with a ten-minute timeout and only if it is not already
                    // held.
                    if (!lock.isHeld) lock.acquire(10 * 60 * 1000L)
                } else if (lock.isHeld) {
                    lock.release()
                }
            }
            emit(RNRecorderUtil.event(if (nextNear) "near" else "far").toString())
        } catch (_: Throwable) {}
    }
}
