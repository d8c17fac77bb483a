/*
 * Draws a circular selection mark scaled to its bounds' width. When off it is a grey ring, and
 * when on it is a green disc with a white tick. Its bounds are set to sizePx square at
 * construction, so it can be drawn before any layout.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** 선택 원형 체크 드로어블 */
class CheckMark(private val on: Boolean, private val sizePx: Int) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    setBounds(0, 0, sizePx, sizePx)
  }

  override fun draw(canvas: Canvas) {
    val w = bounds.width().toFloat()
    val r = w / 2f
    // The ring stroke is 6.2% of the width; at 40px that is about 2.5px.
    val sw = w * 0.062f
    if (!on) {
      paint.style = Paint.Style.STROKE; paint.strokeWidth = sw; paint.color = Color.rgb(165, 165, 165)
      // The radius is reduced by half the stroke so the ring stays inside the bounds; at 40px that
      // is about 18.8.
      canvas.drawCircle(r, r, r - sw / 2f, paint)
    } else {
      paint.style = Paint.Style.FILL; paint.color = Color.rgb(7, 193, 96)
      canvas.drawCircle(r, r, r, paint)
      paint.style = Paint.Style.STROKE; paint.strokeWidth = w * 0.085f; paint.color = Color.WHITE
      paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
      val p = Path()
      // The tick points are fractions of the width, so the mark scales with the bounds.
      p.moveTo(w * 0.28f, w * 0.51f); p.lineTo(w * 0.44f, w * 0.66f); p.lineTo(w * 0.73f, w * 0.36f)
      canvas.drawPath(p, paint)
    }
  }
  override fun setAlpha(alpha: Int) {}
  override fun setColorFilter(cf: ColorFilter?) {}
  @Deprecated(message = "Drawable API") override fun getOpacity() = PixelFormat.TRANSLUCENT
  override fun getIntrinsicWidth() = sizePx
  override fun getIntrinsicHeight() = sizePx
}
