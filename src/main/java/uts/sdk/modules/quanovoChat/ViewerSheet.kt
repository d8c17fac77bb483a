/*
 * Shows a bottom action sheet as an overlay, with a full-size dim layer and a bottom panel of
 * option rows, dividers, a gap and a cancel row. The constructor builds all views and sums the
 * panel height by hand, because show needs that distance before any layout pass. show slides the
 * panel up while fading the dim in. dismiss plays the reverse from wherever the panel currently
 * is, detaches the sheet from its parent, then calls onDismiss and the chosen action. A row tap
 * runs picked(index); the cancel row or a tap on the dim runs onCancel.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class ViewerSheet(
	ctx: Context,
	titles: List<String>,
	checked: Int,
	bottomInset: Int,
	private val picked: (Int) -> Unit,
	header: String? = null,
	danger: Set<Int> = emptySet(),
	icons: List<String> = emptyList(),
) : FrameLayout(ctx) {

	var onDismiss: (() -> Unit)? = null
	var onCancel: (() -> Unit)? = null

	private val dim = View(ctx)
	private val panel = LinearLayout(ctx)
	private var anim: ValueAnimator? = null
	private var closing = false
	/**
	 * Pixel height used as the off-screen slide distance; it must match the laid-out panel,
	 * including bottomInset.
	 */
	private val panelH: Int

	init {
		val cfg = context.resources.configuration
		val dark = ((cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
		val cardBg = if (dark) Color.rgb(36, 36, 36) else Color.WHITE
		val page = if (dark) Color.rgb(18, 18, 18) else Color.rgb(242, 242, 242)
		val titleClr = if (dark) Color.argb(224, 255, 255, 255) else Color.rgb(25, 25, 25)
		val lineClr = if (dark) Color.argb(20, 255, 255, 255) else Color.argb(20, 0, 0, 0)
		val pressClr = if (dark) Color.argb(18, 255, 255, 255) else Color.argb(13, 0, 0, 0)
		val rowH = viewerDp(ctx, 56f).toInt()
		val gap = viewerDp(ctx, 8f).toInt()
		var h = 0

		dim.setBackgroundColor(Color.argb(102, 0, 0, 0))
		dim.alpha = 0f
		// Tapping outside the panel counts as a cancel.
		dim.setOnClickListener { dismiss(onCancel) }
		addView(dim, LayoutParams(-1, -1))

		panel.orientation = LinearLayout.VERTICAL
		val corner = viewerDp(ctx, 12f)
		panel.background = GradientDrawable().apply {
			setColor(cardBg)
			// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
			// only the top corners are rounded.
			cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
		}
		// Clipping keeps row press highlights inside the rounded corners.
		panel.clipToOutline = true
		// Taps on the panel's gaps are consumed here instead of reaching the dim view behind,
		// which would cancel.
		panel.isClickable = true

		if (!header.isNullOrEmpty()) {
			val hd = TextView(ctx)
			hd.text = header
			hd.setTextColor(Color.rgb(128, 128, 128))
			hd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
			hd.gravity = Gravity.CENTER
			val vp = viewerDp(ctx, 18f).toInt()
			hd.setPadding(viewerDp(ctx, 24f).toInt(), vp, viewerDp(ctx, 24f).toInt(), vp)
			// The header may wrap, so it is measured at full screen width to learn its height
			// before layout.
			val wSpec = View.MeasureSpec.makeMeasureSpec(ctx.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY)
			val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
			hd.measure(wSpec, hSpec)
			panel.addView(hd, LinearLayout.LayoutParams(-1, hd.measuredHeight))
			val dv = View(ctx)
			dv.setBackgroundColor(lineClr)
			panel.addView(dv, LinearLayout.LayoutParams(-1, 1))
			h += hd.measuredHeight + 1
		}

		for (i in titles.indices) {
			// Dividers go only between rows, so with rowH 168 px three titles add 3 * 168 + 2 =
			// 506.
			if (i > 0) {
				val dv = View(ctx)
				dv.setBackgroundColor(lineClr)
				panel.addView(dv, LinearLayout.LayoutParams(-1, 1))
				h += 1
			}
			panel.addView(row(ctx, titles[i], i, i == checked, titleClr, pressClr, danger, icons), LinearLayout.LayoutParams(-1, rowH))
			h += rowH
		}

		val g = View(ctx)
		g.setBackgroundColor(page)
		panel.addView(g, LinearLayout.LayoutParams(-1, gap))
		// Index -1 marks the cancel row, which skips the icon lookup and routes its tap to
		// onCancel.
		panel.addView(row(ctx, "取消", -1, false, titleClr, pressClr, danger, icons), LinearLayout.LayoutParams(-1, rowH))
		// The inset padding keeps the cancel row clear of the system bar and is counted in panelH.
		panel.setPadding(0, 0, 0, bottomInset)
		h += gap + rowH + bottomInset
		panelH = h

		addView(panel, LayoutParams(-1, -2, Gravity.BOTTOM))
		// The overlay consumes touches so views beneath it get none while it is shown.
		isClickable = true
	}

	private fun row(ctx: Context, title: String, index: Int, ticked: Boolean, titleClr: Int, pressClr: Int, danger: Set<Int>, icons: List<String>): View {
		val r = FrameLayout(ctx)
		r.background = StateListDrawable().apply {
			addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressClr))
			addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
		}
		
		val label = TextView(ctx)
		label.text = title
		label.setTextColor(if (index in danger) Color.rgb(250, 81, 81) else titleClr)
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
		label.gravity = Gravity.CENTER

		// A missing icon entry or the cancel row gives an empty name, which leads to a plain
		// centered label.
		val icon = if (index >= 0) (icons.getOrNull(index) ?: "") else ""
		if (icon.isNotEmpty()) {
			val line = LinearLayout(ctx)
			line.orientation = LinearLayout.HORIZONTAL
			line.gravity = Gravity.CENTER_VERTICAL
			val sz = viewerDp(ctx, 22f).toInt()
			// Passes the label's resolved color, red for danger rows.
			val ic = SheetIcon(ctx, icon, label.currentTextColor)
			val ip = LinearLayout.LayoutParams(sz, sz)
			ip.rightMargin = viewerDp(ctx, 10f).toInt()
			line.addView(ic, ip)
			line.addView(label, LinearLayout.LayoutParams(-2, -2))
			r.addView(line, LayoutParams(-2, -2, Gravity.CENTER))
		} else {
			r.addView(label, LayoutParams(-1, -1))
		}

		if (ticked) {
			val ck = ViewerCheck(ctx)
			val p = LayoutParams(viewerDp(ctx, 24f).toInt(), viewerDp(ctx, 24f).toInt(), Gravity.END or Gravity.CENTER_VERTICAL)
			p.rightMargin = viewerDp(ctx, 18f).toInt()
			r.addView(ck, p)
		}
		// The sheet closes first, and picked runs only after the exit animation ends.
		r.setOnClickListener { dismiss(if (index >= 0) ({ picked(index) }) else onCancel) }
		return r
	}

	fun show() {
		panel.translationY = panelH.toFloat()
		// As t goes from 0 to 1, translation moves from panelH to 0 and the dim fades in.
		anim = viewerAnim(300, { t -> panel.translationY = panelH * (1 - t); dim.alpha = t }) { anim = null }
	}

	fun dismiss(then: (() -> Unit)?) {
		// Repeated taps during the exit are ignored, so callbacks fire once.
		if (closing) return
		closing = true
		anim?.cancel()
		// Starting from the current offset lets a dismiss during show reverse smoothly; with
		// panelH 600 and fy 200, t = 0.5 gives 400.
		val fy = panel.translationY
		val fa = dim.alpha
		anim = viewerAnim(220, { t ->
			panel.translationY = fy + (panelH - fy) * t
			dim.alpha = fa * (1 - t)
		}) { (parent as? ViewGroup)?.removeView(this); onDismiss?.invoke(); then?.invoke() }
	}
}
