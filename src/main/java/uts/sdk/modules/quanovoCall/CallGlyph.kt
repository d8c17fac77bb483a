/*
 * Draws the call screen's icons as vector shapes instead of bitmaps. Setting kind or color stores
 * the value and requests a redraw. onDraw then reads both, fits the drawing into a centered
 * square, builds shapes in one shared Path and RectF, and branches on kind. The path and the
 * stroke width are reset at the start of each draw, so earlier shapes or widths set by another
 * branch do not carry over.
 */
package uts.sdk.modules.quanovoCall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

// 通话界面用的自绘矢量图标视图。
//
// 所有图标画在视图内居中、边长为 min(宽, 高) 的正方形里,坐标按该正方形的 0..1 比例给出。
//
// 支持:flip、phone、hangup、camera/camera_off、speaker/speaker_off、mic/mic_off、
// minimize、lock/lock_open、headset、bell_off、add_person;其它取值不绘制。
class CallGlyph(context: Context) : View(context) {
	/** 图标 id:flip/phone/hangup/camera/camera_off/speaker/speaker_off/mic/mic_off/lock/lock_open/minimize/headset/bell_off/add_person */
	var kind: String = ""
		set(value) {
			// Skipping an equal value avoids an invalidate and a redundant redraw when the same id
			// is assigned again.
			if (field == value) {
				return
			}
			field = value
			invalidate()
		}

	/** 图标着色,描边和填充共用一个颜色 */
	var color: Int = Color.WHITE
		set(value) {
			if (field == value) {
				return
			}
			field = value
			// Both paints take the color because some icons are filled and others stroked, and
			// many mix the two.
			fill.color = value
			stroke.color = value
			invalidate()
		}

	private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
	private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
	private val rect = RectF()
	private val path = Path()

	/**
	 * The paints start white to match the color default; the setter returns early on an equal
	 * value, so it would never apply white to them. Round caps and joins soften line ends and
	 * corners at any width.
	 */
	init {
		fill.style = Paint.Style.FILL
		fill.color = Color.WHITE
		stroke.style = Paint.Style.STROKE
		stroke.color = Color.WHITE
		stroke.strokeCap = Paint.Cap.ROUND
		stroke.strokeJoin = Paint.Join.ROUND
	}

