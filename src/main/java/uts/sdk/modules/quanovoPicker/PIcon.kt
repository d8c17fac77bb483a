/*
 * Draws one of fifteen line-art glyphs chosen by `kind`, with every coordinate given as a fraction
 * of a square that onDraw centres in the view. Most glyphs are stroked with `color` at a fixed 2dp
 * round-capped width, while PLAY, VIDEO, TEXT_BG and parts of EMOJI and MOSAIC switch the shared
 * paint to fill. Setting `color` or `active` triggers a redraw, and only TEXT_BG reads `active`. A
 * kind outside 0..14 matches no branch and leaves the view blank.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Vector action icon drawn on a transparent canvas.
 */
class PIcon(ctx: Context, var kind: Int): View(ctx) {
	/**
	 * Values 0 to 14, each matched by exactly one branch of onDraw; `kind` is expected to hold one
	 * of them.
	 */
	companion object {
		const val BACK = 0;const val CLOSE = 1;const val PLAY = 2;const val VIDEO = 3
		const val PEN = 4;const val TEXT = 5;const val EMOJI = 6;const val MOSAIC = 7
		const val CROP = 8;const val ROTATE = 9;const val UNDO = 10;const val ARROW = 11
		const val CHECK = 12;const val TEXT_BG = 13;const val TRASH = 14
	}
	/** The glyph's footprint inside its own bounds (px, 0 = fill). */
	var iconSize = 0f
	/** Stroke/fill color; redraws on change. */
	var color = Color.WHITE
		set(v) { field = v; invalidate() }
	/** Active state; TEXT_BG draws filled with a black "T" when active. Redraws on change. */
	var active = false
		set(v) { field = v; invalidate() }
	/**
	 * Shared across draws: onDraw resets the paint and path first, and every branch sets `rect`
	 * before using it, so nothing carries over from the previous frame or glyph.
	 */
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val path = Path(); private val rect = RectF()

	private fun dp(v: Float) = dpx(context, v)

