/*
 * Draws a left-pointing open chevron centred in the view, with a 2dp stroke and rounded ends;
 * setColor changes the colour and repaints.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** simple open ‹ chevron */
class ChevronView(context: Context, color: Int) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color; style = Paint.Style.STROKE
    strokeWidth = dp(context, 2f).toFloat(); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
  }
  private val path = Path()

  fun setColor(c: Int) {
    paint.color = c; invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat(); val h = height.toFloat()
    val s = dp(context, 9f).toFloat()
    path.reset()
    // The arms span 9dp across and 18dp top to bottom, and the point sits 4.5dp left of the
    // centre.
    path.moveTo(w / 2f + s / 2f, h / 2f - s)
    path.lineTo(w / 2f - s / 2f, h / 2f)
    path.lineTo(w / 2f + s / 2f, h / 2f + s)
    canvas.drawPath(path, paint)
  }
}
