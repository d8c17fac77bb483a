/*
 * Draws one square conversation-list avatar on a Canvas: a rounded photo, a grid of small photos,
 * one of two fixed gradient emblems, or a gradient tile with a centred letter. bind must run
 * before anything appears. It stores the row and theme, builds a content signature, fills image or
 * cells from the shared LRU or asynchronously through ChatImages, and requests a redraw. onDraw
 * only reads row, theme, image and cells, so all bitmap fetching stays in bind and its callbacks.
 * The companion cache is shared by every instance and keyed by the URL's stable key plus the
 * requested pixel side.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache
import android.view.View

// 会话列表行的头像：
//   image  圆角图片（先查内存／ChatImages 缓存，未命中再异步加载）
//   grid   多人头像网格（每格按 URL 取图）
//   notice 紫渐变 + 喇叭图形
//   trade  绿渐变 + 闪电图形
//   其它   渐变底 + 居中字母，purple 时用紫渐变
//
// 头像位图用 LruCache 内存缓存；内容签名没变且图已齐时不重新加载，只重画。
class ListAvatar(context: Context, private val u: Float) : View(context) {
    /**
     * Current row; load callbacks compare against it by identity, so results from an earlier bind
     * of a recycled view are dropped.
     */
    private var row: ListRow? = null
    private var theme: ChatTheme = ChatTheme(null)
    private var image: Bitmap? = null
    /**
     * Grid bitmaps keyed by position in row.grid, not by order of arrival; skipped empty URLs
     * leave gaps in the numbering.
     */
    private val cells = HashMap<Int, Bitmap>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val clip = Path()
    /**
     * Signature of the last bind that cleared and reloaded bitmaps.
     */
    private var sig = ""

    // 头像位图的内存缓存，按 URL + 目标边长缓存。
    companion object {
        /**
         * The budget is measured in bytes because sizeOf returns byteCount, so eviction starts
         * once cached pixels exceed 24 MiB.
         */
        private val avatars = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
        private fun key(url: String, side: Int): String = "${DiskImages.stableKey(url)}@$side"
        /**
         * Looks in memory first, then in ChatImages.cached; a disk hit is promoted into the LRU
         * under this side so the next lookup skips ChatImages. An empty URL returns null.
         */
        fun hit(url: String, side: Int): Bitmap? {
            if (url.isEmpty()) return null
            avatars.get(key(url, side))?.let { return it }
            val disk = ChatImages.cached(url) ?: return null
            avatars.put(key(url, side), disk)
            return disk
        }
        fun keep(url: String, side: Int, b: Bitmap) {
            if (url.isNotEmpty()) avatars.put(key(url, side), b)
        }
    }

    fun bind(r: ListRow, t: ChatTheme) {
        val s = "${r.avatarKind}|${r.avatarUrl}|${r.grid.joinToString(",")}|${r.letter}|${r.purple}"
        // 内容签名没变且图已齐：只换引用并重画，不重新加载。
        val unchanged = (s == sig) && ((r.avatarKind != "image") || (image != null)) &&
            ((r.avatarKind != "grid") || (cells.size >= r.grid.count { it.isNotEmpty() }))
        row = r; theme = t
        if (unchanged) { invalidate(); return }
        sig = s
        // Clearing before loading keeps a recycled view from showing the previous row's pictures
        // while new ones arrive.
        image = null; cells.clear()
        // Fetch size in pixels is 80 units scaled by u; grid cells use half of it.
        val side = (80 * u).toInt()
        when (r.avatarKind) {
            "image" -> {
                val hit = hit(r.avatarUrl, side)
                if (hit != null) { image = hit }
                else ChatImages.load(r.avatarUrl, side) { b ->
                    if (b != null) keep(r.avatarUrl, side, b)
                    // A failed load stores null here, leaving the grey placeholder.
                    if (row === r) { image = b; invalidate() }
                }
            }
            "grid" -> r.grid.forEachIndexed { i, url ->
                if (url.isEmpty()) return@forEachIndexed
                // 格子头像按头像边长的一半取，省内存。
                val gCell = (side / 2)
                val hit = hit(url, gCell)
                if (hit != null) { cells[i] = hit }
                else ChatImages.load(url, side / 2) { b ->
                    if (b != null) {
                        // 用命中用的边长作缓存 key，与 hit(url, gCell) 的 key 完全一致。
                        keep(url, side / 2, b)
                        // Failed grid loads are skipped, so that position stays an empty tinted
                        // cell.
                        if (row === r) { cells[i] = b; invalidate() }
                    }
                }
            }
        }
        // Redraws at once for cache hits; misses repaint again from their callbacks.
        invalidate()
    }

    // 把图按 centerCrop 画进方框（不变形），画笔的 FILTER_BITMAP_FLAG 负责缩放滤波。
    private fun drawBitmap(c: Canvas, b: Bitmap, dst: RectF) {
        paint.shader = null; paint.color = Color.WHITE; paint.alpha = 255
        // Scales by the larger ratio and crops the centre of the source; for example, a 200x100
        // bitmap into a 100x100 box gives scale 1, source rect 50,0 to 150,100.
        val scale = maxOf(dst.width() / b.width, dst.height() / b.height)
        val dw = dst.width() / scale; val dh = dst.height() / scale
        val sx = ((b.width - dw) / 2).toInt(); val sy = ((b.height - dh) / 2).toInt()
        c.drawBitmap(b, Rect(sx, sy, ((b.width + dw) / 2).toInt(), ((b.height + dh) / 2).toInt()), dst, paint)
    }

    override fun onDraw(c: Canvas) {
        val r = row ?: return
        val w = width.toFloat()
        // Only width is read, so the avatar is drawn as a w-by-w square with corner radius 14
        // units.
        clip.reset(); clip.addRoundRect(RectF(0f, 0f, w, w), 14f * u, 14f * u, Path.Direction.CW)
        c.save(); c.clipPath(clip)
        // 底色：图片类靠图盖住，其余给浅灰底（loading 占位）
        paint.shader = null
        paint.color = if (theme.dark) Color.argb(20, 255, 255, 255) else Color.argb(13, 0, 0, 0)
        c.drawRect(0f, 0f, w, w, paint)
        when (r.avatarKind) {
            "image" -> image?.let { drawBitmap(c, it, RectF(0f, 0f, w, w)) }
            "grid" -> {
                val n = r.grid.size
                // An empty grid restores the clip saved above before leaving, keeping save and
                // restore balanced.
                if (n == 0) { c.restore(); return }
                // Up to four cells sit two per row and more sit three per row; margins are 4% of w
                // on each side and gaps are 3%.
                val cols = if (n <= 4) 2 else 3
                val gap = 0.03f * w
                var cell = (w - 0.04f * w * 2 - (cols - 1) * gap) / cols
                if (n == 1) cell = w - 0.04f * w * 2
                // The short row goes first: n=5 gives rows 2,3; n=3 gives 1,2; n=4 gives 2,2.
                val rem = n % cols; val firstCount = if (rem == 0) cols else rem
                val rows = mutableListOf(minOf(firstCount, n))
                var left = n - rows[0]
                while (left > 0) { rows += minOf(cols, left); left -= cols }
                // The block is centred vertically and each row horizontally; for example, w=100
                // with three columns gives cell (100-8-6)/3 ≈ 28.7.
                val totalH = rows.size * cell + (rows.size - 1) * gap
                var yy = (w - totalH) / 2f
                var idx = 0
                for (k in rows) {
                    val rowW = k * cell + (k - 1) * gap
                    var x = (w - rowW) / 2f
                    for (j in 0 until k) {
                        val rr = RectF(x, yy, x + cell, yy + cell)
                        val p = Path(); p.addRoundRect(rr, cell * 0.12f, cell * 0.12f, Path.Direction.CW)
                        c.save(); c.clipPath(p)
                        paint.color = if (theme.dark) Color.argb(31, 255, 255, 255) else Color.argb(20, 0, 0, 0)
                        c.drawRect(rr, paint)
                        // idx walks positions in row order, matching the indices that bind stores.
                        cells[idx]?.let { drawBitmap(c, it, rr) }
                        c.restore()
                        x += cell + gap; idx++
                    }
                    yy += cell + gap
                }
            }
            "notice" -> {
                drawGradient(w, c, 0xFF9447FF.toInt(), 0xFF7130DF.toInt())
                paint.color = Color.WHITE; paint.style = Paint.Style.STROKE
                paint.strokeWidth = w * 0.06f; paint.strokeJoin = Paint.Join.ROUND; paint.strokeCap = Paint.Cap.ROUND
                val b = Path(); b.moveTo(w * 0.28f, w * 0.42f); b.lineTo(w * 0.4f, w * 0.42f)
                b.lineTo(w * 0.66f, w * 0.28f); b.lineTo(w * 0.66f, w * 0.72f)
                b.lineTo(w * 0.4f, w * 0.58f); b.lineTo(w * 0.28f, w * 0.58f); b.close()
                c.drawPath(b, paint)
                c.drawLine(w * 0.36f, w * 0.58f, w * 0.4f, w * 0.72f, paint)
                // Restores fill style, since the shared paint is reused by later draws.
                paint.style = Paint.Style.FILL
            }
            "trade" -> {
                drawGradient(w, c, 0xFF2FD27F.toInt(), 0xFF00B85A.toInt())
                paint.color = Color.WHITE; paint.style = Paint.Style.FILL
                val b = Path(); b.moveTo(w * 0.56f, w * 0.18f); b.lineTo(w * 0.3f, w * 0.56f)
                b.lineTo(w * 0.48f, w * 0.56f); b.lineTo(w * 0.42f, w * 0.84f)
                b.lineTo(w * 0.7f, w * 0.44f); b.lineTo(w * 0.52f, w * 0.44f); b.close()
                c.drawPath(b, paint)
            }
            else -> {
                if (r.purple) drawGradient(w, c, 0xFF9447FF.toInt(), 0xFF7130DF.toInt())
                else drawGradient(w, c, 0xFF0ACB89.toInt(), 0xFF04AF70.toInt())
                drawCenter(c, w, r.letter, 34f * u)
            }
        }
        c.restore()
    }

    private fun drawGradient(w: Float, c: Canvas, c1: Int, c2: Int) {
        paint.color = Color.WHITE; paint.alpha = 255
        // A diagonal gradient runs from near the top left to the bottom right; the shader is
        // cleared after drawing so later fills use a plain color.
        paint.shader = LinearGradient(w * 0.15f, 0f, w * 0.85f, w, c1, c2, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, w, paint); paint.shader = null
    }

    private fun drawCenter(c: Canvas, w: Float, s: String, size: Float) {
        paint.color = Color.WHITE; paint.textSize = size
        paint.textAlign = Paint.Align.CENTER
        val fm = paint.fontMetrics
        // Shifting the baseline by half of ascent plus descent centres the glyph box; for example,
        // ascent -30 and descent 8 put the baseline 11 below centre.
        c.drawText(s, w / 2f, w / 2f - (fm.ascent + fm.descent) / 2f, paint)
    }
}
