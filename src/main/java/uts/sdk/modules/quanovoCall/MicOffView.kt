package uts.sdk.modules.quanovoCall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

// 静音角标：红色麦克风加一道斜线。
class MicOffView(context: Context) : View(context) {
	private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
	private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
	private val rect = RectF()
	private val path = Path()

	init {
		fill.style = Paint.Style.FILL
		fill.color = Color.rgb(230, 72, 66)
		stroke.style = Paint.Style.STROKE
		stroke.color = Color.rgb(230, 72, 66)
		stroke.strokeCap = Paint.Cap.ROUND
	}

	override fun onDraw(c: Canvas) {
		super.onDraw(c)
		val s = min(width, height).toFloat()
		if (s <= 0.0f) {
			return
		}
		val ox = (width.toFloat() - s) / 2.0f
		val oy = (height.toFloat() - s) / 2.0f
		fun x(f: Float): Float = ox + s * f
		fun y(f: Float): Float = oy + s * f
		stroke.strokeWidth = s * 0.09f
		path.reset()
		rect.set(x(0.38f), y(0.12f), x(0.62f), y(0.56f))
		c.drawRoundRect(rect, s * 0.12f, s * 0.12f, fill)
		rect.set(x(0.26f), y(0.32f), x(0.74f), y(0.68f))
		path.addArc(rect, 0.0f, 180.0f)
		c.drawPath(path, stroke)
		c.drawLine(x(0.50f), y(0.68f), x(0.50f), y(0.84f), stroke)
		c.drawLine(x(0.20f), y(0.14f), x(0.80f), y(0.86f), stroke)
	}
}