	override fun onDraw(c: Canvas) {
		super.onDraw(c)
		// A zero-size view, for example one not yet laid out, returns early and draws nothing.
		val s = min(width, height).toFloat()
		if (s <= 0.0f) {
			return
		}
		// These offsets center the square. For a 200x100 view, s is 100, ox is 50 and oy is 0, so
		// x(0.5) gives 100.
		val ox = (width.toFloat() - s) / 2.0f
		val oy = (height.toFloat() - s) / 2.0f
		// These local helpers map a 0..1 fraction to a pixel position inside the centered square.
		fun x(f: Float): Float = ox + s * f
		fun y(f: Float): Float = oy + s * f
		// The default stroke is 7.5% of the side, which is 7.5 px when s is 100. Some branches
		// override it.
		stroke.strokeWidth = s * 0.075f
		// The shared path is reset so segments from the previous frame are not drawn again.
		path.reset()
		when (kind) {
			"phone" -> {
				// 路径坐标基于 24 单位网格,除以 24 换算到 0..1 比例。
				val u = 24f
				path.moveTo(x(6.6f / u), y(10.8f / u))
				path.cubicTo(x(8.0f / u), y(13.6f / u), x(10.4f / u), y(16.0f / u), x(13.2f / u), y(17.4f / u))
				path.lineTo(x(15.4f / u), y(15.2f / u))
				path.cubicTo(x(15.7f / u), y(14.9f / u), x(16.1f / u), y(14.8f / u), x(16.4f / u), y(14.95f / u))
				path.cubicTo(x(17.5f / u), y(15.3f / u), x(18.7f / u), y(15.5f / u), x(20.0f / u), y(15.5f / u))
				path.cubicTo(x(20.55f / u), y(15.5f / u), x(21.0f / u), y(15.95f / u), x(21.0f / u), y(16.5f / u))
				path.lineTo(x(21.0f / u), y(20.0f / u))
				path.cubicTo(x(21.0f / u), y(20.55f / u), x(20.55f / u), y(21.0f / u), x(20.0f / u), y(21.0f / u))
				path.cubicTo(x(10.6f / u), y(21.0f / u), x(3.0f / u), y(13.4f / u), x(3.0f / u), y(4.0f / u))
				path.cubicTo(x(3.0f / u), y(3.45f / u), x(3.45f / u), y(3.0f / u), x(4.0f / u), y(3.0f / u))
				path.lineTo(x(7.5f / u), y(3.0f / u))
				path.cubicTo(x(8.05f / u), y(3.0f / u), x(8.5f / u), y(3.45f / u), x(8.5f / u), y(4.0f / u))
				path.cubicTo(x(8.5f / u), y(5.25f / u), x(8.7f / u), y(6.45f / u), x(9.07f / u), y(7.57f / u))
				path.cubicTo(x(9.18f / u), y(7.92f / u), x(9.1f / u), y(8.31f / u), x(8.82f / u), y(8.59f / u))
				path.close()
				// The closed outline is drawn with the fill paint, not the stroke paint.
				c.drawPath(path, fill)
			}
			"hangup" -> {
				rect.set(x(0.20f), y(0.36f), x(0.80f), y(0.66f))
				stroke.strokeWidth = s * 0.10f
				// Android measures angles clockwise from 3 o'clock. Starting at 200° and sweeping
				// 140° to 340° traces the upper part of the oval. The two rounded rects below form
				// the handset ends.
				c.drawArc(rect, 200.0f, 140.0f, false, stroke)
				rect.set(x(0.18f), y(0.50f), x(0.34f), y(0.62f))
				c.drawRoundRect(rect, s * 0.05f, s * 0.05f, fill)
				rect.set(x(0.66f), y(0.50f), x(0.82f), y(0.62f))
				c.drawRoundRect(rect, s * 0.05f, s * 0.05f, fill)
			}
			"flip" -> {
				rect.set(x(0.24f), y(0.32f), x(0.76f), y(0.72f))
				c.drawRoundRect(rect, s * 0.07f, s * 0.07f, stroke)
				rect.set(x(0.38f), y(0.40f), x(0.62f), y(0.64f))
				c.drawArc(rect, 200.0f, 250.0f, false, stroke)
				c.drawLine(x(0.42f), y(0.27f), x(0.58f), y(0.27f), stroke)
			}
			"camera", "camera_off" -> {
				rect.set(x(0.20f), y(0.32f), x(0.62f), y(0.68f))
				c.drawRoundRect(rect, s * 0.06f, s * 0.06f, fill)
				path.moveTo(x(0.64f), y(0.46f))
				path.lineTo(x(0.80f), y(0.36f))
				path.lineTo(x(0.80f), y(0.64f))
				path.lineTo(x(0.64f), y(0.54f))
				path.close()
				c.drawPath(path, fill)
				// The off variant reuses the camera shape and adds a diagonal slash from top-left
				// to bottom-right.
				if (kind == "camera_off") {
					c.drawLine(x(0.20f), y(0.20f), x(0.80f), y(0.80f), stroke)
				}
			}
			"speaker", "speaker_off" -> {
				path.moveTo(x(0.22f), y(0.41f))
				path.lineTo(x(0.34f), y(0.41f))
				path.lineTo(x(0.50f), y(0.27f))
				path.lineTo(x(0.50f), y(0.73f))
				path.lineTo(x(0.34f), y(0.59f))
				path.lineTo(x(0.22f), y(0.59f))
				path.close()
				c.drawPath(path, fill)
				// The arcs run from -50° to +50°, centered on 3 o'clock, so both waves open to the
				// right of the cone. The larger rect gives the outer wave.
				if (kind == "speaker") {
					rect.set(x(0.44f), y(0.38f), x(0.66f), y(0.62f))
					c.drawArc(rect, -50.0f, 100.0f, false, stroke)
					rect.set(x(0.44f), y(0.28f), x(0.80f), y(0.72f))
					c.drawArc(rect, -50.0f, 100.0f, false, stroke)
				} else {
					// The off variant replaces the waves with a small X beside the cone.
					c.drawLine(x(0.60f), y(0.40f), x(0.78f), y(0.60f), stroke)
					c.drawLine(x(0.78f), y(0.40f), x(0.60f), y(0.60f), stroke)
				}
			}
			"mic", "mic_off" -> {
				rect.set(x(0.40f), y(0.20f), x(0.60f), y(0.56f))
				c.drawRoundRect(rect, s * 0.10f, s * 0.10f, fill)
				rect.set(x(0.31f), y(0.36f), x(0.69f), y(0.66f))
				// Sweeping 180° from 0° gives the lower half of the oval, a cup under the capsule.
				// The vertical line below it is the stand.
				path.addArc(rect, 0.0f, 180.0f)
				c.drawPath(path, stroke)
				c.drawLine(x(0.50f), y(0.66f), x(0.50f), y(0.78f), stroke)
				if (kind == "mic_off") {
					c.drawLine(x(0.26f), y(0.22f), x(0.74f), y(0.80f), stroke)
				}
			}
			"lock", "lock_open" -> {
				stroke.strokeWidth = s * 0.075f
				rect.set(x(0.28f), y(0.46f), x(0.72f), y(0.80f))
				c.drawRoundRect(rect, s * 0.06f, s * 0.06f, fill)
				// The closed shackle meets the body top at y 0.46 on both legs. The open one is
				// raised, and its right leg stops at 0.34, which leaves a gap.
				if (kind == "lock") {
					path.moveTo(x(0.36f), y(0.46f))
					path.lineTo(x(0.36f), y(0.36f))
					path.cubicTo(x(0.36f), y(0.18f), x(0.64f), y(0.18f), x(0.64f), y(0.36f))
					path.lineTo(x(0.64f), y(0.46f))
				} else {
					path.moveTo(x(0.36f), y(0.46f))
					path.lineTo(x(0.36f), y(0.30f))
					path.cubicTo(x(0.36f), y(0.12f), x(0.64f), y(0.12f), x(0.64f), y(0.30f))
					path.lineTo(x(0.64f), y(0.34f))
				}
				c.drawPath(path, stroke)
			}
			"minimize" -> {
				stroke.strokeWidth = s * 0.060f
				val minimizeRadius = s * 0.060f
				// The icon is two outlined squares of equal radius, the second shifted down and to
				// the right so they overlap.
				rect.set(x(0.22f), y(0.22f), x(0.58f), y(0.58f))
				c.drawRoundRect(rect, minimizeRadius, minimizeRadius, stroke)
				rect.set(x(0.44f), y(0.44f), x(0.78f), y(0.78f))
				c.drawRoundRect(rect, minimizeRadius, minimizeRadius, stroke)
			}
			"headset" -> {
				rect.set(x(0.24f), y(0.22f), x(0.76f), y(0.74f))
				// Sweeping 180° from 180° draws the top half of the circle as the headband. The
				// ear pads sit at its lower ends.
				c.drawArc(rect, 180.0f, 180.0f, false, stroke)
				rect.set(x(0.20f), y(0.50f), x(0.36f), y(0.76f))
				c.drawRoundRect(rect, s * 0.05f, s * 0.05f, fill)
				rect.set(x(0.64f), y(0.50f), x(0.80f), y(0.76f))
				c.drawRoundRect(rect, s * 0.05f, s * 0.05f, fill)
			}
			"bell_off" -> {
				stroke.strokeWidth = s * 0.080f
				path.reset()
				path.moveTo(x(0.26f), y(0.70f))
				path.lineTo(x(0.26f), y(0.46f))
				path.cubicTo(x(0.26f), y(0.30f), x(0.37f), y(0.20f), x(0.50f), y(0.20f))
				path.cubicTo(x(0.63f), y(0.20f), x(0.74f), y(0.30f), x(0.74f), y(0.46f))
				path.lineTo(x(0.74f), y(0.70f))
				// This closes the bell base. A short clapper line follows below it, then a
				// full-width diagonal slash.
				path.lineTo(x(0.26f), y(0.70f))
				c.drawPath(path, stroke)
				c.drawLine(x(0.44f), y(0.80f), x(0.56f), y(0.80f), stroke)
				c.drawLine(x(0.18f), y(0.18f), x(0.82f), y(0.82f), stroke)
			}
			"add_person" -> {
				stroke.strokeWidth = s * 0.070f
				// The icon is two lines crossing at the center, each running from 0.14 to 0.86.
				c.drawLine(x(0.14f), y(0.50f), x(0.86f), y(0.50f), stroke)
				c.drawLine(x(0.50f), y(0.14f), x(0.50f), y(0.86f), stroke)
			}
		}
	}
}
