/*
 * Draws one white menu icon, chosen by the kind string, on a 24-unit grid that draw scales to the
 * bounds width. The canvas is saved, moved to the bounds' top-left and scaled. A when on kind then
 * draws an inline shape or calls a local helper, and the canvas is restored. Three paints are
 * shared: fill for solid white shapes, line for white strokes, and cut, whose bg-coloured strokes
 * over white read as gaps.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Flat, rounded line/solid icons for the message action menu, drawn in white on a
 * 24x24 grid scaled to the bounds. [bg] is the colour used for cut-outs inside a glyph.
 */
class MenuGlyph(private val kind: String, private val bg: Int) : Drawable() {

	private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE; style = Paint.Style.FILL }
	/**
	 * Strokes in the background colour, so a line drawn over a white fill carves a thin gap out of
	 * the shape.
	 */
	private val cut = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = bg; style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
	}
	private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = WHITE; style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
	}

	override fun draw(canvas: Canvas) {
		// One grid unit in pixels, taken from width only. A bounds 48 px wide gives s = 2, so the
		// grid centre (12,12) lands 24 px right of and below the top-left corner.
		val s = bounds.width() / 24f
		canvas.save()
		canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
		canvas.scale(s, s)
		// Reset on every draw because eye() raises cut to 3.4; without this, the next draw on the
		// same instance would keep the wider stroke.
		cut.strokeWidth = 1.8f
		line.strokeWidth = 2.4f

		// A fresh path each draw, and each branch or helper adds to it at most once, so shapes
		// from different glyphs never mix.
		val p = Path()

		 fun bubble() {
			val r = RectF(2f, 3f, 22f, 17f)
			canvas.drawRoundRect(r, 3f, 3f, fill)
			p.moveTo(7f, 16f); p.lineTo(7f, 21.5f); p.lineTo(12.5f, 16f); p.close()
			canvas.drawPath(p, fill)
			canvas.drawLine(6.5f, 8f, 17.5f, 8f, cut)
			canvas.drawLine(6.5f, 12f, 13.5f, 12f, cut)
		}

		 fun trash() {
			canvas.drawRoundRect(RectF(3f, 5f, 21f, 7.2f), 1f, 1f, fill)
			canvas.drawRoundRect(RectF(9f, 2f, 15f, 5.5f), 1f, 1f, fill)
			p.moveTo(5f, 8.5f); p.lineTo(19f, 8.5f); p.lineTo(18f, 22f); p.lineTo(6f, 22f); p.close()
			canvas.drawPath(p, fill)
			canvas.drawLine(10f, 12f, 10f, 18.5f, cut)
			canvas.drawLine(14f, 12f, 14f, 18.5f, cut)
		}

		 fun sun() {
			canvas.drawCircle(12f, 12f, 7.5f, line)
			canvas.drawCircle(12f, 12f, 3f, fill)
			canvas.drawLine(12f, 1.5f, 12f, 4.5f, line); canvas.drawLine(12f, 19.5f, 12f, 22.5f, line)
			canvas.drawLine(1.5f, 12f, 4.5f, 12f, line); canvas.drawLine(19.5f, 12f, 22.5f, 12f, line)
		}

		 // Four cubics meet at (2,12), (12,4.5), (22,12) and (12,19.5) to close the lens, and a
		 // bg-coloured pupil is punched in. The slash is then drawn twice: a wider bg stroke
		 // first, then the white line on top, so a gap separates the slash from the eye.
		 fun eye() {
			p.moveTo(2f, 12f)
			p.cubicTo(5f, 6f, 9f, 4.5f, 12f, 4.5f)
			p.cubicTo(15f, 4.5f, 19f, 6f, 22f, 12f)
			p.cubicTo(19f, 18f, 15f, 19.5f, 12f, 19.5f)
			p.cubicTo(9f, 19.5f, 5f, 18f, 2f, 12f)
			p.close()
			canvas.drawPath(p, fill)
			val pupil = Paint(fill).apply { color = bg }
			canvas.drawCircle(12f, 12f, 3f, pupil)
			cut.strokeWidth = 3.4f
			canvas.drawLine(4f, 3f, 20f, 21f, cut)
			canvas.drawLine(4f, 3f, 20f, 21f, line)
		}

		 fun speaker() {
			p.moveTo(3f, 9f); p.lineTo(7.5f, 9f); p.lineTo(13f, 4f)
			p.lineTo(13f, 20f); p.lineTo(7.5f, 15f); p.lineTo(3f, 15f); p.close()
			canvas.drawPath(p, fill)
			// Cross next to the speaker.
			canvas.drawLine(16f, 9f, 21f, 15f, line)
			canvas.drawLine(21f, 9f, 16f, 15f, line)
		}

		 // Solid disc with two bg-coloured marks at x 8.6 and 14.6 on one row, each made of a
		 // circle of radius 2.3 plus a tail triangle.
		 fun loop() {
			canvas.drawCircle(12f, 12f, 10f, fill)
			val notch = Paint(fill).apply { color = bg }
			for (cx in listOf(8.6f, 14.6f)) {
				canvas.drawCircle(cx, 13.6f, 2.3f, notch)
				val t = Path()
				t.moveTo(cx - 2.3f, 13.6f); t.lineTo(cx - 1.2f, 9.2f)
				t.lineTo(cx + 1.4f, 7.6f); t.lineTo(cx + 0.2f, 11.4f); t.close()
				canvas.drawPath(t, notch)
			}
		}

		 fun smile() {
			canvas.drawCircle(12f, 12f, 10f, fill)
			val face = Paint(fill).apply { color = bg }
			canvas.drawCircle(8.5f, 9.5f, 1.5f, face)
			canvas.drawCircle(15.5f, 9.5f, 1.5f, face)
			val mouth = Path()
			mouth.moveTo(7f, 13f); mouth.lineTo(17f, 13f)
			// The rect is centred at (12,13) with radius 5, so the arc runs from angle 0 at
			// (17,13) through (12,18) to (7,13). Together with the line above, close() gives a
			// half-disc mouth below y 13.
			mouth.arcTo(RectF(7f, 8f, 17f, 18f), 0f, 180f, false)
			mouth.close()
			canvas.drawPath(mouth, face)
		}

		// Kinds match by exact string and several share a glyph; any unlisted kind falls back to a
		// filled circle of radius 9.
		when (kind) {
			"quote", "reply" -> loop()
			"copy", "transcript_copy" -> {
				// Page with a folded corner.
				p.moveTo(5f, 2f); p.lineTo(14f, 2f); p.lineTo(19f, 7f); p.lineTo(19f, 22f); p.lineTo(5f, 22f); p.close()
				canvas.drawPath(p, fill)
			}
			"delete", "delete_failed" -> trash()
			"chat", "transcribe" -> bubble()
			"favorite" -> {
				p.moveTo(12f, 2f); p.lineTo(21f, 7f); p.lineTo(21f, 17f); p.lineTo(12f, 22f); p.lineTo(3f, 17f); p.lineTo(3f, 7f); p.close()
				canvas.drawPath(p, fill)
				// inner edges cut in the badge colour
				val flap = Path(); flap.moveTo(3.5f, 7.3f); flap.lineTo(12f, 12f); flap.lineTo(20.5f, 7.3f); flap.moveTo(12f, 12f); flap.lineTo(12f, 21.5f)
				canvas.drawPath(flap, cut)
			}
			"multi" -> {
				// Three bulleted rows + a check mark.
				for (yy in listOf(5f, 11f, 17f)) canvas.drawCircle(3.5f, yy, 1.4f, fill)
				canvas.drawLine(7.5f, 5f, 21f, 5f, line)
				canvas.drawLine(7.5f, 11f, 21f, 11f, line)
				canvas.drawLine(7.5f, 17f, 12f, 17f, line)
				p.moveTo(14f, 17.5f); p.lineTo(17f, 20.5f); p.lineTo(22f, 14.5f)
				canvas.drawPath(p, line)
			}
			"forward" -> {
				p.moveTo(13f, 3f); p.lineTo(22f, 11f); p.lineTo(13f, 19f)
				p.lineTo(13f, 14.5f); p.cubicTo(8f, 14.5f, 4.5f, 16.5f, 2f, 21f)
				p.cubicTo(2.5f, 13f, 7f, 8f, 13f, 7.5f); p.close()
				canvas.drawPath(p, fill)
			}
			"recall" -> {
				p.moveTo(9f, 6f); p.lineTo(4f, 10.5f); p.lineTo(9f, 15f)
				canvas.drawPath(p, line)
				val curve = Path()
				curve.moveTo(4.5f, 10.5f); curve.lineTo(15f, 10.5f)
				curve.cubicTo(18.5f, 10.5f, 20.5f, 13f, 20.5f, 15.5f)
				curve.cubicTo(20.5f, 18.5f, 18f, 20.5f, 15f, 20.5f)
				curve.lineTo(10f, 20.5f)
				canvas.drawPath(curve, line)
			}
			"report" -> {
				canvas.drawCircle(12f, 12f, 10f, fill)
				val bang = Paint(fill).apply { color = bg }
				canvas.drawRoundRect(RectF(10.8f, 6f, 13.2f, 14f), 1.2f, 1.2f, bang)
				canvas.drawCircle(12f, 17f, 1.4f, bang)
			}
			"play", "muted_play" -> speaker()
			"listen" -> {
				p.moveTo(3f, 9f); p.lineTo(7.5f, 9f); p.lineTo(13f, 4f)
				p.lineTo(13f, 20f); p.lineTo(7.5f, 15f); p.lineTo(3f, 15f); p.close()
				canvas.drawPath(p, fill)
				// Both arcs span -50 to 50 degrees, the right side of ovals centred at (14.5,12)
				// and (16,12), so the larger wave sits outside the smaller.
				val w1 = Path(); w1.addArc(RectF(11f, 8.5f, 18f, 15.5f), -50f, 100f)
				val w2 = Path(); w2.addArc(RectF(10f, 5f, 22f, 19f), -50f, 100f)
				canvas.drawPath(w1, line); canvas.drawPath(w2, line)
			}
			"edit" -> {
				p.moveTo(16f, 2.5f); p.lineTo(21.5f, 8f); p.lineTo(9f, 20.5f); p.lineTo(3f, 21f); p.lineTo(3.5f, 15f); p.close()
				canvas.drawPath(p, fill)
				canvas.drawLine(13.5f, 5f, 19f, 10.5f, cut)
			}
			"locate", "locate_quote" -> sun()
			"smile", "sticker_add" -> smile()
			"transcript_hide", "close" -> eye()
			else -> canvas.drawCircle(12f, 12f, 9f, fill)
		}
		// Undoes the translate and scale so that later drawing on this canvas uses its own
		// coordinates.
		canvas.restore()
	}

	override fun setAlpha(alpha: Int) {}
	override fun setColorFilter(cf: ColorFilter?) {}
	@Deprecated("Drawable API")
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

	companion object {
		private const val WHITE = 0xFFFFFFFF.toInt()
	}
}
