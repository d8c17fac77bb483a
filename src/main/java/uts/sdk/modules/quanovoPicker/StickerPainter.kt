/*
 * Shared drawing and hit-testing for stickers, both built on measure(), which gives the
 * untransformed padded box centred on the origin. draw() moves the canvas to the sticker's centre,
 * rotates and scales it, then paints an optional rounded background, the text lines and an
 * optional border using that box. hit() applies the inverse transform to a touch point and tests
 * it against the box. Every call resets the Paint it is given.
 */
package uts.sdk.modules.quanovoPicker

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** 统一绘制/命中测试 */
internal object StickerPainter {

    private fun prepare(st: Sticker, p: Paint) {
        p.reset()
        p.isAntiAlias = true
        p.typeface = if (st.emoji) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
        p.textSize = st.size
        p.textAlign = Paint.Align.CENTER
    }

    /** 未变换时文本在原点居中的包围盒 */
    fun measure(st: Sticker, p: Paint, out: RectF) {
        prepare(st, p)
        val lines = st.text.split("\n")
        val fm = p.fontMetrics
        val lineH = fm.descent - fm.ascent
        var w = 0f
        for (l in lines) w = max(w, p.measureText(l))
        val h = lineH * lines.size
        // With a background the padding is 35% of size, otherwise 15%; for example, size 40 gives
        // 14 or 6 on each side.
        val pad = if (st.bgMode && !st.emoji) st.size * 0.35f else st.size * 0.15f
        out.set(-w / 2 - pad, -h / 2 - pad, w / 2 + pad, h / 2 + pad)
    }

    /** 绘制到 c；borderPx>0 时画边框 */
    fun draw(c: Canvas, st: Sticker, p: Paint, borderPx: Float) {
        val r = RectF()
        c.save()
        c.translate(st.cx, st.cy)
        c.rotate(st.rotation)
        c.scale(st.scale, st.scale)
        measure(st, p, r)
        if (st.bgMode && !st.emoji) {
            p.style = Paint.Style.FILL; p.color = st.color
            c.drawRoundRect(r, st.size * 0.25f, st.size * 0.25f, p)
        }
        p.style = Paint.Style.FILL
        // Emoji are drawn black. Text on a background is white, or black when the background is
        // white. Other text uses st.color.
        p.color = if (st.emoji) Color.BLACK else (if (st.bgMode) (if (st.color == Color.WHITE) Color.BLACK else Color.WHITE) else st.color)
        val lines = st.text.split("\n")
        val fm = p.fontMetrics
        val lineH = fm.descent - fm.ascent
        // First baseline = top of the text block (-total height/2) minus the negative ascent,
        // which centres the lines vertically.
        var y = -lineH * lines.size / 2 - fm.ascent
        for (l in lines) { c.drawText(l, 0f, y, p); y += lineH }
        if (borderPx > 0f) {
            p.style = Paint.Style.STROKE
            // Dividing by scale keeps the stroke borderPx wide on screen, and the 0.01 floor
            // avoids division by zero.
            p.strokeWidth = borderPx / max(0.01f, st.scale)
            p.color = Color.WHITE
            c.drawRect(r, p)
        }
        c.restore()
    }

    /** 命中测试：把点反变换到局部坐标后，对包围盒（外扩 pad）判定 */
    fun hit(st: Sticker, x: Float, y: Float, pad: Float, p: Paint, tmp: RectF): Boolean {
        val dx = x - st.cx
        val dy = y - st.cy
        val rad = Math.toRadians(-st.rotation.toDouble())
        val cs = cos(rad).toFloat()
        val sn = sin(rad).toFloat()
        // Rotates the offset by -rotation and divides by scale, which inverts draw's translate,
        // rotate and scale.
        val lx = (dx * cs - dy * sn) / st.scale
        val ly = (dx * sn + dy * cs) / st.scale
        measure(st, p, tmp)
        // The pad is given in screen units, so it is scaled into local units the same way as the
        // point.
        val m = pad / st.scale
        return lx >= tmp.left - m && lx <= tmp.right + m && ly >= tmp.top - m && ly <= tmp.bottom + m
    }
}
