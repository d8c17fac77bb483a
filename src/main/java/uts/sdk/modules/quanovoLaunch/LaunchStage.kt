/*
 * Draws a full-screen launch splash in one of three styles and then plays an exit sequence that
 * reveals the activity's content underneath. Style "b" draws dots that gather into a letter and
 * then fly to a list skeleton, "c" draws an ink blob, and any other value draws a glass icon with
 * a shine and a spinning rim. A Choreographer callback re-posts itself every frame to invalidate
 * the view while running is true. Exit starts once ready() sets finishAt, either when called or by
 * the 5 s fallback. Each style times its exit from finishAt and calls finish(), which stops the
 * loop, clears any blur and posts onFinish.
 */
package uts.sdk.modules.quanovoLaunch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Region
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.util.ArrayList
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin

/**
 * Theme "ink" and "black" pick dark palettes and anything else picks the light palette. dark is
 * true for every theme except "light", so an unrecognised theme gets light colours with the
 * dark-mode alphas.
 */
internal class LaunchStage(
	private val activity: Activity,
	theme: String,
	private val style: String = "a",
) : View(activity), Choreographer.FrameCallback {
	/**
	 * Called at most once, because finish() runs its body only while running is still true.
	 */
	var onFinish: (() -> Unit)? = null
	private val dark = theme != "light"
	private val backgroundColor = if (theme == "ink") 0xFF0C1612.toInt() else if (theme == "black") 0xFF000000.toInt() else 0xFFF5F5F7.toInt()
	private val surfaceColor = if (theme == "ink") 0xFF14221C.toInt() else if (theme == "black") 0xFF1C1C1E.toInt() else 0xFFFFFFFF.toInt()
	private val accentColor = if (theme == "ink") 0xFF3CC489.toInt() else if (theme == "black") 0xFF3CC489.toInt() else 0xFF00B85A.toInt()
	private val glowColor = if (theme == "ink") 0xFFD9B46A.toInt() else if (theme == "black") 0xFFD9B46A.toInt() else 0xFFE9A524.toInt()
	/**
	 * size and radius are the icon box edge and corner radius in pixels, e.g. 104dp at density 2.5
	 * is 260px.
	 */
	private val density: Float = resources.displayMetrics.density
	private val size = 104f * density
	private val radius = 30f * density
	/**
	 * Origin for every entrance timeline, which is measured in seconds from here, and for the 0.6
	 * s minimum display time in ready().
	 */
	private val startNanos: Long = System.nanoTime()
	/**
	 * Set to false by finish(), which ends the frame loop and makes later finish() calls return at
	 * once.
	 */
	private var running = true
	// Set once the exit animation should start; 0 while still waiting.
	private var finishAt = 0L
	/**
	 * Records that a RenderEffect blur is set on the content view, so finish() can remove it.
	 */
	private var blurred = false
	private var fogAlpha = 0f
	/**
	 * Makes the fog snapshot run at most once, even when it fails and returns null.
	 */
	private var fogTried = false
	/**
	 * Built on the first weave frame from the view size at that moment and not rebuilt afterwards.
	 */
	private var dots: List<Dot>? = null
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		textSize = 58f * density
		textAlign = Paint.Align.CENTER
		typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
	}
	private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = 1.6f * density
	}
	private val box = RectF()
	private val clip = Path()
	private val matrix = Matrix()
	private val fogPaint = Paint(Paint.FILTER_BITMAP_FLAG)
	private val fogDst = RectF()
	private var fogShot: Bitmap? = null

	/**
	 * The frame loop starts immediately. The delayed ready() makes the splash exit after 5 s even
	 * if nobody calls ready().
	 */
	init {
		Choreographer.getInstance().postFrameCallback(this)
		postDelayed({ ready() }, 5000)
	}

	// Downscaled, box-blurred copy of the content, used instead of RenderEffect before API 31.
	private fun snapshotFog(): Bitmap? {
		// Any failure, including a missing content view, yields null, and the fog is then skipped.
		return try {
			val root = content() ?: throw IllegalStateException()
			val scale = 12
			// Downscales by 12 with a minimum of 8px per side, e.g. a 1080x2400 root becomes a
			// 90x200 bitmap.
			val w = (root.width / scale).coerceAtLeast(8)
			val h = (root.height / scale).coerceAtLeast(8)
			val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bmp)
			canvas.scale(w / root.width.toFloat(), h / root.height.toFloat())
			root.draw(canvas)
			val pixels = IntArray(w * h)
			bmp.getPixels(pixels, 0, w, 0, 0, w, h)
			val copy = IntArray(pixels.size)
			// Three passes of a 3x3 mean blur. Edge pixels average only their in-bounds
			// neighbours, so n is 4 at corners and 9 inside. Alpha is dropped because Color.rgb
			// gives opaque pixels.
			repeat(3) {
				for (y in 0 until h) {
					for (x in 0 until w) {
						var r = 0
						var g = 0
						var b = 0
						var n = 0
						for (dy in -1..1) {
							for (dx in -1..1) {
								val xx = x + dx
								val yy = y + dy
								if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
									val color = pixels[yy * w + xx]
									r += Color.red(color)
									g += Color.green(color)
									b += Color.blue(color)
									n++
								}
							}
						}
						copy[y * w + x] = Color.rgb(r / n, g / n, b / n)
					}
				}
				// Copies the result back so the next pass reads this pass's output; writing in
				// place would mix blurred and unblurred neighbours.
				System.arraycopy(copy, 0, pixels, 0, pixels.size)
			}
			bmp.setPixels(pixels, 0, w, 0, 0, w, h)
			bmp
		} catch (_: Throwable) {
			null
		}
	}

	/**
	 * Only the first call counts. A call 0.2 s after construction still sets finishAt to start +
	 * 0.6 s, and the exit starts when a frame's time passes finishAt.
	 */
	fun ready() {
		if (finishAt != 0L) return
		finishAt = maxOf(System.nanoTime(), startNanos + 600_000_000L)
	}

	override fun doFrame(frameTimeNanos: Long) {
		if (!running) return
		// Backstop that finishes 1.5 s after finishAt, since the finish calls inside the draw
		// paths only run when the view is actually drawn.
		if (finishAt != 0L && System.nanoTime() - finishAt > 1_500_000_000L) {
			finish()
			return
		}
		(parent as? ViewGroup)?.let { group ->
			if (group.getChildAt(group.childCount - 1) !== this) bringToFront()
		}
		invalidate()
		// Re-posting is what keeps the animation going; it stops once running is false.
		Choreographer.getInstance().postFrameCallback(this)
	}

	/**
	 * Clamped linear ramp, e.g. progress(0.3f, 0f, 0.6f) = 0.5 and anything past 0.6 gives 1.
	 */
	private fun progress(seconds: Float, from: Float, to: Float) = ((seconds - from) / (to - from)).coerceIn(0f, 1f)

	/**
	 * Cubic ease-out: out(0.5) = 0.875.
	 */
	private fun out(x: Float) = (1 - (1 - x).pow(3))

	/**
	 * Cubic ease-in-out: inOut(0.25) = 0.0625 and inOut(0.75) = 0.9375.
	 */
	private fun inOut(x: Float) = if (x < 0.5f) 4 * x * x * x else 1 - (-2 * x + 2).pow(3) / 2

	/**
	 * Damped cosine that overshoots. At x = 0.2 it gives 1 + 0.951·0.301 ≈ 1.286, so the icon
	 * scale is 0.72 + 1.286·0.28 ≈ 1.08.
	 */
	private fun spring(x: Float) = if (x >= 1f) 1f else (1 - cos(4.5 * x * PI) * exp(-6.0 * x)).toFloat()

	/**
	 * Alpha is clamped to 0..255, e.g. 0.5 gives 127.
	 */
	private fun withAlpha(color: Int, alpha: Float): Int {
		val value = (alpha * 255).toInt().coerceIn(0, 255)
		return Color.argb(value, Color.red(color), Color.green(color), Color.blue(color))
	}

	/**
	 * Linear RGB blend that returns an opaque colour; t = 0 gives a and t = 1 gives b.
	 */
	private fun mixColor(a: Int, b: Int, t: Float): Int {
		return Color.rgb(
			(Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
			(Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
			(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
		)
	}

	private fun content(): View? {
		return activity.window.decorView.findViewById(android.R.id.content)
	}

	/**
	 * Icon style entrance: scale springs from 0.72 to 1 over 0.6 s and alpha eases in over 0.25 s.
	 */
	override fun onDraw(c: Canvas) {
		val now = System.nanoTime()
		val elapsed = (now - startNanos) / 1_000_000_000f
		val w = width.toFloat()
		val h = height.toFloat()
		if (style == "b") {
			drawWeave(c, now, elapsed, w, h)
			return
		}
		if (style == "c") {
			drawInk(c, now, elapsed, w, h)
			return
		}
		val spin = spring(progress(elapsed, 0f, 0.6f))
		var alpha = out(progress(elapsed, 0f, 0.25f))
		var scale = 0.72f + spin * 0.28f
		var background = 1f
		var blobAlpha = 1f
		var rimAlpha = 1f
		var flyX = 0f
		var flyY = 0f
		// Exit timeline in seconds after finishAt: background fades over 0–0.28, glow blobs over
		// 0.15–0.6, blur or fog over 0.1–0.9, and the icon flies over 0.45–0.95. The rim fades
		// over 0.5–0.75, the icon alpha over 0.8–0.95, and finish() runs at 1.0.
		if (finishAt != 0L && now >= finishAt) {
			val t = (now - finishAt) / 1_000_000_000f
			background = 1f - out(progress(t, 0f, 0.28f))
			blobAlpha = 1f - out(progress(t, 0.15f, 0.6f))
			if (Build.VERSION.SDK_INT >= 31) {
				// Blur shrinks from 40dp to 0. Once it is below 0.5px the effect is cleared to
				// null instead of applying a tiny blur.
				val radius = 40f * density * (1f - inOut(progress(t, 0.1f, 0.9f)))
				content()?.setRenderEffect(if (radius > 0.5f) RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP) else null)
				blurred = radius > 0.5f
			} else {
				if (fogShot == null && !fogTried) {
					fogTried = true
					fogShot = snapshotFog()
				}
				// Fog fades on the same curve as the RenderEffect blur.
				fogAlpha = 1f - inOut(progress(t, 0.1f, 0.9f))
			}
			// The icon shrinks and flies towards the first bottom tab.
			val fly = inOut(progress(t, 0.45f, 0.95f))
			// Target x is w/8, the centre of the first of the four tab squares laid out in
			// skeleton(). Target y is 30dp above the bottom inset. Scale ends at 19% of its value.
			flyX = fly * (w / 8f - w / 2f)
			flyY = fly * (h - 30f * density - navInset() - h * 0.45f)
			scale *= 1f - fly * 0.81f
			alpha *= 1f - progress(t, 0.8f, 0.95f)
			rimAlpha = 1f - progress(t, 0.5f, 0.75f)
			if (t >= 1f) {
				finish()
				return
			}
		}
		val snapshot = fogShot
		// The fog is drawn under the background colour, so it shows only once that colour has
		// faded.
		if (snapshot != null && fogAlpha > 0f) {
			fogPaint.alpha = (fogAlpha * 255).toInt()
			fogDst.set(0f, 0f, w, h)
			c.drawBitmap(snapshot, null, fogDst, fogPaint)
		}
		if (background > 0f) c.drawColor(withAlpha(backgroundColor, background))
		// Two radial glows drift on sines of different frequencies so their motion never syncs.
		if (blobAlpha > 0f) {
			val a = if (dark) 0.3f else 0.26f
			val b = if (dark) 0.2f else 0.16f
			val x1 = w * 0.35f + sin(0.8 * elapsed).toFloat() * 6f * density
			val y1 = h * 0.4f + cos(0.6 * elapsed).toFloat() * 8f * density
			paint.shader = RadialGradient(x1, y1, w * 0.5f, withAlpha(accentColor, a * blobAlpha), withAlpha(accentColor, 0f), Shader.TileMode.CLAMP)
			c.drawCircle(x1, y1, w * 0.5f, paint)
			val x2 = w * 0.68f - sin(0.7 * elapsed).toFloat() * 6f * density
			val y2 = h * 0.58f - cos(0.5 * elapsed).toFloat() * 8f * density
			paint.shader = RadialGradient(x2, y2, w * 0.45f, withAlpha(glowColor, b * blobAlpha), withAlpha(glowColor, 0f), Shader.TileMode.CLAMP)
			c.drawCircle(x2, y2, w * 0.45f, paint)
			paint.shader = null
		}
		// Returns before the save below, so the save and restore calls stay balanced.
		if (alpha <= 0f) return
		c.save()
		c.translate(w / 2 + flyX, h * 0.45f + flyY)
		c.scale(scale, scale)
		box.set(-size / 2, -size / 2, size / 2, size / 2)
		// The box fill is almost transparent; its visible part is the accent shadow layer.
		paint.color = withAlpha(surfaceColor, 0.01f)
		paint.setShadowLayer(20f * density, 0f, 14f * density, withAlpha(accentColor, alpha * 0.45f))
		c.drawRoundRect(box, radius, radius, paint)
		paint.clearShadowLayer()
		// Clips the gradient, letter, shine and top highlight to the rounded box until the restore
		// after the highlight.
		clip.reset()
		clip.addRoundRect(box, radius, radius, Path.Direction.CW)
		c.save()
		c.clipPath(clip)
		paint.shader = LinearGradient(0f, -size / 2, 0f, size / 2, intArrayOf(
			withAlpha(mixColor(surfaceColor, 0xFFFFFFFF.toInt(), 0.35f), alpha * 0.78f),
			withAlpha(surfaceColor, alpha * 0.55f),
			withAlpha(mixColor(surfaceColor, backgroundColor, 0.4f), alpha * 0.62f),
		), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
		c.drawRect(box, paint)
		letterPaint.shader = LinearGradient(-size * 0.17f, -size / 2, size * 0.17f, size / 2, intArrayOf(
			mixColor(accentColor, 0xFFFFFFFF.toInt(), 0.3f),
			accentColor,
			mixColor(accentColor, glowColor, 0.3f),
		), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
		letterPaint.alpha = (255 * alpha).toInt()
		letterPaint.setShadowLayer(6f * density, 0f, 2f * density, withAlpha(accentColor, alpha * 0.4f))
		val metrics = letterPaint.fontMetrics
		// Shifting the baseline by -(ascent+descent)/2 centres the glyph vertically on the origin.
		c.drawText("R", 0f, -(metrics.ascent + metrics.descent) / 2f, letterPaint)
		// The shine sweeps between 0.42 and 0.97 s with a 2.2-power ease-out, moving from
		// -0.95·size to +0.95·size along a 22° tilt.
		val shine = progress(elapsed, 0.42f, 0.97f)
		if (shine > 0f && shine < 1f) {
			val p = 1 - (1 - shine).pow(2.2f)
			val x = -size * 0.95f + size * 1.9f * p
			c.save()
			c.rotate(22f, x, 0f)
			paint.shader = LinearGradient(x - size * 0.35f, 0f, x + size * 0.35f, 0f, intArrayOf(0x00FFFFFF, withAlpha(0xFFFFFFFF.toInt(), alpha * 0.55f), 0x00FFFFFF), null, Shader.TileMode.CLAMP)
			c.drawRect(x - size * 0.35f, -size * 0.8f, x + size * 0.35f, size * 0.8f, paint)
			c.restore()
		}
		paint.shader = null
		paint.color = withAlpha(0xFFFFFFFF.toInt(), (if (dark) 0.35f else 0.65f) * alpha)
		// 1.2dp highlight line along the top edge, stronger on light themes.
		c.drawRect(-size / 2, -size / 2, size / 2, -size / 2 + 1.2f * density, paint)
		c.restore()
		if (rimAlpha > 0f) {
			// The bright arc covers 0.55–0.86 of the sweep. The local matrix spins it 420° per
			// second from a -60° start.
			val rim = SweepGradient(0f, 0f, intArrayOf(
				0x00FFFFFF,
				0x00FFFFFF,
				withAlpha(0xFFFFFFFF.toInt(), rimAlpha * 0.95f * alpha),
				withAlpha(mixColor(glowColor, 0xFFFFFFFF.toInt(), 0.2f), rimAlpha * alpha),
				0x00FFFFFF,
				0x00FFFFFF,
			), floatArrayOf(0f, 0.55f, 0.68f, 0.74f, 0.86f, 1f))
			matrix.setRotate(elapsed * 420 + 30 - 90)
			rim.setLocalMatrix(matrix)
			rimPaint.shader = rim
			// Insetting by half the stroke keeps the rim inside the box edge.
			val inset = rimPaint.strokeWidth / 2f
			c.drawRoundRect(box.left + inset, box.top + inset, box.right - inset, box.bottom - inset, radius - inset, radius - inset, rimPaint)
		}
		c.restore()
	}

	// Dot positions sketching a placeholder list screen: title, rows of avatar + two text lines, bottom tabs.
	private fun skeleton(w: Float, h: Float): List<FloatArray> {
		val out = ArrayList<FloatArray>()
		var top = 24f * density
		if (Build.VERSION.SDK_INT >= 23) {
			rootWindowInsets?.let { top = it.systemWindowInsetTop.toFloat() }
		}
		fun line(x: Float, y: Float, width: Float) {
			var p = x
			while (p < x + width) {
				out.add(floatArrayOf(p, y))
				p += 3f * density
			}
		}
		line(18f * density, top + 44f * density, 64f * density)
		var y = top + 104f * density
		// Rows repeat every 60dp until 70dp above the bottom inset, leaving room for the tab row.
		val limit = h - navInset() - 70f * density
		var i = 0
		while (y < limit) {
			var x = 17f * density
			var top = y - 19f * density
			val box = 38f * density
			var p = top + 2f * density
			while (p < top + box - 1) {
				var q = x + 2f * density
				while (q < x + box - 1) {
					out.add(floatArrayOf(q, p))
					q += 4f * density
				}
				p += 4f * density
			}
			// Line widths vary by row, e.g. row 2 gives 90 + (74 % 60) = 104dp and 110 + (106 %
			// 110) = 216dp.
			line(67f * density, y - 10f * density, (90f + i * 37 % 60) * density)
			line(67f * density, y + 10f * density, (110f + i * 53 % 110) * density)
			y += 60f * density
			i++
		}
		// Four 22dp squares whose centres are at (1+2k)·w/8, placed 17–39dp above the bottom
		// inset.
		repeat(4) { k ->
			val bx = (1f + 2f * k) * w / 8f - 11f * density
			val by = h - navInset()
			var py = by - 39f * density + 2f * density
			while (py < by - 39f * density + 22f * density - 1) {
				var px = bx + 2f * density
				while (px < bx + 22f * density - 1) {
					out.add(floatArrayOf(px, py))
					px += 4f * density
				}
				py += 4f * density
			}
		}
		return out
	}

	/**
	 * Renders the letter into a square alpha bitmap half the view width, at least 40px. It keeps
	 * every step-th pixel whose alpha is above 128 as a target, centred at (w/2, 0.45h). For w =
	 * 1080, s = 540 and step = 7.
	 */
	private fun buildWeave(w: Float, h: Float): List<Dot> {
		val s = (w * 0.5f).toInt().coerceAtLeast(40)
		val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ALPHA_8)
		val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = s * 0.92f; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
		val metrics = p.fontMetrics
		Canvas(bmp).drawText("R", s / 2f, s / 2f - (metrics.ascent + metrics.descent) / 2f, p)
		// Sample the rendered letter to get the target points of the dots.
		val letter = ArrayList<FloatArray>()
		val step = maxOf(2, s / 70)
		var y = 0
		while (y < s) {
			var x = 0
			while (x < s) {
				if ((bmp.getPixel(x, y) ushr 24) > 128) letter.add(floatArrayOf(w / 2 - s / 2 + x, h * 0.45f - s / 2 + y))
				x += step
			}
			y += step
		}
		bmp.recycle()
		val sky = skeleton(w, h)
		// A fixed seed gives the same dot layout on every launch.
		val rng = Random(7)
		return List(700) { i ->
			val angle = rng.nextFloat() * 6.283f
			val dist = (0.4f + rng.nextFloat() * 0.8f) * maxOf(w, h)
			// With no letter samples the index is minOf(-1, …) = -1, so getOrNull returns null and
			// the centre is used; an empty skeleton falls back the same way.
			val to = letter.getOrNull(minOf(letter.size - 1, (letter.size * ((i + rng.nextFloat()) / 700f)).toInt()))
				?: floatArrayOf(w / 2, h * 0.45f)
			val key = sky.getOrNull((i / 700f * sky.size).toInt())
				?: floatArrayOf(w / 2, h / 2)
			Dot(
				w / 2 + cos(angle) * dist * 0.6f,
				h * 0.45f + sin(angle) * dist * 0.7f,
				to[0],
				to[1],
				key[0],
				key[1],
				key[1] / h * 0.28f,
				(0.7f + rng.nextFloat() * 1.1f) * density * 0.9f,
			)
		}
	}

	private fun drawWeave(c: Canvas, now: Long, elapsed: Float, w: Float, h: Float) {
		val dots = dots ?: buildWeave(w, h).also { this.dots = it }
		// t is -1 before the exit starts; this style finishes at 0.95 s.
		val t = if (finishAt != 0L && now >= finishAt) (now - finishAt) / 1_000_000_000f else -1f
		if (t >= 0.95f) {
			finish()
			return
		}
		val bgAlpha = if (t < 0f) 1f else 1f - out(progress(t, 0.35f, 0.75f))
		if (bgAlpha > 0f) c.drawColor(withAlpha(backgroundColor, bgAlpha))
		val form = inOut(progress(elapsed, 0.05f, 0.62f))
		// After 0.55 s, a highlight sweeps for 0.3 s out of every 1.6 s. Outside that window wave
		// exceeds 1 and waveX = -9 switches it off, e.g. elapsed 0.7 gives waveX 0.5.
		val wave = if (elapsed < 0.55f) -1f else ((elapsed - 0.55f) % 1.6f) / 0.3f
		val waveX = if (wave in 0f..1f) -0.2f + wave * 1.4f else -9f
		val alpha = if (t < 0f) 1f else 1f - out(progress(t, 0.5f, 0.88f))
		val base = if (dark) 0.6f else 0.72f
		for (dot in dots) {
			val nx = dot.sx / density
			val ny = dot.sy / density
			// Turbulence is 26dp while the dots are scattered and fades to 0 as they form, then
			// becomes a 1.2dp idle shimmer.
			val flow = (1f - form) * 26f * density + (if (form >= 1f) 1.2f * density else 0f)
			val ax = sin(ny * 0.021 + 2.1 * elapsed) + sin((nx + ny) * 0.013 - 1.3 * elapsed)
			val ay = cos(nx * 0.019 - 1.7 * elapsed) + cos((nx - ny) * 0.011 + elapsed)
			var x = dot.sx + ax.toFloat() * flow + (dot.gx - dot.sx) * form
			var y = dot.sy + ay.toFloat() * flow + (dot.gy - dot.sy) * form
			if (t >= 0f) {
				// Quadratic Bezier from the letter to the skeleton point.
				val f = inOut(progress(t, dot.lag, dot.lag + 0.42f))
				val a = 1f - f
				// The control point is the midpoint pushed sideways and 30dp up, so each path
				// arcs.
				val c1x = (x + dot.kx) / 2 + (dot.ky - y) * 0.25f
				val c1y = (y + dot.ky) / 2 - 30f * density
				x = a * a * x + 2 * a * f * c1x + f * f * dot.kx
				y = a * a * y + 2 * a * f * c1y + f * f * dot.ky
			}
			// Gaussian highlight on the dot's letter-relative x, e.g. a distance of 0.2 gives
			// exp(-1) ≈ 0.37.
			val rx = (dot.gx - w * 0.25f) / (w * 0.5f)
			val wp = if (waveX > -5f) exp(-((rx - waveX) * 5).toDouble().pow(2.0)).toFloat() else 0f
			paint.color = withAlpha(accentColor, (base + 0.4f * wp).coerceAtMost(1f) * alpha)
			c.drawCircle(x, y, dot.sz * (1f + 1.2f * wp), paint)
			if (dark && wp > 0.2f) {
				paint.color = withAlpha(accentColor, 0.12f * wp * alpha)
				c.drawCircle(x, y, dot.sz * 5, paint)
			}
		}
	}

	private val holePath = Path()

	/**
	 * Same geometry as blob() with extra = 0, built as a path for clipping. Its constants must
	 * stay equal to blob()'s or the hole will not match the drawn ring.
	 */
	private fun holeOf(cx: Float, cy: Float, r: Float, t: Float, seed: Float, rough: Float) {
		val inner = r * 0.8f
		val n = 30
		val m = 3
		holePath.reset()
		holePath.addCircle(cx, cy, inner, Path.Direction.CW)
		for (i in 0 until n) {
			val a = 6.2832f * i / n + seed
			// The sine weights sum to 1, so wavy stays within 1 ± 1.6·rough, e.g. 0.648–1.352 for
			// rough 0.22. v pulls larger petals inward.
			val wavy = 1 + rough * 1.6f * (
				0.5f * sin(m * a + t * 1.3 + seed) +
					0.3f * sin(5 * a - t * 0.9 + 1 + 2 * seed) +
					0.2f * sin(9 * a + t * 2.0 + m * seed)
				)
			val petal = (r * 0.24f * wavy).toFloat()
			val v = 0.84f * r - 0.3f * petal
			holePath.addCircle(cx + v * cos(a), cy + v * sin(a), maxOf(1f, petal), Path.Direction.CW)
		}
	}

	/**
	 * A core circle of 0.8·r plus 30 petals. extra grows every circle by the same amount, which
	 * draws an outline around the same shape.
	 */
	private fun blob(c: Canvas, cx: Float, cy: Float, r: Float, t: Float, seed: Float, rough: Float, extra: Float, paint: Paint) {
		c.drawCircle(cx, cy, r * 0.8f + extra, paint)
		val n = 30
		val m = 3
		for (i in 0 until n) {
			val a = 6.2832f * i / n + seed
			val wavy = 1 + rough * 1.6f * (
				0.5f * sin(m * a + t * 1.3 + seed) +
					0.3f * sin(5 * a - t * 0.9 + 1 + 2 * seed) +
					0.2f * sin(9 * a + t * 2.0 + m * seed)
				)
			val petal = (r * 0.24f * wavy).toFloat()
			val v = 0.84f * r - 0.3f * petal
			c.drawCircle(cx + v * cos(a), cy + v * sin(a), maxOf(1f, petal + extra), paint)
		}
	}

	private fun drawInk(c: Canvas, now: Long, elapsed: Float, w: Float, h: Float) {
		val t = if (finishAt != 0L && now >= finishAt) (now - finishAt) / 1_000_000_000f else -1f
		// This style finishes 0.8 s after finishAt.
		if (t >= 0.8f) {
			finish()
			return
		}
		val cx = w / 2
		val cy = h * 0.55f
		val born = out(progress(elapsed, 0f, 0.65f))
		// The body grows from 0.03w to 0.33w over 0.65 s, with a 3% breathing wobble.
		val bodyR = (0.03f + 0.3f * born) * w * (1f + 0.03f * sin(elapsed * 1.7f))
		// The hole grows to 0.8 of the screen diagonal over 0.7 s. For 1080x2400 its core radius
		// reaches about 1684px, past the farthest corner at about 1426px.
		val spread = if (t >= 0f) out(progress(t, 0f, 0.7f)) * hypot(w.toDouble(), h.toDouble()).toFloat() * 0.8f else 0f
		if (spread > 1f) {
			// The growing ink blob punches a hole through the splash to reveal the app.
			paint.color = withAlpha(accentColor, 0.45f * (1f - progress(t, 0.55f, 0.8f)))
			// Drawn before the clip with 2.5dp extra, so a 2.5dp ring stays visible around the
			// hole.
			blob(c, cx, cy, spread, elapsed, 2.1f, 0.22f, 2.5f * density, paint)
			holeOf(cx, cy, spread, elapsed, 2.1f, 0.22f)
			c.save()
			if (Build.VERSION.SDK_INT >= 26) c.clipOutPath(holePath) else c.clipPath(holePath, Region.Op.DIFFERENCE)
		}
		// After the clip-out, only the area outside the hole is painted.
		c.drawColor(backgroundColor)
		// A halo copy 1.4dp larger, then the solid body of the same shape, then a smaller offset
		// highlight.
		paint.color = if (dark) withAlpha(glowColor, 0.6f) else withAlpha(mixColor(accentColor, 0xFFFFFFFF.toInt(), 0.35f), 0.55f)
		blob(c, cx, cy, bodyR, elapsed, 0f, 0.16f, 1.4f * density, paint)
		paint.color = mixColor(backgroundColor, accentColor, if (dark) 0.9f else 0.8f)
		blob(c, cx, cy, bodyR, elapsed, 0f, 0.16f, 0f, paint)
		paint.color = withAlpha(mixColor(accentColor, 0xFFFFFFFF.toInt(), 0.22f), 0.35f)
		blob(c, cx + bodyR * 0.06f, cy - bodyR * 0.05f, bodyR * 0.6f, elapsed * 1.3f, 1.7f, 0.22f, 0f, paint)
		val eye = progress(elapsed, 0.3f, 0.6f)
		if (eye > 0f) {
			// letterPaint is shared with the icon style, so shader, shadow and size are reset here
			// each frame. The letter fades in over 0.3–0.6 s in the background colour, so it reads
			// as cut out of the body.
			letterPaint.shader = null
			letterPaint.clearShadowLayer()
			letterPaint.textSize = 84f * density
			letterPaint.color = withAlpha(backgroundColor, eye)
			val m = letterPaint.fontMetrics
			c.drawText("R", cx, cy - (m.ascent + m.descent) / 2f, letterPaint)
		}
		if (spread > 1f) c.restore()
	}

	/**
	 * Bottom system inset, or 0 below API 23 or while no insets are available.
	 */
	private fun navInset(): Float {
		if (Build.VERSION.SDK_INT >= 23) {
			rootWindowInsets?.let {
				return it.systemWindowInsetBottom.toFloat()
			}
		}
		return 0f
	}

	fun finishNow() {
		finish()
	}

	/**
	 * Posting delivers onFinish after the current frame or draw call has returned instead of
	 * inside it.
	 */
	private fun finish() {
		if (!running) return
		running = false
		if (blurred && Build.VERSION.SDK_INT >= 31) content()?.setRenderEffect(null)
		Handler(Looper.getMainLooper()).post { onFinish?.invoke() }
	}

	/**
	 * Consumes every touch so the content below receives none while the splash is up.
	 */
	override fun onTouchEvent(e: MotionEvent) = true

	/**
	 * Start point, letter goal, skeleton key point, exit lag in seconds and dot radius in pixels.
	 */
	private class Dot(val sx: Float, val sy: Float, val gx: Float, val gy: Float, val kx: Float, val ky: Float, val lag: Float, val sz: Float)
}
