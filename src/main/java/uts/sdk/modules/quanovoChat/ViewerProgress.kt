/*
 * Draws a thin seek bar with a track, a buffered segment, a played segment and a round knob at the
 * played fraction, and lets the user drag it. A touch down starts a drag that moves the fraction
 * straight from the finger's x, reports it through onChange on each move and through onEnd on
 * release. While dragging, outside writes to value are ignored. The knob animates larger during a
 * drag and back afterwards.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

class ViewerProgress(context: Context) : View(context) {

	val pad = viewerDp(context, 6f)
	private var valueField = 0f
	var value: Float
		get() = valueField
		set(v) {
			// Outside updates are dropped mid-drag so the knob stays under the finger; follow
			// writes valueField directly to get past this guard.
			if (dragging) return
			// NaN and infinities become 0, other values clamp to 0..1, so 1.3 becomes 1.
			val n = if (v.isNaN() || v.isInfinite()) 0f else max(0f, min(1f, v))
			if (n == valueField) return
			valueField = n
			invalidate()
		}
	
	private var bufferedField = 0f
	var buffered: Float
		get() = bufferedField
		set(v) {
			// Only NaN is special-cased here; infinities clamp to 0 or 1 through min and max.
			val n = if (v.isNaN()) 0f else max(0f, min(1f, v))
			if (n == bufferedField) return
			bufferedField = n
			invalidate()
		}
	
	var dragging = false
		private set

	var onChange: ((Float) -> Unit)? = null
	var onEnd: ((Float) -> Unit)? = null

	private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(77, 255, 255, 255) }
	private val buffer = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(115, 255, 255, 255) }
	private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

	private var knobR = viewerDp(context, 3.5f)
	private var knobAnim: ValueAnimator? = null

	override fun onDraw(c: Canvas) {
		val midY = height / 2f
		val barH = viewerDp(context, 1.0f)
		val w = width.toFloat()
		// Each end is inset by pad, which equals the enlarged knob radius, so a knob at 0 or 1 is
		// not clipped; with width 300 px and pad 18 px, value 0.5 puts the knob at 18 + 264 * 0.5
		// = 150.
		val usable = w - pad * 2
		val top = midY - barH
		val bottom = midY + barH
		c.drawRoundRect(pad, top, pad + usable, bottom, barH, barH, track)
		if (bufferedField > 0f) c.drawRoundRect(pad, top, pad + usable * bufferedField, bottom, barH, barH, buffer)
		if (valueField > 0f) c.drawRoundRect(pad, top, pad + usable * valueField, bottom, barH, barH, fill)
		c.drawCircle(pad + usable * valueField, midY, knobR, fill)
	}

	private fun knob(big: Boolean) {
		knobAnim?.cancel()
		val from = knobR
		val to = viewerDp(context, if (big) 6f else 3.5f)
		knobAnim = viewerAnim(150, { t ->
			knobR = from + (to - from) * t
			invalidate()
		}) { knobAnim = null }
	}

	private fun follow(x: Float) {
		// The floor of 1 avoids dividing by zero or a negative width when the view is narrower
		// than two pads.
		val w = max(1f, width - pad * 2)
		valueField = max(0f, min(1f, (x - pad) / w))
		invalidate()
	}

	override fun onTouchEvent(ev: MotionEvent): Boolean {
		when (ev.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				// Keeps scrolling parents from taking over the drag.
				parent?.requestDisallowInterceptTouchEvent(true)
				dragging = true
				knob(true)
				follow(ev.x)
				onChange?.invoke(value)
				return true
			}
			MotionEvent.ACTION_MOVE -> {
				if (dragging) {
					follow(ev.x)
					onChange?.invoke(value)
				}
				return true
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				if (dragging) {
					// CANCEL keeps the last followed position, and only UP takes the release
					// point.
					if (ev.actionMasked == MotionEvent.ACTION_UP) follow(ev.x)
					dragging = false
					knob(false)
					onEnd?.invoke(value)
				}
				return true
			}
		}
		// Every other action is consumed as well.
		return true
	}
}
