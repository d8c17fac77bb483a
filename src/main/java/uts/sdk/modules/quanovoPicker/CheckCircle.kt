/*
 * A clickable selection badge. When number is 0 or less it draws a translucent disk with a white
 * ring; otherwise it draws a PK.GREEN disk with the number in bold in the middle. centered places
 * the circle at the view center, or at the top-right corner inset by inset plus radius. Only
 * setNumber changes number; with animate and a positive number it restarts a scale-up from 0.6
 * with an overshoot.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.animation.OvershootInterpolator

/** 选中“对勾/序号”：空心描边圆 ↔ 绿底白序号，带缩放弹簧动画。centered 控制贴角/居中。 */
internal class CheckCircle(ctx: Context) : View(ctx) {
    var number = 0
        private set
    var centered = false
    var radius = dpx(ctx, 11.5f)
    var inset = dpx(ctx, 6f)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    init { isClickable = true }

    /**
     * In corner mode the circle's edge sits inset px from the top and right edges.
     */
    private fun cx(): Float = if (centered) width / 2f else width - inset - radius
    private fun cy(): Float = if (centered) height / 2f else inset + radius

    fun setNumber(n: Int, animate: Boolean) {
        val changed = n != number
        number = n
        if (changed) invalidate()
        if (animate && n > 0) {
            // The pivot is the circle center, so the badge grows in place rather than from the
            // view's middle.
            pivotX = cx(); pivotY = cy()
            // Any running animation is cancelled before the reset to 0.6, so repeated taps restart
            // cleanly.
            animate().cancel()
            scaleX = 0.6f; scaleY = 0.6f
            animate().scaleX(1f).scaleY(1f).setDuration(380).setInterpolator(OvershootInterpolator(3.2f)).start()
        }
    }

    override fun onDraw(c: Canvas) {
        val x = cx(); val y = cy()
        // The paint is reset on each draw because the two branches leave different style and text
        // settings.
        p.reset(); p.isAntiAlias = true
        if (number > 0) {
            p.style = Paint.Style.FILL; p.color = PK.GREEN
            c.drawCircle(x, y, radius, p)
            p.color = Color.WHITE
            p.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
            p.typeface = Typeface.DEFAULT_BOLD
            p.textAlign = Paint.Align.CENTER
            val fm = p.fontMetrics
            // Ascent is negative, so subtracting half of ascent+descent centers the glyphs on y;
            // ascent -12, descent 3 gives a baseline of y+4.5.
            val baseY = y - (fm.ascent + fm.descent) / 2f
            c.drawText(number.toString(), x, baseY, p)
        } else {
            p.style = Paint.Style.FILL; p.color = Color.argb(60, 0, 0, 0)
            c.drawCircle(x, y, radius, p)
            p.style = Paint.Style.STROKE; p.color = Color.WHITE
            p.strokeWidth = dpx(context, 1.5f)
            // A stroke is centered on its path, so pulling the radius in by half the 1.5dp stroke
            // keeps the ring inside radius.
            c.drawCircle(x, y, radius - dpx(context, 0.75f), p)
        }
    }
}
