/*
 * Draws a text range as a pill badge inside a spanned line: getSize reports the text width plus
 * padding and a 4dp leading gap, and draw paints the pill and text with a paint copied from the
 * line's.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

/// 角色徽章：圆角底色 + 加粗小字，以 ReplacementSpan 绘制，左侧留 4dp 间距。
internal class RoleBadgeSpan(val bg: Int, val fg: Int, val density: Float) : ReplacementSpan() {
  private fun textPaint(p: Paint): Paint {
    val paint = Paint(p)
    paint.textSize = 9.5f * density
    paint.color = fg
    paint.isFakeBoldText = true
    return paint
  }

  override fun getSize(p: Paint, t: CharSequence, s: Int, e: Int, fm: Paint.FontMetricsInt?): Int {
    val tp = textPaint(p)
    val padH = 4f * density
    // At density 2 with 30px of text: 30 + 16 + 8 = 54; fm is left untouched.
    return (tp.measureText(t, s, e) + padH * 2 + 4f * density).toInt()
  }

  override fun draw(c: Canvas, t: CharSequence, s: Int, e: Int, x: Float, top: Int, y: Int, bottom: Int, p: Paint) {
    val tp = textPaint(p)
    val padH = 4f * density
    val w = padH * 2 + tp.measureText(t, s, e)
    val cy = (top + bottom) / 2f
    // 底色胶囊，固定 14dp 高度
    val h = 14f * density
    val box = RectF(x + 4f * density, cy - h / 2f, x + 4f * density + w, cy + h / 2f)
    val bgp = Paint(Paint.ANTI_ALIAS_FLAG)
    bgp.color = bg
    c.drawRoundRect(box, 3f * density, 3f * density, bgp)
    // 文字垂直居中
    val fm = tp.fontMetrics
    // Subtracting the midpoint of ascent and descent centres the glyphs on the line's middle,
    // matching the pill.
    val baseline = cy - (fm.ascent + fm.descent) / 2f
    c.drawText(t, s, e, x + 4f * density + padH, baseline, tp)
  }
}
