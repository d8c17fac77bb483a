/*
 * Reads a tag from JSON: label, active flag and menu objects; missing fields become an empty
 * string, false and an empty list.
 */
package uts.sdk.modules.quanovoChat

import org.json.JSONObject

// 头部标签模型：label + active + menu（menu 中非对象项跳过）。
class HeadTag(o: JSONObject) {
    val label: String = o.optString("label")
    val active: Boolean = o.optBoolean("active")
    val menu: List<JSONObject>

    init {
        val arr = o.optJSONArray("menu")
        val list = mutableListOf<JSONObject>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                list.add(arr.optJSONObject(i) ?: continue)
            }
        }
        menu = list
    }
}
