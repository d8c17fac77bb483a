/*
 * Switches the proximity sensor on or off from a JSON "on" flag, keeping at most one listener in
 * shared fields. Each toggle runs on the main thread. It first tears down any previous listener
 * and wake lock. If on, it registers a ProximityListener and, where supported, creates a proximity
 * screen-off wake lock for the listener to acquire and release. Failures are reported through the
 * callback as non-fatal errors.
 */
package uts.sdk.modules.quanovoRecorder

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import org.json.JSONObject

/** 手机听筒距离传感器：近听时上报并临时息屏，离耳后立即恢复。 */
object RNProximity {
    private val main = Handler(Looper.getMainLooper())
    private var manager: SensorManager? = null
    private var listener: SensorEventListener? = null
    internal var wakeLock: PowerManager.WakeLock? = null
    internal var near: Boolean? = null

    fun toggle(context: Context, input: String, callback: (String) -> Unit) {
        val emit = RNRecorderUtil.emitter(callback)
        main.post {
            // Malformed JSON or a missing "on" counts as off, so the call only releases.
            val on = try { JSONObject(input).optBoolean("on", false) } catch (_: Throwable) { false }
            try {
                release()
                if (!on) return@post
                val app = context.applicationContext ?: context
                val sm = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
                val sensor = sm?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                if (sm == null || sensor == null) {
                    emit(RNRecorderUtil.error("no_sensor", "设备没有距离传感器", false))
                    return@post
                }
                val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (pm?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
                    wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "quanovo:proximity").apply { setReferenceCounted(false) }
                }
                val l = ProximityListener(sensor.maximumRange, emit)
                manager = sm
                listener = l
                // Sensor events are delivered on the main handler, the same thread that toggle and
                // release run on.
                sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL, main)
            } catch (_: Throwable) {
                release()
                emit(RNRecorderUtil.error("proximity_failed", "距离传感器启动失败", false))
            }
        }
    }

    private fun release() {
        try { listener?.let { manager?.unregisterListener(it) } } catch (_: Throwable) {}
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Throwable) {}
        // near is reset so that the first reading after a restart is always reported.
        listener = null; manager = null; wakeLock = null; near = null
    }
}
