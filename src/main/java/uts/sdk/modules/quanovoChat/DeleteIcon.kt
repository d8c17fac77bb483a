/*
 * Draws a backspace key as a stroked outline pointing left with an × inside, all sized from the
 * view's centre and a fixed size s.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** 退格键图标：空心箭头轮廓 + 中间 ×（线条描边）。 */
class DeleteIcon(private val ctx: Context, panel: ExpressionPanel) : View(ctx) {
  /**
   * Stroke colour comes from the panel theme's ink, so the key follows the dark or light theme.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = panel.theme.ink; style = Paint.Style.STROKE
    strokeWidth = ctx.dp(1.4f).toFloat(); strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
  }
  override fun onDraw(c: Canvas) {
    val w = width.toFloat(); val h = height.toFloat()
    val s = ctx.dp(11f).toFloat(); val cx = w / 2f; val cy = h / 2f
    // 空心箭头轮廓
    val path = Path().apply {
      moveTo(cx - s, cy); lineTo(cx - s * 0.45f, cy - s * 0.62f)
      lineTo(cx + s, cy - s * 0.62f); lineTo(cx + s, cy + s * 0.62f)
      lineTo(cx - s * 0.45f, cy + s * 0.62f); close()
    }
    c.drawPath(path, paint)
    val xs = s * 0.28f
    // The × spans cx to cx + 2·xs, so it is centred xs to the right of the view centre, inside the
    // wider right part of the outline.
    c.drawLine(cx + xs - xs, cy - xs, cx + xs + xs, cy + xs, paint)
    c.drawLine(cx + xs - xs, cy + xs, cx + xs + xs, cy - xs, paint)
  }
}
