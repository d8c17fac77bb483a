/*
 * Draws a small icon whose shape is chosen once at construction: a filled pin with a round-capped
 * needle when kind is pin, otherwise a stroked bell crossed by a diagonal slash. All coordinates
 * are fractions of the view's width and height, so the shape stretches with the view, and the
 * whole icon uses the single color property.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// 两个小图标，按 color 整枚着色：
//   pin  图钉：钉身 + 圆头钉针。
//   其它 带斜杠的铃铛：铃铛 + 底边 + 斜杠。
class ListIcon(context: Context, private val kind: String) : View(context) {
    /**
     * Setting color repaints immediately, so callers need no separate invalidate.
     */
    var color: Int = Color.GRAY
        set(v) { field = v; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.color = color
        if (kind == "pin") {
            // 钉身（上窄收腰、下宽）+ 居中钉针。
            paint.style = Paint.Style.FILL
            val body = Path()
            body.moveTo(w * 0.30f, h * 0.08f)
            body.lineTo(w * 0.70f, h * 0.08f)
            body.lineTo(w * 0.64f, h * 0.42f)
            body.lineTo(w * 0.84f, h * 0.62f)
            body.lineTo(w * 0.16f, h * 0.62f)
            body.lineTo(w * 0.36f, h * 0.42f)
            body.close()
            c.drawPath(body, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = w * 0.09f; paint.strokeCap = Paint.Cap.ROUND
            c.drawLine(w * 0.50f, h * 0.62f, w * 0.50f, h * 0.94f, paint)
            return
        }
        // Stroke width is 8% of width; the bell path holds three separate subpaths: base line,
        // dome and the short line below.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = w * 0.08f; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
        val bell = Path()
        bell.moveTo(w * 0.22f, h * 0.7f); bell.lineTo(w * 0.78f, h * 0.7f)
        bell.moveTo(w * 0.28f, h * 0.7f); bell.lineTo(w * 0.28f, h * 0.45f)
        bell.cubicTo(w * 0.28f, h * 0.18f, w * 0.72f, h * 0.18f, w * 0.72f, h * 0.45f)
        bell.lineTo(w * 0.72f, h * 0.7f)
        bell.moveTo(w * 0.42f, h * 0.82f); bell.lineTo(w * 0.58f, h * 0.82f)
        c.drawPath(bell, paint)
        c.drawLine(w * 0.15f, h * 0.15f, w * 0.85f, h * 0.88f, paint)
    }
}
