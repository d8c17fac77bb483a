/*
 * Owns at most one recording session and forwards requests to it on the main thread. start and
 * command only post work to the main Handler, so current is read and written only on the main
 * looper. start cancels any earlier session, checks microphone permission, resolves the output
 * directory from the JSON input and launches a new session; command routes stop, cancel and
 * transcribe to the current session, or releases audio focus when none is active. Sessions call
 * released when their capture thread finishes so the slot can be cleared.
 */
package uts.sdk.modules.quanovoRecorder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.json.JSONObject

object RNRecorder {
    private var current: RNRecordSession? = null
    private val main = Handler(Looper.getMainLooper())
    // No-op listener used only to request and immediately abandon audio focus.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    private fun releaseAudioFocus() {
        try {
            val audio = UTSAndroid.getAppContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Take transient focus and give it back right away.
            audio?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            audio?.abandonAudioFocus(focusListener)
        } catch (_: Throwable) {}
    }

    fun start(activity: Activity, input: String, callback: (String) -> Unit) {
        // The callback is wrapped so events from the capture thread are delivered on the main
        // looper.
        val emitter = RNRecorderUtil.emitter(callback)
        main.post {
            try {
                current?.cancel()
                current = null
                // Malformed input falls back to an empty object, so every option takes its
                // default.
                val detail = try { JSONObject(input) } catch (_: Throwable) { JSONObject() }
                if (!RNRecorderUtil.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                    emitter(RNRecorderUtil.error("permission", "请在系统设置中允许 QuanoVo 使用麦克风", true)); return@post
                }
                val rawDir = detail.optString("dir", "").removePrefix("file://").ifEmpty { File(activity.cacheDir, "quanovo-voice").absolutePath }
                val dir = File(rawDir)
                if (!dir.exists()) dir.mkdirs()
                if (!dir.isDirectory) { emitter(RNRecorderUtil.error("dir", "录音目录不可用", true)); return@post }
                // maxSeconds defaults to 60 and is clamped to 1..600, so 0 becomes 1 and 900
                // becomes 600.
                val session = RNRecordSession(dir, detail.optInt("maxSeconds", 60).coerceAtLeast(1).coerceAtMost(600), emitter)
                current = session
                session.start()
            } catch (_: Throwable) {
                current = null
                emitter(RNRecorderUtil.error("start_failed", "录音启动失败", true))
            }
        }
    }

    fun command(input: String) {
        main.post {
            try {
                // Unlike start, invalid JSON here throws into the catch and the command is
                // silently ignored.
                val detail = JSONObject(input)
                if (detail.optString("cmd", "") == "audioRelease") {
                    // Audio focus is only released while no recording is active.
                    if (current == null) releaseAudioFocus()
                    return@post
                }
                val session = current ?: return@post
                when (detail.optString("cmd", "")) {
                    "stop" -> session.stop()
                    "cancel" -> { current = null; session.cancel() }
                    "transcribe" -> session.transcribe(detail.optString("url", ""))
                }
            } catch (_: Throwable) {}
        }
    }

    internal fun released(session: RNRecordSession) {
        // A finished session only clears `current` if it is still the active one.
        main.post { if (current == session) current = null }
    }
}
