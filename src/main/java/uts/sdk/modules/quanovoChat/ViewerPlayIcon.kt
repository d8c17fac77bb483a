/*
 * Draws a toggle glyph whose shape follows playing, redrawing only when that value changes, and
 * fades its alpha while pressed.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// play triangle or pause bars; dims while pressed.
internal class ViewerPlayIcon(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()
    var playing = false
        set(v) { if (field != v) { field = v; invalidate() } }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // each press change starts a 120 ms alpha animation from the current alpha, so quick taps
        // blend rather than jump.
        animate().alpha(if (pressed) 0.5f else 1f).setDuration(120).start()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // the glyph size is fixed in dp and does not follow the view size.
        val r = viewerDp(context, 9f)
        if (playing) {
            val bw = r * 0.5f
            val gap = r * 0.7f
            // with bw 0.5r and gap 0.7r, each bar spans 0.2r to 0.7r from center, leaving 0.4r
            // between them.
            canvas.drawRoundRect(cx - gap, cy - r, cx - gap + bw, cy + r, bw / 3, bw / 3, paint)
            canvas.drawRoundRect(cx + gap - bw, cy - r, cx + gap, cy + r, bw / 3, bw / 3, paint)
        } else {
            path.reset()
            path.moveTo(cx - r * 0.6f, cy - r)
            path.lineTo(cx + r * 0.95f, cy)
            path.lineTo(cx - r * 0.6f, cy + r)
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
