/*
 * Custom view that draws one action icon, chosen by kind, in a 24-unit grid that is scaled
 * uniformly and centred in the view. Filled shapes use fill, and details are drawn over them in
 * white with hole or with white copies of the line paint; unknown kinds fall back to a plain
 * circle. All coordinates, stroke widths and the text size are grid units multiplied by the canvas
 * scale.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/// 工具条动作图标，按 kind 在 24 单位网格上居中绘制。
internal class ToolGlyph(context: Context, private val kind: String, color: Int) : View(context) {
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    style = Paint.Style.FILL
  }
  private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    style = Paint.Style.STROKE
    strokeWidth = 2.2f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  /**
   * This paint draws white rather than clearing pixels, so these cut-outs read as holes only
   * against a white background.
   */
  private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = Color.WHITE
    style = Paint.Style.FILL
  }

  override fun onDraw(c: Canvas): Unit {
    val box = 24f
    // Example: a 60 × 40 view gives a scale of 40 / 24 ≈ 1.67, a 40px box and a translation of
    // (10, 0) that centres it horizontally.
    val scale = min(width, height) / box
    c.save()
    c.translate((width - box * scale) / 2f, (height - box * scale) / 2f)
    c.scale(scale, scale)
    val path = Path()
    when (kind) {
      "image" -> {
        // 相片
        c.drawRoundRect(RectF(2f, 4f, 22f, 20f), 1.5f, 1.5f, fill)
        path.moveTo(4.5f, 17.5f)
        path.lineTo(9.5f, 11f)
        path.lineTo(13.5f, 15.5f)
        path.lineTo(16f, 13f)
        path.lineTo(19.5f, 17.5f)
        path.close()
        // Drawn after the photo, so the mountain and sun appear cut out of it.
        c.drawPath(path, hole)
        c.drawCircle(16f, 8.3f, 1.7f, hole)
      }
      "camera" -> {
        // 相机
        path.moveTo(8f, 5f)
        path.lineTo(16f, 5f)
        path.lineTo(17.5f, 7f)
        path.lineTo(21f, 7f)
        path.lineTo(21f, 19.5f)
        path.lineTo(3f, 19.5f)
        path.lineTo(3f, 7f)
        path.lineTo(6.5f, 7f)
        path.close()
        c.drawPath(path, fill)
        c.drawCircle(12f, 13f, 4.2f, hole)
        // Drawing fill inside the white circle leaves a ring-shaped lens.
        c.drawCircle(12f, 13f, 2.6f, fill)
      }
      "sticker", "smile" -> {
        // 笑脸
        c.drawCircle(12f, 12f, 9.5f, fill)
        c.drawCircle(8.7f, 10f, 1.4f, hole)
        c.drawCircle(15.3f, 10f, 1.4f, hole)
        path.moveTo(7.5f, 13.5f)
        path.quadTo(12f, 18.5f, 16.5f, 13.5f)
        // Copying line keeps its round caps and joins while colour and width are overridden.
        val mouth = Paint(line).apply {
          color = Color.WHITE
          strokeWidth = 1.8f
        }
        c.drawPath(path, mouth)
      }
      "packet" -> {
        // 红包
        c.drawRoundRect(RectF(5f, 2.5f, 19f, 21.5f), 1.5f, 1.5f, fill)
        val flap = Path().apply {
          moveTo(5f, 8f)
          quadTo(12f, 12.5f, 19f, 8f)
        }
        val flapPaint = Paint(line).apply {
          color = Color.WHITE
          strokeWidth = 1.6f
        }
        c.drawPath(flap, flapPaint)
        c.drawCircle(12f, 10.3f, 1.6f, hole)
      }
      "favorite" -> {
        // 六边形盒子
        path.moveTo(12f, 2f)
        path.lineTo(21f, 7f)
        path.lineTo(21f, 17f)
        path.lineTo(12f, 22f)
        path.lineTo(3f, 17f)
        path.lineTo(3f, 7f)
        path.close()
        c.drawPath(path, fill)
        val fold = Path().apply {
          moveTo(3.5f, 7.3f)
          lineTo(12f, 12f)
          lineTo(20.5f, 7.3f)
          moveTo(12f, 12f)
          lineTo(12f, 21.5f)
        }
        val foldPaint = Paint(line).apply {
          color = Color.WHITE
          strokeWidth = 1.6f
        }
        c.drawPath(fold, foldPaint)
      }
      "mention" -> {
        // @ 符号
        val at = Paint(fill).apply {
          textSize = 21f
          isFakeBoldText = true
          textAlign = Paint.Align.CENTER
        }
        // Centre alignment at x = 12 centres the glyph horizontally, and baseline 19 sets its
        // height in the grid.
        c.drawText("@", 12f, 19f, at)
      }
      "video", "call", "phone" -> {
        // 摄像机
        c.drawRoundRect(RectF(2f, 6.5f, 15.5f, 17.5f), 2f, 2f, fill)
        path.moveTo(16.5f, 10.5f)
        path.lineTo(22f, 7.5f)
        path.lineTo(22f, 16.5f)
        path.lineTo(16.5f, 13.5f)
        path.close()
        c.drawPath(path, fill)
      }
      else -> c.drawCircle(12f, 12f, 9f, fill)
    }
    c.restore()
  }
}
