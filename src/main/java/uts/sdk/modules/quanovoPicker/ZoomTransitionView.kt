/*
 * Draws a bitmap center-cropped into rect, which callers update. lerp interpolates rectangles for
 * that animation, and fitRect reproduces ZoomImageView's fit rule and placement.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min

/*
 * 缩放过渡用的视图:
 *  - 承载一张位图;
 *  - 按当前给定的目标矩形绘制:以 CENTER_CROP 取源中心裁剪,不拉伸;
 *  - 矩形由外部设置。
 */
class ZoomTransitionView(ctx: Context) : View(ctx) {

	var bmp: Bitmap? = null
	val rect = RectF()

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
	private val src = Rect()

	override fun onDraw(c: Canvas) {
		val b = bmp
		if (b == null || b.isRecycled || rect.width() <= 0f || rect.height() <= 0f) return
		try {
			// CENTER_CROP:在源中心取与目标矩形等比的子区域
			val bw = b.width
			val bh = b.height
			val dstAspect = rect.width() / rect.height()
			var sw = bw
			// A 1000×800 bitmap into a 200×100 rect gives a 1000×500 source strip from y 150 to
			// 650.
			var sh = (bw / dstAspect).toInt()
			if (sh > bh) {
				sh = bh
				sw = (bh * dstAspect).toInt()
			}
			// Keeps the source non-empty for extreme aspect ratios.
			sw = max(1, sw)
			sh = max(1, sh)
			src.set((bw - sw) / 2, (bh - sh) / 2, (bw - sw) / 2 + sw, (bh - sh) / 2 + sh)
			c.drawBitmap(b, src, rect, paint)
		} catch (e: Throwable) {
			// 绘制异常忽略
		}
	}

	companion object {
		/**
		 * t 0 yields a and t 1 yields b; values outside that range extrapolate.
		 */
		fun lerp(a: RectF, b: RectF, t: Float, out: RectF) {
			out.set(
				a.left + (b.left - a.left) * t,
				a.top + (b.top - a.top) * t,
				a.right + (b.right - a.right) * t,
				a.bottom + (b.bottom - a.bottom) * t
			)
		}

		/* 贴合 w×h 的"适合"矩形(与 ZoomImageView 的基础缩放一致) */
		fun fitRect(bw: Float, bh: Float, w: Float, h: Float, out: RectF) {
			// Invalid input yields the whole w×h area.
			if (bw <= 0f || bh <= 0f || w <= 0f || h <= 0f) { out.set(0f, 0f, w, h); return }
			val fitWidth = w / bw
			val fitHeight = h / bh
			val fitWhole = min(fitWidth, fitHeight)
			val aspect = bh / bw; val viewAspect = h / w
			val s = if (aspect > 2.2f && aspect > viewAspect) fitWidth else fitWhole
			val dw = bw * s; val dh = bh * s
			val l = (w - dw) / 2f
			// Like resetPosition, this top-aligns tall content and centers the rest.
			val t = if (dh > h) 0f else (h - dh) / 2f
			out.set(l, t, l + dw, t + dh)
		}
	}
}
