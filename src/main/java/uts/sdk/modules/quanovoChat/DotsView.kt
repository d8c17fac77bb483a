/*
 * Custom view that draws three horizontal dots centred in its bounds, plus an optional red badge
 * above and to the right, with every size given in dp and scaled by display density.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class DotsView(ctx: Context, color: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.rgb(250, 81, 81) }
    // 右上角红点
    var badge = false
        set(v) { if (field != v) { field = v; invalidate() } }
    override fun onDraw(canvas: Canvas) {
        val s = resources.displayMetrics.density
        val r = 2.2f * s
        val gap = 7.0f * s
        val cx = width / 2f
        val cy = height / 2f
        for (i in -1..1) canvas.drawCircle(cx + i * gap, cy, r, paint)
        // At density 2 the badge centre sits 24px right of and 18px above the view centre, with an
        // 8px radius.
        if (badge) canvas.drawCircle(cx + 12.0f * s, cy - 9.0f * s, 4.0f * s, red)
    }
}
