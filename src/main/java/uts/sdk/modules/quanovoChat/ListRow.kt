/*
 * Parses one conversation-list row from a JSONObject with opt getters, so missing fields become
 * empty strings, false or empty lists instead of throwing. Avatar fields come from a nested avatar
 * object. When that object is absent, an empty object is used and avatarKind falls back to letter,
 * which ListAvatar draws as a gradient tile.
 */
package uts.sdk.modules.quanovoChat

import org.json.JSONObject

// 会话列表一行的数据，从 JSON 解析。
class ListRow(o: JSONObject) {
    val id = o.optString("id")
    val title = o.optString("title")
    val tag = o.optString("tag")
    val time = o.optString("time")
    val red = o.optBoolean("red")
    val mention = o.optString("mention")
    val count = o.optString("count")
    val pending = o.optString("pending")
    val text = o.optString("text")
    val pinned = o.optBoolean("pinned")
    val muted = o.optBoolean("muted")
    val dot = o.optBoolean("dot")
    val badge = o.optString("badge")
    private val avatar = o.optJSONObject("avatar") ?: JSONObject()
    val avatarKind = avatar.optString("kind", "letter")
    val avatarUrl = avatar.optString("url")
    val letter = avatar.optString("letter")
    val purple = avatar.optBoolean("purple")
    /**
     * Each array is read element by element into a list in its original order; a missing array
     * yields an empty list.
     */
    val grid: List<String> = avatar.optJSONArray("urls")
        ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    val swipe: List<String> = o.optJSONArray("swipe")
        ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    val menu: List<String> = o.optJSONArray("menu")
        ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
}