	/** Geometry spans `s`, a square centered in the view, capped by `iconSize` when set. */
	override fun onDraw(c: Canvas) {
		val w = width.toFloat(); val h = height.toFloat()
		val fit = min(w, h)
		// Example: a 100x60 view gives fit 60. With iconSize 0 the square is 60 at offset (20,0),
		// with iconSize 40 it is 40 at (30,10), and iconSize 80 is capped to 60.
		val s = if (iconSize > 0f) min(iconSize, fit) else fit
		val ox = (w - s) / 2f; val oy = (h - s) / 2f
		// Coordinates anchor at the centered icon square (ox,oy) so icons stay centered in the view.
		fun x(p: Float) = ox + s * p
		fun y(p: Float) = oy + s * p
		paint.reset(); paint.isAntiAlias = true; paint.color = color
		// The stroke width stays 2dp whatever the size of the square, so smaller icons look
		// relatively heavier.
		paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2f)
		paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
		path.reset()
		when (kind) {
			PLAY -> {
				// A translucent black disc slightly larger than the ring darkens whatever lies
				// behind it; the colour is then restored for the ring and the filled triangle.
				paint.style = Paint.Style.FILL; paint.color = Color.argb(90,0,0,0)
				c.drawCircle(x(.5f), y(.5f), .47f*s, paint)
				paint.style = Paint.Style.STROKE; paint.color = color
				c.drawCircle(x(.5f), y(.5f), .46f*s, paint)
				paint.style = Paint.Style.FILL
				path.moveTo(x(.41f),y(.32f)); path.lineTo(x(.70f),y(.50f)); path.lineTo(x(.41f),y(.68f)); path.close()
				c.drawPath(path, paint)
			}
			BACK -> { path.moveTo(x(.60f),y(.22f)); path.lineTo(x(.32f),y(.50f)); path.lineTo(x(.60f),y(.78f)); c.drawPath(path, paint) }
			CLOSE -> { c.drawLine(x(.26f),y(.26f), x(.74f),y(.74f), paint); c.drawLine(x(.74f),y(.26f), x(.26f),y(.74f), paint) }
			CHECK -> { path.moveTo(x(.24f),y(.52f)); path.lineTo(x(.43f),y(.70f)); path.lineTo(x(.78f),y(.32f)); c.drawPath(path, paint) }
			TEXT_BG -> {
				// Rounded box. Active = filled box + black "T"; inactive = outline.
				rect.set(x(.14f), y(.18f), x(.86f), y(.82f))
				if (active) {
					paint.style = Paint.Style.FILL; c.drawRoundRect(rect, s*.12f, s*.12f, paint)
					// When active, the paint turns to a black stroke so the T lines below show on
					// the filled box; when inactive, the T keeps `color`.
					paint.color = Color.BLACK; paint.style = Paint.Style.STROKE
				} else {
					c.drawRoundRect(rect, s*.12f, s*.12f, paint)
				}
				c.drawLine(x(.34f),y(.34f), x(.66f),y(.34f), paint)
				c.drawLine(x(.50f),y(.34f), x(.50f),y(.68f), paint)
			}
			VIDEO -> {
				paint.style = Paint.Style.FILL
				rect.set(x(.04f),y(.24f), x(.66f),y(.76f)); c.drawRoundRect(rect, s*.10f,s*.10f, paint)
				path.moveTo(x(.70f),y(.50f)); path.lineTo(x(.97f),y(.28f)); path.lineTo(x(.97f),y(.72f)); path.close()
				c.drawPath(path, paint)
			}
			PEN -> {
				path.moveTo(x(.20f),y(.80f)); path.lineTo(x(.26f),y(.60f)); path.lineTo(x(.66f),y(.20f)); path.lineTo(x(.80f),y(.34f)); path.lineTo(x(.40f),y(.74f)); path.close()
				c.drawPath(path, paint)
				c.drawLine(x(.57f),y(.29f), x(.71f),y(.43f), paint)
			}
			TEXT -> {
				c.drawLine(x(.24f),y(.24f), x(.76f),y(.24f), paint)
				c.drawLine(x(.50f),y(.24f), x(.50f),y(.78f), paint)
			}
			EMOJI -> {
				c.drawCircle(x(.5f),y(.5f), .33f*s, paint)
				paint.style = Paint.Style.FILL
				c.drawCircle(x(.40f),y(.43f), .04f*s, paint); c.drawCircle(x(.60f),y(.43f), .04f*s, paint)
				paint.style = Paint.Style.STROKE
				rect.set(x(.36f),y(.40f), x(.64f),y(.66f)); c.drawArc(rect, 20f, 140f, false, paint)
			}
			MOSAIC -> {
				c.drawRect(x(.20f),y(.20f), x(.80f),y(.80f), paint)
				paint.style = Paint.Style.FILL
				// Cells are 0.2s, so three of them span exactly the 0.6s outline from 0.20 to
				// 0.80. Cells where row+col is even are filled, which is five of nine: the four
				// corners and the centre.
				val cell = s*.20f
				for (r in 0 until 3) for (col in 0 until 3) if ((r+col)%2 == 0)
					c.drawRect(x(.20f) + col*cell, y(.20f) + r*cell, x(.20f) + (col+1)*cell, y(.20f) + (r+1)*cell, paint)
			}
			CROP -> {
				// Two open L-shapes in one path; the second moveTo starts a new subpath so the two
				// are not joined.
				path.moveTo(x(.30f),y(.12f)); path.lineTo(x(.30f),y(.70f)); path.lineTo(x(.88f),y(.70f))
				path.moveTo(x(.12f),y(.30f)); path.lineTo(x(.70f),y(.30f)); path.lineTo(x(.70f),y(.88f))
				c.drawPath(path, paint)
			}
			ROTATE -> {
				rect.set(x(.16f),y(.42f), x(.60f),y(.86f)); c.drawRoundRect(rect, s*.05f,s*.05f, paint)
				// The curve starts at (0.40,0.26), where the two short lines below form its
				// arrowhead.
				path.moveTo(x(.40f),y(.26f)); path.quadTo(x(.80f),y(.20f), x(.82f),y(.58f)); c.drawPath(path, paint)
				c.drawLine(x(.40f),y(.26f), x(.50f),y(.16f), paint); c.drawLine(x(.40f),y(.26f), x(.50f),y(.36f), paint)
			}
			UNDO -> {
				path.moveTo(x(.28f),y(.40f)); path.lineTo(x(.60f),y(.40f)); path.quadTo(x(.80f),y(.40f), x(.80f),y(.59f))
				path.quadTo(x(.80f),y(.78f), x(.60f),y(.78f)); path.lineTo(x(.42f),y(.78f))
				c.drawPath(path, paint)
				c.drawLine(x(.28f),y(.40f), x(.40f),y(.28f), paint); c.drawLine(x(.28f),y(.40f), x(.40f),y(.52f), paint)
			}
			ARROW -> {
				path.moveTo(x(.30f),y(.40f)); path.lineTo(x(.50f),y(.60f)); path.lineTo(x(.70f),y(.40f))
				c.drawPath(path, paint)
			}
			TRASH -> {
				c.drawLine(x(.20f),y(.28f), x(.80f),y(.28f), paint)
				path.moveTo(x(.40f),y(.28f)); path.lineTo(x(.42f),y(.17f)); path.lineTo(x(.58f),y(.17f)); path.lineTo(x(.60f),y(.28f))
				// The second subpath is the bin body, left open at the top under the lid line.
				path.moveTo(x(.27f),y(.28f)); path.lineTo(x(.32f),y(.84f)); path.lineTo(x(.68f),y(.84f)); path.lineTo(x(.73f),y(.28f))
				c.drawPath(path, paint)
			}
		}
	}
}
