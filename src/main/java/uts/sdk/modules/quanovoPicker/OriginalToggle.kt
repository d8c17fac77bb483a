/*
 * A clickable horizontal row that holds a round check dot and a text label. Callers push both the
 * checked state and the label text through set. set redraws the dot only when its state actually
 * changes. The dot is drawn entirely in onDraw: a filled circle with a check stroke when on, or an
 * outlined ring when off.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * "原图" 圆点复选。
 * 未勾 = 空心圆 TEXT2 描边 1.5dp；已勾 = GREEN 实心圆 + 白色描边✓（1.6dp）。可点击。
 */
class OriginalToggle(ctx: Context) : LinearLayout(ctx) {
  private val dot = DotView(ctx)
  private val label: TextView = makeText(ctx, "原图", 14f, Color.WHITE, false)

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dpi(ctx, 12f), 0, dpi(ctx, 12f), 0)
    isClickable = true
    // The dot is a fixed 18dp square, so its radius is 9dp.
    addView(dot, LayoutParams(dpi(ctx, 18f), dpi(ctx, 18f)))
    val lp = LayoutParams(PK.WRAP, PK.WRAP)
    lp.leftMargin = dpi(ctx, 6f)
    addView(label, lp)
  }

  fun set(on: Boolean, text: String) {
    if (dot.on != on) {
      dot.on = on
      dot.invalidate()
    }
    label.text = text
  }

  /** 未勾空心描边，已勾实心绿+白色✓ */
  class DotView(ctx: Context) : View(ctx) {
    var on = false
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(c: Canvas) {
      // The radius comes from the shorter side, so the circle stays round and centred even if the
      // view is not square.
      val r = minOf(width, height) / 2f
      val cx = width / 2f
      val cy = height / 2f
      // One Paint is reused for both fill and stroke, so it is reset on every draw to drop style
      // left from the previous frame.
      p.reset()
      p.isAntiAlias = true
      if (on) {
        p.style = Paint.Style.FILL
        p.color = PK.GREEN
        c.drawCircle(cx, cy, r, p)
        p.style = Paint.Style.STROKE
        p.color = Color.WHITE
        p.strokeWidth = dpx(context, 1.6f)
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        path.reset()
        // The check points scale with r; with r = 20px the path runs from (cx-9, cy+0.4) to (cx-2,
        // cy+7.2) to (cx+9.6, cy-6.4).
        path.moveTo(cx - r * 0.45f, cy + r * 0.02f)
        path.lineTo(cx - r * 0.10f, cy + r * 0.36f)
        path.lineTo(cx + r * 0.48f, cy - r * 0.32f)
        c.drawPath(path, p)
      } else {
        p.style = Paint.Style.STROKE
        p.color = PK.TEXT2
        p.strokeWidth = dpx(context, 1.5f)
        // The radius is shrunk by half the 1.5dp stroke width so the outline is not clipped at the
        // view's edges.
        c.drawCircle(cx, cy, r - dpx(context, 0.75f), p)
      }
    }
  }
}
