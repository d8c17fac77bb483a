/*
 * Holds the chat colour palette: built-in defaults are overridden per key by a JSON object, and
 * the dark flag is read from the same object.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Color
import org.json.JSONObject

class ChatTheme(raw: JSONObject?) {
  var bg = Color.rgb(245, 245, 247)
  var surface = Color.WHITE
  var bubbleMine = Color.rgb(213, 243, 223)
  var bubbleOther = Color.WHITE
  var ink = Color.rgb(17, 19, 24)
  var ink2 = Color.rgb(133, 134, 153)
  var line = Color.rgb(234, 234, 240)
  var accent = Color.rgb(0, 184, 90)
  var danger = Color.rgb(242, 64, 75)
  var dark = false

  init {
    if (raw != null) {
      bg = pick(raw, "bg", bg)
      surface = pick(raw, "surface", surface)
      bubbleMine = pick(raw, "bubbleMine", bubbleMine)
      bubbleOther = pick(raw, "bubbleOther", bubbleOther)
      ink = pick(raw, "ink", ink)
      ink2 = pick(raw, "ink2", ink2)
      line = pick(raw, "line", line)
      accent = pick(raw, "accent", accent)
      danger = pick(raw, "danger", danger)
      dark = raw.optBoolean("dark", false)
    }
  }

  /**
   * Only the exact "#RRGGBB" form is accepted; a missing key, "#AARRGGBB" or a colour name all
   * keep the default.
   */
  private fun pick(o: JSONObject, key: String, fallback: Int): Int {
    val v = o.optString(key, "")
    return if (Regex("^#[0-9a-fA-F]{6}$").matches(v)) Color.parseColor(v) else fallback
  }
}
