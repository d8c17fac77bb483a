/*
 * Drawable that strokes two stacked V shapes, optionally flipped to point upward, with all
 * geometry given as fractions of one square size.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

// Draws two stacked V-strokes in the given color at a preset intrinsic size.
class DoubleChevron(private val size: Int, color: Int, private val up: Boolean = false) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // The stroke width is 13% of size, and round caps and joins soften the ends.
        strokeWidth = size * 0.13f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * draw reads size rather than getBounds, so changing the bounds later does not rescale the
     * shape.
     */
    init { setBounds(0, 0, size, size) }

    override fun getIntrinsicWidth() = size
    override fun getIntrinsicHeight() = size

    override fun draw(c: Canvas) {
        val w = size.toFloat()
        // 所有几何坐标按"朝下(∨∨)"写，朝上(∧∧)用中心旋转 180° 复用同一路径
        if (up) { c.save(); c.rotate(180f, w / 2f, w / 2f) }
        // Each V spans 15% to 85% across and drops 30% of size; at size 40 the two V shapes run
        // from y 7.2 to 19.2 and from 20.8 to 32.8.
        for (oy in listOf(w * 0.18f, w * 0.52f)) {
            val path = Path()
            path.moveTo(w * 0.15f, oy)
            path.lineTo(w * 0.5f, oy + w * 0.30f)
            path.lineTo(w * 0.85f, oy)
            c.drawPath(path, p)
        }
        // Restores only when save was called, which keeps the canvas save stack balanced.
        if (up) c.restore()
    }

    override fun setAlpha(alpha: Int) { p.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
