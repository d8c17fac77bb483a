/*
 * Draws a single stroked tick mark centred in the view, with rounded caps and joins, sized in
 * units of viewerDp(1f).
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class ViewerCheck(context: Context) : View(context) {

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.rgb(0x07, 0xc1, 0x60)
    style = Paint.Style.STROKE
    strokeWidth = context.viewerDp(2f)
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  private val path = Path()
  override fun onDraw(c: Canvas) {
    val cx = width / 2f
    val cy = height / 2f
    val u = context.viewerDp(1f)

    path.reset()
    // The tick spans 12 units wide, and its corner sits 4 units below the centre.
    path.moveTo(cx - 6f * u, cy)
    path.lineTo(cx - 2f * u, cy + 4f * u)
    path.lineTo(cx + 6f * u, cy - 4.5f * u)
    c.drawPath(path, paint)
  }
}
