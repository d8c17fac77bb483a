/*
 * Drawable that strokes a 270° arc starting at angle degrees, leaving a quarter-circle gap;
 * changing angle moves the gap on the next draw.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// 旋转加载指示：绘制 270° 圆弧，angle 为起始角度
class SpinDrawable(val color: Int, val size: Int, val stroke: Float) : Drawable() {
  private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = stroke
    strokeCap = Paint.Cap.ROUND
  }

  var angle: Float = 0f

  override fun draw(c: Canvas) {
    p.color = color
    // Insetting by stroke on each side keeps the stroke inside bounds: bounds 0..48 with stroke 4
    // give an arc rect of 4..44.
    val r = RectF(bounds.left + stroke, bounds.top + stroke, bounds.right - stroke, bounds.bottom - stroke)
    c.drawArc(r, angle, 270f, false, p)
  }

  override fun setAlpha(a: Int) = Unit

  override fun setColorFilter(f: ColorFilter?) = Unit

  @Deprecated("")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  override fun getIntrinsicWidth(): Int = size

  override fun getIntrinsicHeight(): Int = size
}
