/*
 * A view that draws a full ring in one color, with a 90° arc in another color that rotates while
 * spinning. The stroke width is 3/750 of the screen width and is applied to both paints on each
 * draw. spin(true) starts an endless linear 0–360 animation with an 800 ms period that updates
 * angle and invalidates; spin(false) cancels it and drops it. colors sets both paints and redraws.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/*
 * 原生转圈：底环 + 旋转弧。stroke 按屏宽等比（3/750）。
 */
class HeadSpinner(context: Context) : View(context) {

    /**
     * E.g. a 1080 px wide screen gives scale 1.44, so the stroke is 4.32 px.
     */
    private val scale = context.resources.displayMetrics.widthPixels / 750f

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setStyle(Paint.Style.STROKE)
    }

    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setStyle(Paint.Style.STROKE)
    }

    private var angle = 0f

    private var anim: ValueAnimator? = null

    fun colors(base: Int, accent: Int) {
        ring.setColor(base)
        arc.setColor(accent)
        invalidate()
    }

    fun spin(on: Boolean) {
        if (!on) {
            // angle is not reset, so a stopped arc stays where it was last drawn.
            anim?.cancel()
            anim = null
            return
        }
        // A second spin(true) while running does nothing, so two animators never drive angle at
        // once.
        if (anim != null) return
        anim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 800
            // It repeats without end, until spin(false) cancels it.
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val sw = 3f * scale
        ring.setStrokeWidth(sw)
        arc.setStrokeWidth(sw)
        // Insetting by half the stroke keeps the whole stroke inside the view; a 40 px view with
        // sw 4 gives a rect from 2 to 38.
        val r = RectF(sw / 2f, sw / 2f, width - sw / 2f, height - sw / 2f)
        // The ring goes down first so the arc paints over it; at angle 0 the arc spans -135° to
        // -45°, centred on the top of the ring.
        canvas.drawOval(r, ring)
        // 90° 弧段，随 angle 旋转
        canvas.drawArc(r, angle - 135f, 90f, false, arc)
    }
}
