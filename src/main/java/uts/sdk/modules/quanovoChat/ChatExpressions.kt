/*
 * Turns bracketed tokens in chat text into inline images and makes deletions in an input field
 * remove whole tokens. setup builds the lookup table that every other method checks. bitmap
 * decodes and scales images into a size-keyed LRU cache. render and apply lay ImageSpans over
 * pattern matches. deleteBefore and the attach watcher widen deletions to token edges, and the
 * watcher then re-runs apply.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.LruCache
import android.widget.EditText
import io.dcloud.uts.toString
import org.json.JSONArray

/**
 * 会话级表情服务：[setup] 设置 [items]/[recent]；[render] 把 [token] 渲染为内嵌图片，
 * [attach] 让输入框删除时整删 token。无表情时整套不生效（渲染纯文本、退格退单字符）。
 */
object ChatExpressions {
	class Item(val token: String, val label: String, val path: String)

	var items: List<Item> = emptyList()
		private set
	var recent: List<String> = emptyList()

	private var byToken: Map<String, Item> = emptyMap()
	/**
	 * The budget is in bytes because sizeOf returns each bitmap's byteCount, so about 4 MiB of
	 * scaled images are kept before the least recently used entries are evicted.
	 */
	private val cache = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
		override fun sizeOf(k: String, v: Bitmap): Int = v.byteCount
	}
	/**
	 * Matches one to sixteen characters between square brackets, with no brackets or line breaks
	 * inside; a match only becomes an image when has() finds it in the table.
	 */
	val pattern = Regex("""\[[^\[\]\r\n]{1,16}\]""")

	fun setup(list: JSONArray?, recentTokens: JSONArray?) {
		// A null or empty list leaves the previous items and lookup table in place.
		if (list != null && list.length() > 0) {
			// Entries that are not JSON objects, and entries with an empty path, are dropped.
			items = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
				.map { Item(it.optString("token"), it.optString("label"), it.optString("path")) }
				.filter { it.path.isNotEmpty() }
			// On duplicate tokens, associateBy keeps the last entry.
			byToken = items.associateBy { it.token }
		}
		// Recent tokens are checked against the current table, so tokens that setup has not yet
		// loaded are discarded; a null array leaves recent unchanged.
		if (recentTokens != null) recent = (0 until recentTokens.length()).map { recentTokens.optString(it) }.filter { byToken.containsKey(it) }
	}

	fun has(token: String): Boolean = byToken.containsKey(token)

	fun bitmap(token: String, size: Int): Bitmap? {
		val item = byToken[token] ?: return null
		// The key includes the pixel size, e.g. "[ok]@41", so each text size gets its own scaled
		// copy.
		val key = "$token@$size"
		cache.get(key)?.let { return it }
		val raw = try {
			BitmapFactory.decodeFile(item.path.removePrefix("file://"))
		} catch (_: Throwable) {
			null
		} ?: return null
		val scaled = Bitmap.createScaledBitmap(raw, size, size, true)
		cache.put(key, scaled)
		return scaled
	}

	/** 把正文里的 [token] 渲染成内嵌表情图（无表情时原样，纯文本不受影响）。 */
	fun render(ctx: Context, text: CharSequence, textSizePx: Float): CharSequence {
		// Returns the original text with no copy when no table is loaded or no '[' occurs.
		if (byToken.isEmpty() || !text.contains('[')) return text
		val sb = SpannableStringBuilder(text)
		apply(ctx, sb, textSizePx)
		return sb
	}

	/** 给可编辑 Spannable 重建表情 span（输入框编辑时调用）。 */
	fun apply(ctx: Context, s: Spannable, textSizePx: Float) {
		// Old spans are removed first, so re-applying after an edit does not stack images on the
		// same range.
		for (old in s.getSpans(0, s.length, ImageSpan::class.java)) s.removeSpan(old)
		// The image side is 1.3 times the text size; 32px text gives 41px.
		val size = (textSizePx * 1.3f).toInt()
		pattern.findAll(s).forEach { m ->
			val bmp = bitmap(m.value, size) ?: return@forEach
			val drawable = BitmapDrawable(ctx.resources, bmp)
			drawable.setBounds(0, 0, size, size)
			// range.last is inclusive, so a token at 3..6 gets a span from 3 to 7.
			s.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.range.first, m.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		}
	}

	/** 退格：删掉光标前的完整 [token]（否则删一个码点）。 */
	fun deleteBefore(field: EditText) {
		val editable = field.text
		val cursor = field.selectionStart.coerceAtLeast(0)
		// A selected range is deleted as a whole.
		if (field.hasSelection()) {
			editable.delete(minOf(cursor, field.selectionEnd), maxOf(cursor, field.selectionEnd))
			return
		}
		if (cursor == 0) return
		val plain = editable.subSequence(0, cursor).toString(10)
		val match = pattern.findAll(plain).lastOrNull()
		// Only a known token ending exactly at the cursor is removed whole; in "hi[ok]" with the
		// cursor at 6, characters 2 to 6 are deleted.
		if (match != null && match.range.last + 1 == cursor && has(match.value)) {
			editable.delete(match.range.first, cursor)
			return
		}
		// Otherwise one code point is removed, so a surrogate pair is deleted intact.
		editable.delete(Character.offsetByCodePoints(plain, cursor, -1), cursor)
	}

	/** 让输入框把有表情时的删除按 token 边界整段处理。 */
	fun attach(field: EditText) {
		field.addTextChangedListener(object : TextWatcher {
			private var before = ""
			// Blocks re-entry, because replace and apply inside afterTextChanged fire this watcher
			// again.
			private var busy = false

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
				if (!busy) before = s?.toString(10) ?: ""
			}

			override fun afterTextChanged(s: Editable?) {
				if (busy || s == null) return
				busy = true
				try {
					val cur = s.toString(10)
					val removed = before.length - cur.length
					if (removed > 0) {
						// 退格/删除：若删在某个 token 内部，扩成删整个 token
						var start = 0
						// The first differing index is taken as the start of one contiguous
						// removed run.
						while (start < cur.length && before[start] == cur[start]) start++
						var end = start + removed
						for (m in pattern.findAll(before)) {
							// A known token that overlaps the removal without being fully inside
							// it widens the range to cover it; deleting ']' from "a[ok]" (start 4,
							// end 5) widens to 1..5.
							if (has(m.value) && start < m.range.last + 1 && end > m.range.first &&
								(start > m.range.first || end < m.range.last + 1)
							) {
								start = minOf(start, m.range.first)
								end = maxOf(end, m.range.last + 1)
							}
						}
						// The text is rebuilt from the snapshot only when the range grew, and the
						// cursor moves to its start.
						if (end - start != removed) {
							s.replace(0, s.length, before.substring(0, start) + before.substring(end))
							field.setSelection(start.coerceAtMost(s.length))
						}
					}
					// 刷新表情 span
					apply(field.context, s, field.textSize)
				} finally {
					busy = false
				}
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		})
	}
}
