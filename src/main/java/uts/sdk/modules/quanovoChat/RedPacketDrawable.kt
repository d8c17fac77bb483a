/*
 * Draws a red-packet chat bubble in one pass: a rounded body with a side tail, a packet icon
 * clipped to rounded corners with a coin on top, a greeting, an optional state line and a footer
 * label. mine puts the tail on the right, otherwise on the left; muted replaces the gradient with
 * a flat light fill, dims the icon and darkens the text. One shared Paint is reconfigured step by
 * step, so each step sets, and later resets, what it changes.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import io.dcloud.uts.toString

/// 红包气泡：红色渐变圆角气泡 + 左侧红包图标 + 祝福语 + 状态文案 + 底部「ReNote红包」字样。
/// muted 时气泡改用浅色底、图标半透明。
class RedPacketDrawable(
  private val dp: Float,
  private val greeting: String,
  // 状态文案，可为空
  private val state: String,
  private val muted: Boolean,
  private val mine: Boolean) : Drawable() {
  companion object {
    const val WIDTH = 226f
    const val HEIGHT = 88f
    const val TAIL = 5f
  }
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()

  @Deprecated("")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  override fun getIntrinsicWidth(): Int = (WIDTH * dp).toInt()

  override fun getIntrinsicHeight(): Int = (HEIGHT * dp).toInt()

  override fun draw(c: Canvas): Unit {
    val w = bounds.width().toFloat()
    val h = bounds.height().toFloat()
    val tail = TAIL * dp
    val left = if (mine) 0f else tail
    val right = if (mine) w - tail else w

    // 主气泡
    paint.setShader(if (!muted)
    LinearGradient(left, 0f, right, h, Color.rgb(255, 84, 56), Color.rgb(255, 62, 64), Shader.TileMode.CLAMP) else null)
    // A non-null shader overrides this colour, so it shows only when muted; the same shader or
    // colour also fills the tail, until the shader is cleared after it.
    paint.setColor(Color.rgb(252, 236, 226))
    rect.set(left, 0f, right, h)
    c.drawRoundRect(rect, 8f * dp, 8f * dp, paint)
    // 尾巴
    val tailPath = Path()
    val tailY = 14f * dp
    if (mine) {
      // The triangle's base sits one pixel inside the body edge so no seam shows between them, and
      // its tip reaches the outer edge 14dp down from the top.
      tailPath.moveTo(right - 1f, tailY - tail)
      tailPath.lineTo(w, tailY)
      tailPath.lineTo(right - 1f, tailY + tail)
    } else {
      tailPath.moveTo(left + 1f, tailY - tail)
      tailPath.lineTo(0f, tailY)
      tailPath.lineTo(left + 1f, tailY + tail)
    }
    tailPath.close()
    c.drawPath(tailPath, paint)
    paint.setShader(null)

    // 左侧红包图标
    val iconL = left + 12f * dp
    val iconT = 11f * dp
    val iconSize = 39f * dp
    val iconR = iconL + iconSize
    val iconB = iconT + 46f * dp
    val iconAlpha = if (muted) 110 else 255
    c.save()
    rect.set(iconL, iconT, iconR, iconB)
    val iconClip = Path()
    iconClip.addRoundRect(rect, 6f * dp, 6f * dp, Path.Direction.CW)
    // Clipping to the icon's rounded rect trims the flap triangle, which overhangs 6dp on each
    // side; save and restore keep the clip from reaching later drawing.
    c.clipPath(iconClip)
    paint.setShader(LinearGradient(0f, iconT, 0f, iconB, Color.rgb(245, 61, 46), Color.rgb(229, 43, 44), Shader.TileMode.CLAMP))
    paint.setAlpha(iconAlpha)
    c.drawRect(rect, paint)
    paint.setShader(null)
    paint.setColor(Color.rgb(255, 83, 64))
    // setColor also resets alpha, so alpha is reapplied after every colour change here and below.
    paint.setAlpha(iconAlpha)
    val band = Path()
    band.moveTo(iconL - 6f * dp, iconT)
    band.lineTo(iconR + 6f * dp, iconT)
    band.lineTo((iconL + iconR) / 2f, iconT + 22f * dp)
    band.close()
    c.drawPath(band, paint)
    c.restore()
    // 金色钱币
    paint.setColor(Color.rgb(255, 220, 145))
    paint.setAlpha(iconAlpha)
    // The coin is centred on the flap's apex and drawn after restore, so it is not clipped.
    c.drawCircle((iconL + iconR) / 2f, iconT + 22f * dp, 11.5f * dp, paint)
    paint.setColor(Color.rgb(195, 50, 37))
    paint.setAlpha(iconAlpha)
    paint.setTextSize(13f * dp)
    paint.setTextAlign(Paint.Align.CENTER)
    paint.setFakeBoldText(true)
    c.drawText("R", (iconL + iconR) / 2f, iconT + 22f * dp + 4.5f * dp, paint)
    paint.setAlpha(255)
    paint.setTextAlign(Paint.Align.LEFT)
    paint.setFakeBoldText(false)

    // 文案列
    val textL = iconR + 12f * dp
    // Example with dp = 1, w = 226 and mine false: left = 5, iconR = 56, textL = 68, textW = 226 −
    // 68 − 10 = 148.
    val textW = right - textL - 10f * dp
    paint.setTextSize(14f * dp)
    paint.setColor(if (muted) Color.rgb(135, 60, 38) else Color.rgb(255, 249, 233))
    paint.setFakeBoldText(true)
    c.drawText(ellipsize(greeting, textW), textL, iconT + (if (!state.isEmpty()) 20f else 27f) * dp, paint)
    paint.setFakeBoldText(false)
    paint.setTextSize(11f * dp)
    paint.setColor(if (muted) Color.rgb(218, 144, 109) else Color.rgb(255, 228, 207))
    if (!state.isEmpty()) {
      c.drawText(ellipsize(state, textW), textL, iconT + 39f * dp, paint)
    }
    paint.setTextSize(10f * dp)
    paint.setColor(if (muted) Color.rgb(145, 84, 58) else Color.rgb(255, 232, 217))
    c.drawText(L("ReNote红包"), left + 12f * dp, h - 8f * dp, paint)
  }

  /**
   * Measures with a copy of the current paint, so the size and bold set just before the call
   * decide where the text is cut.
   */
  private fun ellipsize(s: String, max: Float): String = TextUtils.ellipsize(s, TextPaint(paint), max, TextUtils.TruncateAt.END).toString(10)

  override fun setAlpha(alpha: Int) = Unit

  override fun setColorFilter(colorFilter: ColorFilter?) = Unit
}
