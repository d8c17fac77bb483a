/*
 * Draws a thin-stroke line icon at a fixed square size, picking the shape from the kind string
 * each time draw runs. Every coordinate is a fraction of the bounds width, so the icon scales with
 * its size. Kinds starting with "circle-" draw an outer ring and then a glyph inside it. All other
 * kinds go through a second when, and any unmatched string falls back to the path in its final
 * else branch.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// 细描边线性图标，按 kind 绘制对应图形。
class LineIcon(
	private val kind: String,
	color: Int,
	private val sizePx: Int,
	strokePx: Float
) : Drawable() {
	// wave-left / wave-right 图标绘制的弧线条数
	var waves: Int = 2
	/**
	 * Single stroke paint shared by all shapes. Filled parts copy it with Paint(paint), so this
	 * one stays STROKE and the copies pick up the current color, alpha and filter.
	 */
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		this.color = color
		style = Paint.Style.STROKE
		strokeWidth = strokePx
		strokeCap = Paint.Cap.ROUND
		strokeJoin = Paint.Join.ROUND
	}
	init {
		// Gives draw a usable square even if the caller never sets bounds. A later setBounds
		// replaces it.
		setBounds(0, 0, sizePx, sizePx)
	}
	override fun getIntrinsicWidth(): Int = sizePx
	override fun getIntrinsicHeight(): Int = sizePx
	override fun draw(canvas: Canvas) {
		// Only the width is read, so a non-square bounds still draws a width-sized square.
		// Coordinates are not offset by bounds.left or bounds.top.
		val s = bounds.width().toFloat()
		val w = s
		val h = s
		val p = Path()
		// "circle-" 前缀：先画外圈圆，再画内部图形
		if (kind.startsWith("circle-")) {
			// With a radius of 0.46 of the side, the ring's stroke stays inside the edge. For
			// example, s=100 gives a centre of 50 and a radius of 46, leaving a 4px margin.
			val cx = w * 0.5f; val cy = h * 0.5f; val r = w * 0.46f
			canvas.drawCircle(cx, cy, r, paint)
			when (kind) {
				"circle-keyboard" -> {
					val fill = Paint(paint).apply { style = Paint.Style.FILL }
					val ksz = r * 0.22f
					// Two rows of four filled squares. With r=46, each square is about 10.1 wide,
					// and kx=-0.48 puts a centre at x≈27.9.
					listOf(-0.30f, 0f).forEach { ky ->
						listOf(-0.48f, -0.16f, 0.16f, 0.48f).forEach { kx ->
							val kcx = cx + kx * r
							val kcy = cy + ky * r
							canvas.drawRect(kcx - ksz / 2f, kcy - ksz / 2f, kcx + ksz / 2f, kcy + ksz / 2f, fill)
						}
					}
					// A wider bar runs from cy+0.30r to cy+0.50r, below both rows.
					canvas.drawRect(cx - r * 0.34f, cy + r * 0.30f, cx + r * 0.34f, cy + r * 0.50f, fill)
				}
				"circle-plus" -> {
					// Inside the ring the cross spans 0.28 to 0.72 of the side, shorter than the
					// standalone plus (0.14 to 0.86).
					canvas.drawLine(w * 0.5f, w * 0.28f, w * 0.5f, w * 0.72f, paint)
					canvas.drawLine(w * 0.28f, w * 0.5f, w * 0.72f, w * 0.5f, paint)
				}
				"circle-smile" -> {
					val fill = Paint(paint).apply { style = Paint.Style.FILL }
					canvas.drawCircle(w * 0.345f, w * 0.35f, w * 0.052f, fill)
					canvas.drawCircle(w * 0.655f, w * 0.35f, w * 0.052f, fill)
					// 嘴：顶部直线 + 下半圆弧
					val mr = w * 0.27f
					val my = cy + w * 0.04f
					// With y pointing down, an arc from 0° sweeping 180° passes through the
					// bottom, giving a lower half. For w=100, the straight edge runs from x=23 to
					// x=77 at y=54 and the bowl reaches y=81.
					p.moveTo(cx - mr, my)
					p.lineTo(cx + mr, my)
					p.arcTo(RectF(cx - mr, my - mr, cx + mr, my + mr), 0f, 180f, false)
					p.close()
					canvas.drawPath(p, paint)
				}
				else -> {
					// Handles any other circle- kind: a filled four-point shape left of centre
					// plus two 110° arcs centred on 0°. The arcs' centre is shifted left by headR.
					val fill = Paint(paint).apply { style = Paint.Style.FILL }
					val headR = w * 0.12f
					p.moveTo(cx - w * 0.21f, cy); p.lineTo(cx - w * 0.125f, cy - w * 0.08f); p.lineTo(cx - w * 0.09f, cy); p.lineTo(cx - w * 0.125f, cy + w * 0.08f); p.close()
					canvas.drawPath(p, fill)
					listOf(w * 0.19f, w * 0.30f).forEach { r ->
						canvas.drawArc(RectF(cx - headR - r, cy - r, cx - headR + r, cy + r), -55f, 110f, false, paint)
					}
				}
			}
			// Returning here stops circle kinds from also matching the second when.
			return
		}
		when (kind) {
			"image" -> {
				canvas.drawRoundRect(RectF(s * 0.10f, s * 0.18f, s * 0.90f, s * 0.82f), s * 0.10f, s * 0.10f, paint)
				p.moveTo(s * 0.16f, s * 0.74f); p.lineTo(s * 0.40f, s * 0.48f); p.lineTo(s * 0.58f, s * 0.64f); p.lineTo(s * 0.70f, s * 0.54f); p.lineTo(s * 0.86f, s * 0.70f)
				canvas.drawPath(p, paint)
				canvas.drawCircle(s * 0.66f, s * 0.36f, s * 0.06f, paint)
			}
			"video" -> {
				canvas.drawRoundRect(RectF(s * 0.08f, s * 0.28f, s * 0.66f, s * 0.72f), s * 0.08f, s * 0.08f, paint)
				// Left open, so no line is drawn back across the rectangle's edge.
				p.moveTo(s * 0.66f, s * 0.44f); p.lineTo(s * 0.92f, s * 0.30f); p.lineTo(s * 0.92f, s * 0.70f); p.lineTo(s * 0.66f, s * 0.56f)
				canvas.drawPath(p, paint)
			}
			"plus" -> {
				canvas.drawLine(s * 0.5f, s * 0.14f, s * 0.5f, s * 0.86f, paint)
				canvas.drawLine(s * 0.14f, s * 0.5f, s * 0.86f, s * 0.5f, paint)
			}
			"close" -> {
				canvas.drawLine(s * 0.22f, s * 0.22f, s * 0.78f, s * 0.78f, paint)
				canvas.drawLine(s * 0.78f, s * 0.22f, s * 0.22f, s * 0.78f, paint)
			}
			"mic" -> {
				canvas.drawRoundRect(RectF(s * 0.36f, s * 0.08f, s * 0.64f, s * 0.58f), s * 0.14f, s * 0.14f, paint)
				canvas.drawArc(RectF(s * 0.22f, s * 0.20f, s * 0.78f, s * 0.74f), 0f, 180f, false, paint)
				canvas.drawLine(s * 0.5f, s * 0.74f, s * 0.5f, s * 0.92f, paint)
			}
			"tab-heart" -> {
				p.moveTo(w * 0.5f, h * 0.84f)
				p.cubicTo(w * 0.10f, h * 0.56f, w * 0.08f, h * 0.24f, w * 0.30f, h * 0.20f)
				p.cubicTo(w * 0.40f, h * 0.18f, w * 0.47f, h * 0.24f, w * 0.50f, h * 0.32f)
				p.cubicTo(w * 0.53f, h * 0.24f, w * 0.60f, h * 0.18f, w * 0.70f, h * 0.20f)
				p.cubicTo(w * 0.92f, h * 0.24f, w * 0.90f, h * 0.56f, w * 0.50f, h * 0.84f)
				p.close()
				canvas.drawPath(p, paint)
			}
			"tb-favorite" -> {
				p.moveTo(w * 0.5f, h * 0.1f)
				p.lineTo(w * 0.86f, h * 0.3f)
				p.lineTo(w * 0.86f, h * 0.7f)
				p.lineTo(w * 0.5f, h * 0.9f)
				p.lineTo(w * 0.14f, h * 0.7f)
				p.lineTo(w * 0.14f, h * 0.3f)
				p.close()
				// After close, moveTo starts new open contours for the inner lines.
				p.moveTo(w * 0.14f, h * 0.3f)
				p.lineTo(w * 0.5f, h * 0.5f)
				p.lineTo(w * 0.86f, h * 0.3f)
				p.moveTo(w * 0.5f, h * 0.5f)
				p.lineTo(w * 0.5f, h * 0.9f)
				canvas.drawPath(p, paint)
			}
			"tb-forward" -> {
				p.moveTo(w * 0.56f, h * 0.2f)
				p.lineTo(w * 0.86f, h * 0.46f)
				p.lineTo(w * 0.56f, h * 0.72f)
				p.lineTo(w * 0.56f, h * 0.58f)
				p.cubicTo(w * 0.36f, h * 0.58f, w * 0.22f, h * 0.66f, w * 0.12f, h * 0.84f)
				p.cubicTo(w * 0.14f, h * 0.56f, w * 0.30f, h * 0.36f, w * 0.56f, h * 0.34f)
				p.close()
				canvas.drawPath(p, paint)
			}
			"tb-delete" -> {
				canvas.drawLine(w * 0.12f, h * 0.22f, w * 0.88f, h * 0.22f, paint)
				p.moveTo(w * 0.36f, h * 0.22f); p.lineTo(w * 0.40f, h * 0.10f); p.lineTo(w * 0.60f, h * 0.10f); p.lineTo(w * 0.64f, h * 0.22f)
				p.moveTo(w * 0.22f, h * 0.22f); p.lineTo(w * 0.26f, h * 0.90f); p.lineTo(w * 0.74f, h * 0.90f); p.lineTo(w * 0.78f, h * 0.22f)
				p.moveTo(w * 0.42f, h * 0.38f); p.lineTo(w * 0.42f, h * 0.74f)
				p.moveTo(w * 0.58f, h * 0.38f); p.lineTo(w * 0.58f, h * 0.74f)
				canvas.drawPath(p, paint)
			}
			"wave-right", "wave-left" -> {
				// For wave-left, the dot moves to 0.78s and the arcs sweep 135° to 225°, facing
				// left. Otherwise they sweep -45° to 45°, facing right.
				val flip = kind == "wave-left"
				val xOff = if (flip) s * 0.78f else s * 0.22f
				val startA = if (flip) 135f else -45f
				// 圆点用加粗描边绘制，画完恢复原宽度
				paint.strokeWidth = paint.strokeWidth * 1.6f
				canvas.drawPoint(xOff, s * 0.5f, paint)
				paint.strokeWidth = paint.strokeWidth / 1.6f
				// take(waves) bounds the arc count. A value of 0 leaves only the dot, 1 draws the
				// inner arc, and 2 or more draws both.
				listOf(s * 0.28f, s * 0.52f).take(waves).forEach { r -> canvas.drawArc(RectF(xOff - r, s * 0.5f - r, xOff + r, s * 0.5f + r), startA, 90f, false, paint) }
			}
			else -> {
				// Reached by any kind not matched above.
				p.moveTo(w * 0.22f, h * 0.14f)
				p.cubicTo(w * 0.10f, h * 0.20f, w * 0.08f, h * 0.38f, w * 0.24f, h * 0.60f)
				p.cubicTo(w * 0.42f, h * 0.84f, w * 0.62f, h * 0.94f, w * 0.80f, h * 0.86f)
				p.lineTo(w * 0.88f, h * 0.74f)
				p.lineTo(w * 0.70f, h * 0.60f)
				p.lineTo(w * 0.58f, h * 0.70f)
				p.cubicTo(w * 0.48f, h * 0.66f, w * 0.36f, h * 0.54f, w * 0.32f, h * 0.44f)
				p.lineTo(w * 0.42f, h * 0.32f)
				p.lineTo(w * 0.30f, h * 0.12f)
				p.close()
				canvas.drawPath(p, paint)
			}
		}
	}
	/**
	 * Changes the shared paint, so it applies to every later draw.
	 */
	override fun setAlpha(alpha: Int) { paint.alpha = alpha }
	override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
	/**
	 * Always reports TRANSLUCENT, whatever the color or alpha.
	 */
	@Deprecated("Drawable API")
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
