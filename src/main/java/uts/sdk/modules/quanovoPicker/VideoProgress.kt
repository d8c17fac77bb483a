package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View

/** 预览页视频进度条（仅显示）：左侧当前时间，中间进度轨道，右侧总时长。 */
internal class VideoProgress(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pos = 0
    private var dur = 0

    init {
        p.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, ctx.resources.displayMetrics)
    }

    fun update(posMs: Int, durMs: Int) {
        if (posMs == pos && durMs == dur) return
        pos = posMs; dur = durMs
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val pad = dpx(context, 16f)
        val cy = height / 2f
        p.color = Color.WHITE
        p.textAlign = Paint.Align.LEFT
        val base = cy - (p.descent() + p.ascent()) / 2f
        val cur = fmtDuration(pos.toLong())
        c.drawText(cur, pad, base, p)
        p.textAlign = Paint.Align.RIGHT
        val total = fmtDuration(dur.toLong())
        c.drawText(total, width - pad, base, p)
        val l = pad + p.measureText(cur) + dpx(context, 10f)
        val r = width - pad - p.measureText(total) - dpx(context, 10f)
        if (r <= l) return
        p.strokeWidth = dpx(context, 2f)
        p.strokeCap = Paint.Cap.ROUND
        p.color = Color.argb(90, 255, 255, 255)
        c.drawLine(l, cy, r, cy, p)
        val f = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
        p.color = Color.WHITE
        c.drawLine(l, cy, l + (r - l) * f, cy, p)
        c.drawCircle(l + (r - l) * f, cy, dpx(context, 5f), p)
    }
}
