/*
 * Helpers that deliver events to a callback on the main looper, build JSON event and error
 * strings, check a runtime permission, and turn a 16-bit PCM chunk into a 0–1 loudness level.
 */
package uts.sdk.modules.quanovoRecorder

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONObject

object RNRecorderUtil {
    val main = Handler(Looper.getMainLooper())

    fun emitter(callback: (String) -> Unit): (String) -> Unit {
        return { event ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Exceptions thrown by the callback are swallowed on both paths.
                try { callback(event) } catch (_: Throwable) {}
            } else {
                main.post { try { callback(event) } catch (_: Throwable) {} }
            }
        }
    }

    fun error(code: String, message: String, fatal: Boolean): String {
        return JSONObject().apply {
            put("event", "error")
            put("code", code)
            put("message", message)
            put("fatal", fatal)
        }.toString()
    }

    fun event(name: String): JSONObject = JSONObject().apply { put("event", name) }

    fun hasPermission(context: Context, permission: String): Boolean {
        // Below API 23, permissions are granted at install, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    fun level(pcm: ByteArray, length: Int): Double {
        val samples = length / 2
        if (samples <= 0) return 0.0
        var sum = 0.0
        var index = 0
        while (index + 1 < length) {
            // Samples are little-endian: the low byte is masked to unsigned and the high byte
            // keeps its sign.
            val sample = ((pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)).toShort() / 32768.0
            sum += sample * sample
            index += 2
        }
        val rms = sqrt(sum / samples)
        if (rms <= 0.0) return 0.0
        val db = 20.0 * log10(rms)
        // Maps -65 dB..-5 dB onto 0..1: an RMS of 0.1 is -20 dB, giving 45/60 = 0.75.
        return max(0.0, min(1.0, (db + 65.0) / 60.0))
    }
}
