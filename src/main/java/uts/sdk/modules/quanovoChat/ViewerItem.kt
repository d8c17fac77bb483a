/*
 * Reads one media entry from a JSON object once, at construction, with empty, false or 0 defaults
 * for absent keys; list builds entries from an array in order.
 */
package uts.sdk.modules.quanovoChat

import org.json.JSONArray
import org.json.JSONObject

// one media entry of the viewer, parsed from JSON; NaN numbers read as 0.
class ViewerItem(raw: JSONObject) {
    val id = raw.optString("id", "")
    val url = raw.optString("url", "")
    val thumb = raw.optString("thumb", "")
    val video = raw.optBoolean("video", false)
    val download = raw.optBoolean("download", false)
    val width = raw.optDouble("width", 0.0).let { if (it.isNaN()) 0.0 else it }
    val height = raw.optDouble("height", 0.0).let { if (it.isNaN()) 0.0 else it }
    val original = raw.optBoolean("original", false)
    val originalSize = raw.optDouble("originalSize", 0.0).let { if (it.isNaN()) 0.0 else it }
    val duration = raw.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it }
    val live = raw.optBoolean("live", false)

    companion object {
        // entries that are not JSON objects are skipped
        fun list(arr: JSONArray): List<ViewerItem> {
            val out = ArrayList<ViewerItem>(arr.length())
            for (i in 0 until arr.length()) {
                // optJSONObject gives null for non-objects and nulls, and those indexes are
                // dropped, so list positions need not match arr positions.
                val obj = arr.optJSONObject(i) ?: continue
                out.add(ViewerItem(obj))
            }
            return out
        }
    }
}
