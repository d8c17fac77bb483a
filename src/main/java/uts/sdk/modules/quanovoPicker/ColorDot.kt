/*
 * Clickable group color dot: a white disk with dotColor filled 2dp inside it, centered, with
 * radius 11dp when selected and 8.5dp otherwise.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** 分组色点：带白色描边的圆点，选中时变大。 */
internal class ColorDot(ctx: Context, val dotColor: Int) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sel = false
    init { isClickable = true }
    /**
     * Redraws only when the state actually changes.
     */
    fun setSelectedDot(s: Boolean) { if (sel != s) { sel = s; invalidate() } }
    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val r = dpx(context, if (sel) 11f else 8.5f)
        p.reset(); p.isAntiAlias = true; p.style = Paint.Style.FILL
        p.color = Color.WHITE
        c.drawCircle(cx, cy, r, p)
        p.color = dotColor
        c.drawCircle(cx, cy, r - dpx(context, 2f), p)
    }
}
