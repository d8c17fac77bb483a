/*
 * Strokes a bell crossed by a slash in a single colour, placing every point as a fraction of the
 * bounds width measured from the top-left corner. The paint keeps its stroke width, caps and joins
 * from construction. Each draw sets the paint's colour and joins three open subpaths into one
 * path, drawn in a single call.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** 静音图标：铃铛 + 斜杠，单色线描。*/
class MuteIcon(val color: Int, val size: Int, val stroke: Float) : Drawable() {

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		// In fixed pixels, not scaled with the bounds.
		strokeWidth = stroke
		strokeCap = Paint.Cap.ROUND
		strokeJoin = Paint.Join.ROUND
	}

	override fun draw(c: Canvas) {
		paint.color = color
		val b: Rect = bounds
		val w = b.width().toFloat()
		val l = b.left.toFloat()
		val t = b.top.toFloat()
		// Height is ignored, since y offsets also scale by width. For bounds 100 px wide at left 0
		// and top 0, the slash runs from (12,10) to (88,90).
		val sc = w // 按 bounds 宽度的比例绘制
		val path = Path()
		// 铃身（开放路径）
		path.moveTo(l + 0.20f * sc, t + 0.72f * sc)
		path.lineTo(l + 0.80f * sc, t + 0.72f * sc)
		path.moveTo(l + 0.27f * sc, t + 0.72f * sc)
		path.lineTo(l + 0.27f * sc, t + 0.45f * sc)
		path.cubicTo(l + 0.27f * sc, t + 0.12f * sc, l + 0.73f * sc, t + 0.12f * sc, l + 0.73f * sc, t + 0.45f * sc)
		path.lineTo(l + 0.73f * sc, t + 0.72f * sc)
		// 底部短线
		path.moveTo(l + 0.42f * sc, t + 0.85f * sc)
		path.lineTo(l + 0.58f * sc, t + 0.85f * sc)
		// 斜杠
		path.moveTo(l + 0.12f * sc, t + 0.10f * sc)
		path.lineTo(l + 0.88f * sc, t + 0.90f * sc)
		c.drawPath(path, paint)
	}

	override fun setAlpha(a: Int) {}
	override fun setColorFilter(cf: ColorFilter?) {}
	@Deprecated("")
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
	/**
	 * Width and height both report size, so the icon's natural size is square.
	 */
	override fun getIntrinsicWidth(): Int = size
	override fun getIntrinsicHeight(): Int = size
}
