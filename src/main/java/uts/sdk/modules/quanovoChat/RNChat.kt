/*
 * Holds the single chat session in static fields: the options and callback waiting for launch, an
 * optional snapshot of the host window, the live ChatScreen and the host activity. open replaces
 * any current screen and starts RNChatActivity, command forwards JSON commands to the screen on
 * the main thread, and close tears the screen down.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.json.JSONObject

internal object RNChat {
    internal var pendingOptions: JSONObject? = null
    internal var pendingCallback: ((String) -> Unit)? = null
    internal var resumeSnapshot: Bitmap? = null
    internal var screen: ChatScreen? = null
    internal var hostActivity: Activity? = null

    /**
     * Returns null when no screen is registered or when its host is finishing.
     */
    @JvmStatic fun topActivity(): Activity? = screen?.host?.takeIf { !it.isFinishing }

    fun open(activity: Activity, input: String, callback: (String) -> Unit) {
        activity.runOnUiThread {
            close(false)
            hostActivity = activity
            // Input that can't be parsed reports an error event and starts nothing.
            val o = parse(input); if (o == null) { callback(json("event" to "error", "message" to "unavailable")); return@runOnUiThread }
            val launch = {
                try {
                    pendingOptions = o
                    pendingCallback = callback
                    activity.startActivity(Intent(activity, RNChatActivity::class.java))
                    @Suppress("DEPRECATION") activity.overridePendingTransition(0, 0)
                } catch (e: Throwable) {
                    // On a failed start, the pending fields are cleared and the failure message
                    // goes to the callback.
                    pendingOptions = null
                    pendingCallback = null
                    callback(json("event" to "error", "message" to (e.message ?: "open failed")))
                }
            }
            // A snapshot is taken only when resume is true and snapshot isn't false. The launch
            // then waits for the copy callback, which can deliver null.
            if (o.optBoolean("resume", false) && o.optBoolean("snapshot", true)) snapshot(activity) {
                resumeSnapshot = it
                launch()
            } else launch()
        }
    }

    internal fun snapshot(activity: Activity, done: (Bitmap?) -> Unit) {
        try {
            // 用 decorView + PixelCopy 截取当前窗口画面；尺寸为 0、系统版本不支持或截取失败时回调 null。
            val view = activity.window.decorView
            if (view.width <= 0 || view.height <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                done(null); return
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, { result ->
                done(if (result == PixelCopy.SUCCESS) bitmap else null)
            }, Handler(Looper.getMainLooper()))
        } catch (_: Throwable) {
            done(null)
        }
    }

    fun command(activity: Activity?, input: String) {
        // Invalid JSON is ignored silently, and items are parsed only for the items command.
        val o = parse(input) ?: return; val cmd = o.optString("cmd"); val items = if (cmd == "items") ChatItem.list(o.optJSONArray("items")) else null
        val run = Runnable {
            val s = screen ?: return@Runnable
            if (cmd == "close") { close(o.optBoolean("animated", true)); return@Runnable }
            // park passes its delay to the screen (120 by default) and then forgets the screen
            // without calling closeFromJs.
            if (cmd == "park") { s.park(o.optLong("delay", 120)); screen = null; return@Runnable }
            s.handle(cmd, o, items)
        }
        // Runs on the given activity's UI thread, or else is posted to the main looper; commands
        // that arrive with no screen are dropped.
        activity?.runOnUiThread(run) ?: Handler(Looper.getMainLooper()).post(run)
    }

    fun close(animated: Boolean) { screen?.closeFromJs(animated); screen = null }
    fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }.toString()
    fun parse(input: String): JSONObject? = runCatching { JSONObject(input) }.getOrNull()
}
