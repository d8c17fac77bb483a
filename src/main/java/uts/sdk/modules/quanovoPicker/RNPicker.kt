/*
 * Opens one picker overlay at a time on the UI thread and reports results to the caller as JSON
 * strings. While current is set, a second open gets a BUSY failure. The finish closure clears
 * current and forwards the result, both for the overlay and when construction fails.
 */
package uts.sdk.modules.quanovoPicker

import android.app.Activity
import org.json.JSONObject

object RNPicker {
    private var current: PickerOverlay? = null

    // Prefers the chat module's top activity (looked up by reflection) when it is still alive.
    @JvmStatic
    fun host(fallback: Activity): Activity {
        // Any reflection failure, such as a missing class or method, falls back to the given
        // activity.
        return try {
            val c = Class.forName("uts.sdk.modules.quanovoChat.RNChat")
            (c.getMethod("topActivity").invoke(null) as? Activity)
                ?.takeIf { !it.isFinishing }
                ?: fallback
        } catch (_: Throwable) {
            fallback
        }
    }

    fun open(activity: Activity, input: String, callback: (String) -> Unit) {
        activity.runOnUiThread {
            if (current != null) {
                callback(RNPicker.fail("BUSY", "相册已打开"))
                return@runOnUiThread
            }

            // Delivers the result only once and releases the current overlay.
            var done = false
            val finish = { r: String ->
                if (!done) {
                    done = true
                    // Clearing current lets the next open proceed. Exceptions from the caller's
                    // callback are swallowed here.
                    current = null
                    try { callback(r) } catch (_: Throwable) {}
                }
            }

            var ui: PickerOverlay? = null
            try {
                ui = PickerOverlay(activity, PickerOptions.parse(input), finish)
                current = ui
                ui.show()
            } catch (e: Throwable) {
                // A partly built overlay is aborted before the ERROR result is delivered.
                try { ui?.abort() } catch (_: Throwable) {}
                finish(RNPicker.fail("ERROR", e.message ?: "相册打开失败"))
            }
        }
    }

    fun fail(code: String, message: String): String {
        return JSONObject()
            .put("ok", false)
            .put("code", code)
            .put("message", message)
            .toString()
    }
}
