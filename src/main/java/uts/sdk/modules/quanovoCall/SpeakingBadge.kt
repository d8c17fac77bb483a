package uts.sdk.modules.quanovoCall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

// 发言角标：绿色圆底上三根白色音量条。
class SpeakingBadge(context: Context) : View(context) {
	private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

	override fun onDraw(c: Canvas) {
		super.onDraw(c)
		val s = min(width, height).toFloat()
		if (s <= 0.0f) {
			return
		}
		val ox = (width.toFloat() - s) / 2.0f
		val oy = (height.toFloat() - s) / 2.0f
		fill.color = Color.rgb(7, 193, 96)
		c.drawCircle(ox + s / 2.0f, oy + s / 2.0f, s / 2.0f, fill)
		fill.color = Color.WHITE
		val bar = s * 0.1f
		// 中间一根最高，两侧较矮。
		for ((i, h) in floatArrayOf(0.22f, 0.40f, 0.22f).withIndex()) {
			val cx = ox + s * (0.32f + 0.18f * i)
			c.drawRoundRect(cx - bar / 2.0f, oy + s * (0.5f - h / 2.0f), cx + bar / 2.0f, oy + s * (0.5f + h / 2.0f), bar / 2.0f, bar / 2.0f, fill)
		}
	}
}
