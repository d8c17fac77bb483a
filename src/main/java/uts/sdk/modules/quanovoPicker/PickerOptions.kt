/*
 * Builds picker settings from a JSON string by starting from defaults and overwriting each field
 * the JSON supplies, after clamping or checking it. Parsing never throws. If the JSON is malformed
 * or a read fails, the fields not yet read keep their defaults and the partly filled object is
 * still returned.
 */
package uts.sdk.modules.quanovoPicker

import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class PickerOptions {
    var max = 9
    var single = false
    var mode = "all"
    var original = false
    var maxVideoSeconds = 0
    var maxVideoBytes = 0L
    var dir = ""
    var sendText = "发送"
    var allowEdit = true

    companion object {
        fun parse(input: String): PickerOptions {
            val o = PickerOptions()
            try {
                val j = JSONObject(input)
                // The value is clamped to 1..99, so 0 becomes 1 and 150 becomes 99.
                o.max = max(1, min(99, j.optInt("max", 9)))
                o.single = j.optBoolean("single", false)
                o.allowEdit = j.optBoolean("allowEdit", true)
                // Single mode forces max to 1 and swaps the button label. A non-blank sendText
                // read below still replaces that label.
                if (o.single) {
                    o.max = 1
                    o.sendText = "完成"
                }
                val m = j.optString("mode", "all")
                o.mode = if (m == "image" || m == "video") m else "all"
                o.original = j.optBoolean("original", false)
                o.maxVideoSeconds = max(0, j.optInt("maxVideoSeconds", 0))
                o.maxVideoBytes = max(0L, j.optLong("maxVideoBytes", 0))
                o.dir = j.optString("dir", "")
                val t = j.optString("sendText", "")
                if (!t.isBlank()) o.sendText = t
            } catch (_: Throwable) {
            }
            return o
        }
    }
}
