/*
 * Builds a square grid image from up to nine member avatar URLs, or shows a single avatar URL, in
 * an ImageView. load requests each tile through ChatImages.load. Once every callback has arrived,
 * it passes the collected bitmaps to compose, which centres each row on a grey background. into
 * tags the view with a signature so that a late callback for a reused view is discarded.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.widget.ImageView
import kotlin.math.max

// 群宫格头像：按群成员前 N 人拼一张正方形图(1-4 人 2×2,5-9 人 3×3)。
object GroupAvatar {
    fun load(urls: List<String>, size: Int, done: (Bitmap?) -> Unit) {
        val src = urls.filter { it.isNotEmpty() }.take(9)
        if (src.isEmpty()) { done(null); return }
        // Example: size 90 with five URLs gives cols 3, gap 3 and a tile of (90 - 12) / 3 = 26.
        val cols = if (src.size <= 4) 2 else 3
        val gap = max(1, size / 30)
        val tile = (size - gap * (cols + 1)) / cols
        val tiles = arrayOfNulls<Bitmap>(src.size)
        // Counts outstanding callbacks, and done fires only after the last one, whether or not its
        // bitmap is null.
        var remaining = src.size
        src.forEachIndexed { i, url ->
            ChatImages.load(url, tile) { b ->
                tiles[i] = b
                remaining--
                if (remaining == 0) done(compose(tiles, cols, tile, gap, size))
            }
        }
    }

    private fun compose(tiles: Array<Bitmap?>, cols: Int, tile: Int, gap: Int, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.rgb(221, 222, 224))
        val n = tiles.size
        val rows = (n + cols - 1) / cols
        // The first row takes the remainder: five tiles in three columns give rows of 2 then 3,
        // and three tiles in two columns give rows of 1 then 2.
        val rowCols = IntArray(rows) { r ->
            if (r == 0) n - cols * (rows - 1) else cols
        }
        // 通常首行取非满行以居中,这里按每行实际数计算居中起点
        var idx = 0
        val arrangedTop = (size - rows * tile - (rows - 1) * gap) / 2
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        for (r in 0 until rows) {
            val rc = rowCols[r]
            // With size 90, tile 26 and gap 3, a two-tile row starts at (90 - 52 - 3) / 2 = 17.
            val leftStart = (size - rc * tile - (rc - 1) * gap) / 2
            for (ci in 0 until rc) {
                val b = tiles[idx++]
                val x = leftStart + ci * (tile + gap)
                val y = arrangedTop + r * (tile + gap)
                if (b != null) c.drawBitmap(b, null, Rect(x, y, x + tile, y + tile), paint)
                else {
                    // A tile with no bitmap is drawn as a slightly darker grey square.
                    paint.color = Color.rgb(200, 200, 204)
                    c.drawRect(x.toFloat(), y.toFloat(), (x + tile).toFloat(), (y + tile).toFloat(), paint)
                }
            }
        }
        return out
    }

    // 绑 ImageView(用 tag 防复用错位)。有 url 直接加载,否则用本地宫格拼图。
    fun into(view: ImageView, url: String, urls: List<String>, size: Int) {
        // A non-empty url takes priority; otherwise the joined list identifies the grid.
        val sig = if (url.isNotEmpty()) url else urls.joinToString("|")
        view.tag = sig
        view.setImageDrawable(null)
        // An empty url with an empty list still goes to ChatImages.load.
        if (url.isNotEmpty() || urls.isEmpty()) {
            ChatImages.load(url, size) { bmp -> if (view.tag == sig) view.setImageBitmap(bmp) }
        } else {
            load(urls, size) { bmp -> if (view.tag == sig) view.setImageBitmap(bmp) }
        }
    }
}
