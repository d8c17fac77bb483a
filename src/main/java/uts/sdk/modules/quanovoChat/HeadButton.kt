/*
 * Header button view that strokes either a magnifier or a plus sign in its color and dims while
 * pressed. All geometry is multiplied by the screen width divided by 750, so the numbers below are
 * in units of a 750-wide layout.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

// 顶部自绘按钮(View 子类 + onDraw)。按下变 0.45 半透明,抬起/取消时 80ms 回到 1.0。
// kind="search" 画放大镜,其他画加号。
class HeadButton(context: Context, private val kind: String) : View(context) {
    var color: Int = Color.BLACK
        set(v) { field = v; invalidate() }
    /**
     * On a screen 1080 pixels wide this is 1.44, which gives a 3.6px stroke.
     */
    private val scale = context.resources.displayMetrics.widthPixels / 750f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    init { isClickable = true }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> alpha = 0.45f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                animate().alpha(1f).setDuration(80).start()  // 统一回 1.0,短按/移出都不残留半透明
        }
        // Returning the superclass result keeps the normal click and pressed-state handling.
        return super.onTouchEvent(e)
    }

    override fun onDraw(c: Canvas) {
        paint.color = color
        paint.strokeWidth = 2.5f * scale
        val cx = width / 2f
        val cy = height / 2f
        if (kind == "search") {
            val r = 27f * scale / 2f
            val ox = cx - r - 3f * scale
            val oy = cy - r - 3f * scale
            // The radius is inset by half the stroke so the ring stays inside its 27-unit circle.
            c.drawCircle(ox + r, oy + r, r - paint.strokeWidth / 2f, paint)
            val angle = Math.toRadians(46.0)
            val sx = ox + 20f * scale
            val sy = oy + 20f * scale
            // The handle starts 20 units into the circle's box and runs 14 units down and to the
            // right at 46 degrees.
            c.drawLine(sx, sy, sx + (14f * scale * Math.cos(angle)).toFloat(),
                sy + (14f * scale * Math.sin(angle)).toFloat(), paint)
        } else {
            val len = 10f * scale
            c.drawLine(cx - len, cy, cx + len, cy, paint)
            c.drawLine(cx, cy - len, cx, cy + len, paint)
        }
    }
}
