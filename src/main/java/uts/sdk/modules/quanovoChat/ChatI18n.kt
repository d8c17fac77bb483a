/*
 * Holds UI strings. set copies the non-empty values into a new map and swaps it in whole, and the
 * volatile field makes the swap visible to other threads.
 */
package uts.sdk.modules.quanovoChat

import org.json.JSONObject
import java.util.HashMap

/**
 * 会话级界面文案表：[set] 传入的非空文案整体替换缓存。
 */
object ChatI18n {
	@Volatile
	var map: Map<String, String> = emptyMap()

	fun set(raw: JSONObject?) {
		if (raw == null) return
		val m = HashMap<String, String>()
		val it = raw.keys()
		while (it.hasNext()) {
			val k = it.next()
			val v = raw.optString(k, "")
			if (v.isNotEmpty()) m[k] = v
		}
		map = m
	}
}
