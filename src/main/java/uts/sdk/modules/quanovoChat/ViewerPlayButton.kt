/*
 * Draws a fixed-style play control entirely in onDraw, sized to the smaller of the view's width
 * and height.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// round play button: translucent backdrop, white ring and a triangle glyph.
internal class ViewerPlayButton(context: Context) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(82, 0, 0, 0) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(230, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = viewerDp(context, 1.5f)
    }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // insetting the radius by the full stroke width keeps the half of the ring drawn outside r
        // inside the view.
        val r = Math.min(width, height) / 2f - stroke.strokeWidth
        canvas.drawCircle(cx, cy, r, fill)
        canvas.drawCircle(cx, cy, r, stroke)
        path.reset()
        // the triangle reaches 0.44r right of center and 0.26r left, and is 0.8r tall; path is
        // reset and reused on each draw.
        path.moveTo(cx - r * 0.26f, cy - r * 0.4f)
        path.lineTo(cx + r * 0.44f, cy)
        path.lineTo(cx - r * 0.26f, cy + r * 0.4f)
        path.close()
        canvas.drawPath(path, glyph)
    }
}
