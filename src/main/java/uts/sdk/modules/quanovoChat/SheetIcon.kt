/*
 * Custom view that fills one path drawn in a 24-unit grid scaled to its width: kind "video" gives
 * a camera body with a lens triangle, and any other kind gives a phone handset. The path field is
 * reset and rebuilt on every draw.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/// 面板里的视频 / 语音通话图标，按 24 单位网格绘制。
internal class SheetIcon(ctx: Context, private val kind: String, color: Int) : View(ctx) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val path = Path()

  init {
    paint.setColor(color)
    paint.setStyle(Paint.Style.FILL)
  }

  override fun onDraw(c: Canvas): Unit {
    // Only width sets the scale, and it is applied to both axes: a 48px-wide view maps each unit
    // to 2px, and height is not considered.
    val scale = width.toFloat() / 24f
    c.save()
    c.scale(scale, scale)
    path.reset()
    if (kind == "video") {
      // 摄像机机身
      path.addRoundRect(RectF(2f, 6f, 16f, 18f), 2.2f, 2.2f, Path.Direction.CW)
      // 镜头三角
      path.moveTo(17f, 10.4f)
      path.lineTo(22f, 7.2f)
      path.lineTo(22f, 16.8f)
      path.lineTo(17f, 13.6f)
      path.close()
    } else {
      // 电话听筒
      path.moveTo(6.6f, 10.8f)
      path.cubicTo(8f, 13.6f, 10.4f, 16f, 13.2f, 17.4f)
      path.lineTo(15.4f, 15.2f)
      path.cubicTo(15.7f, 14.9f, 16.1f, 14.8f, 16.4f, 14.95f)
      path.cubicTo(17.5f, 15.3f, 18.7f, 15.5f, 20f, 15.5f)
      path.cubicTo(20.55f, 15.5f, 21f, 15.95f, 21f, 16.5f)
      path.lineTo(21f, 20f)
      path.cubicTo(21f, 20.55f, 20.55f, 21f, 20f, 21f)
      path.cubicTo(10.6f, 21f, 3f, 13.4f, 3f, 4f)
      path.cubicTo(3f, 3.45f, 3.45f, 3f, 4f, 3f)
      path.lineTo(7.5f, 3f)
      path.cubicTo(8.05f, 3f, 8.5f, 3.45f, 8.5f, 4f)
      path.cubicTo(8.5f, 5.25f, 8.7f, 6.45f, 9.07f, 7.57f)
      path.cubicTo(9.18f, 7.92f, 9.1f, 8.31f, 8.82f, 8.59f)
      path.close()
    }
    c.drawPath(path, paint)
    c.restore()
  }
}
