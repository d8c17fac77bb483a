/*
 * Draws one of four line icons, chosen by the kind constant passed to the constructor, scaled to
 * the view's current size. The local p and q helpers turn fractions into pixels, so p(0.27f) on a
 * 44 px wide view is about 11.9 px. Every onDraw first resets the shared paint's colour, width,
 * style and shadow, because each branch changes them. Setting active redraws the view, but only
 * the FLASH branch reads it.
 */
package uts.sdk.modules.quanovoCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

// 控制区图标（线绘制）
internal class IconView(context: Context, private val kind: Int) : View(context) {
  /**
   * The setter invalidates the view so the flash icon redraws at once in its new state.
   */
  var active: Boolean = false
    set(value) {
      field = value
      invalidate()
    }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  init {
    isClickable = true
  }

  private fun dp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    fun p(fx: Float): Float = w * fx
    fun q(fy: Float): Float = h * fy
    paint.color = Color.WHITE
    paint.strokeWidth = dp(2f)
    paint.style = Paint.Style.STROKE
    // 黑色透明阴影
    paint.setShadowLayer(dp(2f), 0f, 0f, Color.argb(90, 0, 0, 0))
    // A kind value outside the four constants draws nothing.
    when (kind) {
      CLOSE -> {
        canvas.drawLine(p(0.27f), q(0.27f), p(0.73f), q(0.73f), paint)
        canvas.drawLine(p(0.73f), q(0.27f), p(0.27f), q(0.73f), paint)
      }
      FLASH -> {
        paint.strokeWidth = dp(1.6f)
        val bolt = Path().apply {
          moveTo(p(0.56f), q(0.16f))
          lineTo(p(0.32f), q(0.54f))
          lineTo(p(0.49f), q(0.54f))
          lineTo(p(0.44f), q(0.84f))
          lineTo(p(0.68f), q(0.44f))
          lineTo(p(0.51f), q(0.44f))
          close()
        }
        // When active, the bolt is filled and stroked in the accent colour. When inactive it stays
        // a white outline with a diagonal slash drawn across it.
        if (active) {
          paint.style = Paint.Style.FILL_AND_STROKE
          paint.color = Color.parseColor("#FFD54A")
        }
        canvas.drawPath(bolt, paint)
        if (!active) {
          canvas.drawLine(p(0.26f), q(0.22f), p(0.74f), q(0.8f), paint)
        }
      }
      SWITCH -> {
        paint.strokeWidth = dp(1.8f)
        val r = w * 0.27f
        val cx = w / 2f
        val cy = h / 2f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        // Each 130 degree arc ends where its arrowhead is drawn: 200+130 reaches 330 and 20+130
        // reaches 150. This leaves two 50 degree gaps between the arcs.
        canvas.drawArc(oval, 200f, 130f, false, paint)
        canvas.drawArc(oval, 20f, 130f, false, paint)
        arrowHead(canvas, cx, cy, r, 330f)
        arrowHead(canvas, cx, cy, r, 150f)
      }
      BACK -> {
        // 返回图标：缩小后绘制白色圆底 + 深色箭头
        canvas.save()
        val cx = w / 2f
        val cy = h / 2f
        // Scaling about the centre shrinks everything drawn until restore. This includes the disc
        // of radius cx, which would otherwise span the full width, and the arrow, whose fractions
        // still refer to the unscaled size.
        canvas.scale(0.6363636f, 0.6363636f, cx, cy)
        // The disc is drawn without a shadow; the reset at the top of onDraw puts the shadow back
        // on the next draw.
        paint.clearShadowLayer()
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(235, 255, 255, 255)
        canvas.drawCircle(cx, cy, cx, paint)
        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#1F1F1F")
        paint.strokeWidth = dp(2.2f)
        val arrow = Path().apply {
          moveTo(p(0.32f), q(0.4f))
          lineTo(p(0.58f), q(0.4f))
          quadTo(p(0.72f), q(0.4f), p(0.72f), q(0.54f))
          quadTo(p(0.72f), q(0.68f), p(0.58f), q(0.68f))
          lineTo(p(0.46f), q(0.68f))
        }
        canvas.drawPath(arrow, paint)
        canvas.drawLine(p(0.32f), q(0.4f), p(0.42f), q(0.3f), paint)
        canvas.drawLine(p(0.32f), q(0.4f), p(0.42f), q(0.5f), paint)
        canvas.restore()
      }
    }
  }

  /**
   * The tip sits on the circle at deg. Adding 90 degrees gives the clockwise tangent, since y
   * points down. Two 5 dp strokes at ±144 degrees from that tangent form the barbs; for deg 330
   * the tangent is 60 and the barbs point at 204 and -84 degrees.
   */
  private fun arrowHead(canvas: Canvas, cx: Float, cy: Float, r: Float, deg: Float) {
    val rad = Math.toRadians(deg.toDouble())
    val tipX = cx + r * cos(rad).toFloat()
    val tipY = cy + r * sin(rad).toFloat()
    val tangent = rad + Math.PI / 2.0
    val size = dp(5f).toDouble()
    for (offset in doubleArrayOf(Math.toRadians(144.0), -Math.toRadians(144.0))) {
      val angle = tangent + offset
      canvas.drawLine(
        tipX, tipY,
        tipX + size.toFloat() * cos(angle).toFloat(),
        tipY + size.toFloat() * sin(angle).toFloat(),
        paint,
      )
    }
  }

  companion object {
    const val CLOSE = 0
    const val FLASH = 1
    const val SWITCH = 2
    const val BACK = 3
  }
}
