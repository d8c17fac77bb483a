/*
 * Parses one chat message from a JSON object into read-only fields, with defaults for anything
 * missing. It also provides a signature string, a note check for time, system and divider rows,
 * and a display size in dp for media. The companion's list builds items from a JSON array, drops
 * entries without an id and keeps one item per id.
 */
package uts.sdk.modules.quanovoChat

import android.content.res.Resources
import org.json.JSONArray
import org.json.JSONObject

// 一条聊天消息，从 JSON 条目解析。
class ChatItem(raw: JSONObject) {
    val id = raw.optString("id")
    /**
     * Absent keys get the opt* defaults of empty string, false or 0, except that kind defaults to
     * "text", state to "sent", and progress and duration to -1.
     */
    val kind = raw.optString("kind", "text")
    val mine = raw.optBoolean("mine")
    val text = raw.optString("text")
    val name = raw.optString("name")
    val avatar = raw.optString("avatar")
    val initial = raw.optString("initial")
    val state = raw.optString("state", "sent")
    val image = raw.optString("image")
    val width = raw.optDouble("width", 0.0)
    val height = raw.optDouble("height", 0.0)
    val video = raw.optBoolean("video")
    val seconds = raw.optInt("seconds")
    val icon = raw.optString("icon")
    val progress = raw.optInt("progress", -1)
    val downloading = raw.optBoolean("downloading")
    val quote = raw.optString("quote")
    val edited = raw.optBoolean("edited")
    val duration = raw.optInt("duration", -1)   // -1 表示无时长
    val placeholder = raw.optString("placeholder")
    val paused = raw.optBoolean("paused")
    val unread = raw.optBoolean("unread")
    val transcript = raw.optString("transcript")   // 转写文本
    val transcriptState = raw.optString("transcriptState")
    val packetState = raw.optString("packetState")
    val packetMuted = raw.optBoolean("packetMuted")
    /**
     * Each links entry that is itself an array becomes a start,end pair; missing numbers read as
     * 0, and entries that are not arrays are skipped.
     */
    val links: List<IntArray> = raw.optJSONArray("links")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONArray(it) }
            .map { intArrayOf(it.optInt(0), it.optInt(1)) }
    } ?: emptyList()
    val sticker = raw.optBoolean("sticker")                // 贴纸：按固定尺寸显示
    val imageKey = raw.optString("imageKey").ifEmpty { image }   // 缓存键，缺省为 image
    val press = raw.optBoolean("press")
    val cardType = raw.optString("cardType")
    val cardLines: List<String> = raw.optJSONArray("cardLines")?.let { arr ->
        (0 until arr.length()).map { arr.optString(it) }
    } ?: emptyList()
    val cardImage = raw.optString("cardImage")
    val cardMark = raw.optString("cardMark")
    val cardFoot = raw.optString("cardFoot")
    val noSelect = raw.optBoolean("noSelect")
    val quoteImage = raw.optString("quoteImage")
    val alias = raw.optString("alias")
    val role = raw.optString("role")
    val tap = raw.optBoolean("tap")
    val spin = raw.optBoolean("spin")
    val thinking = raw.optString("thinking")
    val cursor = raw.optBoolean("cursor")
    // Markdown 样式段：[[开始, 结束, 类型]]
    val md: List<Triple<Int, Int, String>> = raw.optJSONArray("md")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONArray(it) }
            .map { Triple(it.optInt(0), it.optInt(1), it.optString(2)) }
    } ?: emptyList()
    /**
     * Joins most of the displayed fields with |, so a change to any of them changes the string; md
     * enters only by its count, and cardLines are joined with a control character.
     */
    val signature = "$quoteImage|$alias|$role|$tap|$spin|$thinking|$cursor|${md.size}|$noSelect|$kind|$sticker|$text|$state|$name|$avatar|$initial|$image|$seconds|$icon|$quote|$edited|$progress|$downloading|$duration|$placeholder|$paused|$unread|$transcriptState|$transcript|$packetState|$packetMuted|$press|$cardType|${cardLines.joinToString("\u0001")}|$cardImage|$cardMark|$cardFoot|${links.joinToString { "${it[0]}-${it[1]}" }}"

    val note get() = kind == "time" || kind == "system" || kind == "divider"

    // 媒体按比例算出的显示尺寸（dp），宽/高
    fun mediaSizeDp(): Pair<Float, Float> {
        // 贴纸：正方形，边长为屏幕短边（dp）的 0.283 倍，最大 120
        if (sticker) {
            // On a 1080x2340 screen at density 3, the short side is 360dp, which gives a side of
            // about 101.9dp.
            val dm = Resources.getSystem().displayMetrics
            val side = minOf(120f, minOf(dm.widthPixels, dm.heightPixels) / dm.density * 0.283f)
            return side to side
        }
        // Missing or non-positive sizes read as 1, so such media is laid out as a square.
        val w = if (width > 0) width else 1.0
        val h = if (height > 0) height else 1.0
        val ratio = minOf(w, h) / maxOf(w, h)
        val dm = Resources.getSystem().displayMetrics
        val shortSide = minOf(dm.widthPixels, dm.heightPixels) / dm.density
        // The long side is half the screen's short side, and the short side keeps the aspect ratio
        // but never drops below 60dp: on a 360dp screen, 4000x3000 gives 180x135 and 100x1000
        // gives 60x180.
        val major = shortSide / 2.0
        val minor = maxOf(60.0, major * ratio)
        return if (w >= h) major.toFloat() to minor.toFloat() else minor.toFloat() to major.toFloat()
    }

    companion object {
        // 按 id 去重（后来者为准），保持顺序
        fun list(arr: JSONArray?): List<ChatItem> {
            if (arr == null) return emptyList()
            val out = ArrayList<ChatItem>(arr.length())
            for (i in 0 until arr.length()) {
                // Items whose id is empty are dropped.
                arr.optJSONObject(i)?.let { o -> ChatItem(o).also { if (it.id.isNotEmpty()) out.add(it) } }
            }
            val seen = HashSet<String>()
            // Filtering the reversed list keeps the last item for each id, at that item's own
            // position: ids a, b, a give b, a.
            return out.asReversed().filter { seen.add(it.id) }.asReversed()
        }
    }
}
