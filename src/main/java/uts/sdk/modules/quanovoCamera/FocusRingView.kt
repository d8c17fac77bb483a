/*
 * Draws a viewfinder frame: a 1 dp white outline inset 3 dp from the view's edges with a soft dark
 * shadow, plus a 6 dp tick on the midpoint of each side. All sizes scale with display density, and
 * the single paint is reconfigured on every draw.
 */
package uts.sdk.modules.quanovoCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// 取景框：带黑色阴影的白色细边框 + 四边中点短横线
internal class FocusRingView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = Color.WHITE
  }

  init {
    setLayerType(LAYER_TYPE_SOFTWARE, null) // setShadowLayer 需软件层
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val density = resources.displayMetrics.density
    // The inset keeps the stroke from being cut off at the view edge; at density 2, pad is 6 px
    // and each tick is 12 px.
    val pad = 3 * density
    val tick = 6 * density
    paint.strokeWidth = density
    paint.setShadowLayer(2 * density, 0f, 0f, Color.argb(100, 0, 0, 0))
    val left = pad
    val top = pad
    val right = width - pad
    val bottom = height - pad
    val cx = width / 2f
    val cy = height / 2f
    // 边框
    canvas.drawRect(left, top, right, bottom, paint)
    // 四边中点短横线
    canvas.drawLine(cx, top, cx, top + tick, paint)
    // Each tick starts on the border and points inward, toward the centre.
    canvas.drawLine(cx, bottom, cx, bottom - tick, paint)
    canvas.drawLine(left, cy, left + tick, cy, paint)
    canvas.drawLine(right, cy, right - tick, cy, paint)
  }
}
