/*
 * A touch-driven image viewer that draws one bitmap at a scale and offset, and can overlay a
 * sharper tile decoded from the full-resolution source. Pinch, double-tap and one-finger drags all
 * change scale, transX and transY, then call clamp and invalidate. When a gesture or animation
 * ends, scheduleDetail debounces a tile request. requestDetail maps the viewport into source
 * pixels, loadRegion picks a sample size and calls regionLoader, and the callback installs the
 * tile only if detailSeq and bmp are unchanged. setImage and onSizeChanged run computeBase before
 * positioning, because base and maxS depend on view size.
 */
package uts.sdk.modules.quanovoPicker

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/*
 * 图片查看视图:支持双指缩放、双击切换缩放、平移;
 * 缩放低于合适大小或超过上限时回弹;只有图像超出视图时才能拖动。
 *
 * 渲染分两层:
 *  - base：整图底图，按当前缩放整体绘制；
 *  - detail：当放大超过整图像素密度时，仅按当前屏幕可视区域，把原图对应原生像素
 *    区域读进一块位图，叠加在底图上。平移/缩放结束后重新计算可视区域。
 */
class ZoomImageView(ctx: Context) : View(ctx) {

	/* 高清分块读取回调：对给定像素区域 r(原图坐标) 与采样率 sampleSize 读出对应位图，通过回调返回 */
	var regionLoader: ((Rect, Int, (Bitmap?) -> Unit) -> Unit)? = null

	/* 单击回调 */
	var onTap: (() -> Unit)? = null

	/* 为 false 时禁用缩放手势 */
	var zoomEnabled: Boolean = true

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

	private var bmp: Bitmap? = null
	private var scale: Float = 1f    // 当前缩放(对应 bmp 像素)
	private var base: Float = 1f     // 合适视图下的基础缩放
	private var maxS: Float = 3f
	/**
	 * Screen position of the bitmap's top-left corner, so bitmap point p is drawn at trans + p *
	 * scale.
	 */
	private var transX: Float = 0f
	private var transY: Float = 0f
	private val rect = RectF()

	// 超清细节层:当放大超过整图像素密度时叠加在可视区域上的高清块。
	// detailRect 为该块在底图像素坐标下的位置。
	private var detail: Bitmap? = null
	private val detailRect = RectF()
	/**
	 * Each request and each clear increments this, so a tile callback holding an older value is
	 * discarded instead of overwriting newer state.
	 */
	private var detailSeq: Int = 0
	/**
	 * One shared instance lets removeCallbacks cancel a pending request.
	 */
	private val detailRunnable = Runnable { requestDetail() }
	/** 原图原始像素尺寸(由调用方设置)；0 表示未知(无法做分块高清) */
	var fullW: Int = 0
	var fullH: Int = 0

	private var lastX = 0f
	private var lastY = 0f
	private var anim: ValueAnimator? = null

	private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
			// Returning false rejects the pinch, so onScale and onScaleEnd are not called for it.
			if (!zoomEnabled || bmp == null) return false
			parent?.requestDisallowInterceptTouchEvent(true)
			return true
		}
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
			return true
		}
		override fun onScaleEnd(detector: ScaleGestureDetector) {
			settle()
			scheduleDetail()
		}
	})

	private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
		override fun onDown(e: MotionEvent): Boolean = true
		override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
			onTap?.invoke()
			return true
		}
		override fun onDoubleTap(e: MotionEvent): Boolean {
			if (!zoomEnabled) return true
			toggleZoom(e.x, e.y)
			return true
		}
	})

	fun hasImage(): Boolean = bmp != null
	fun bitmap(): Bitmap? = bmp

	/**
	 * Fills out with the bitmap's current on-screen bounds; returns false when there is no image
	 * or its size is zero.
	 */
	fun displayRect(out: RectF): Boolean {
		val b = bmp ?: return false
		out.set(transX, transY, transX + b.width * scale, transY + b.height * scale)
		return out.width() > 0f && out.height() > 0f
	}

	/* 销毁超清细节层,释放位图与待办回调 */
	private fun clearDetail() {
		// Makes any in-flight loader callback stale before the bitmap is dropped.
		detailSeq++
		removeCallbacks(detailRunnable)
		val d = detail
		detail = null
		try { d?.recycle() } catch (e: Throwable) {}
	}

	/* 延迟触发一次超清分块读取(快速连续操作时只对最终停留做一次,避免反复解码) */
	fun scheduleDetail() {
		removeCallbacks(detailRunnable)
		// A 160 ms delay means a burst of calls produces one decode; with no loader, nothing is
		// posted.
		if (regionLoader != null) postDelayed(detailRunnable, 160)
	}

	/* 计算当前可视区域(原图坐标) → 读取对应高清块 */
	private fun requestDetail() {
		val b = bmp
		if (b == null || regionLoader == null || fullW <= 0 || fullH <= 0 || width <= 0 || height <= 0) return
		// For example, fullW 4000 over a 1000-pixel-wide bitmap gives px 4.
		val px = fullW.toFloat() / b.width   // 原图 px / 底图 px；>1 表示原图比底图更清晰
		// 原图不比底图清晰或未放大 → 无需细节层
		if (px <= 1.05f || scale <= 1.02f) { clearDetail(); invalidate(); return }
		// 当前屏幕可视区域映射回底图像素，再乘 px 得原图原生像素矩形
		val left = -transX / scale
		val top = -transY / scale
		val vis = RectF(left, top, (width - transX) / scale, (height - transY) / scale)
		// Returns when the image is entirely off screen.
		if (!vis.intersect(0f, 0f, b.width.toFloat(), b.height.toFloat())) return
		// Floors the start and ceils the end so the tile covers the viewport, then limits it to
		// the source bounds.
		val reg = Rect(
			maxOf(0, (vis.left * px).toInt()),
			maxOf(0, (vis.top * px).toInt()),
			minOf(fullW, Math.ceil((vis.right * px).toDouble()).toInt()),
			minOf(fullH, Math.ceil((vis.bottom * px).toDouble()).toInt())
		)
		if (reg.width() <= 0 || reg.height() <= 0) return
		val seq = ++detailSeq
		loadRegion(reg) { d ->
			// 已被新请求/换图取代 → 丢弃并回收
			if (seq != detailSeq || bmp !== b) { if (d != null) { try { d.recycle() } catch (e: Throwable) {} }; return@loadRegion }
			val old = detail
			detail = d
			// Stored in bitmap pixels by dividing by px, so onDraw places the tile with the same
			// transform as the bitmap.
			detailRect.set(reg.left / px, reg.top / px, reg.right / px, reg.bottom / px)
			invalidate()
			// The replaced tile is recycled only after the new one is set, so the next draw never
			// sees it.
			if (old != null && old !== d) { try { old.recycle() } catch (e: Throwable) {} }
		}
	}

	/* 按当前缩放算出采样率(2 的幂)，再交给 regionLoader 解码分块。 */
	private fun loadRegion(r: Rect, cb: (Bitmap?) -> Unit) {
		val load = regionLoader
		val b = bmp
		if (load == null || b == null) { return }
		val nat = fullW.toFloat() / b.width
		var s = 1
		// Largest power of two not above nat/scale: nat 4 and scale 1.5 give 2.67, so s is 2.
		while (s * 2 <= nat / scale) s *= 2
		// 单块像素上限：约 8M 像素，超出则采样率翻倍
		while (r.width().toLong() / s * (r.height().toLong() / s) > 8_000_000L) s *= 2
		load(r, s, cb)
	}

	fun setImage(b: Bitmap?, reset: Boolean) {
		val oldBmp = bmp
		// Identity check, so setting the same instance again keeps the tile.
		if (oldBmp !== b) clearDetail() // 换整图时丢弃旧超清细节层
		bmp = b
		// 超大图改用软件图层绘制，其余情况恢复默认图层
		val big = b != null && maxOf(b.width, b.height) > 4096
		if (big && layerType != LAYER_TYPE_SOFTWARE) {
			setLayerType(LAYER_TYPE_SOFTWARE, null)
		} else if (!big && layerType == LAYER_TYPE_SOFTWARE) {
			setLayerType(LAYER_TYPE_NONE, null)
		}
		// Without a size, fitting is deferred to onSizeChanged.
		if (b == null || width == 0 || height == 0) {
			invalidate()
			return
		}
		// For example, an old width of 1000 and a new width of 2000 give fx 0.5, so scale 0.4
		// becomes 0.2 and the on-screen width stays at 400.
		if (!reset && oldBmp != null && oldBmp.width > 0) {
			// 替换底图时按旧图/新图的宽度比修正 scale，使图像在屏幕上的大小不变
			val fx = oldBmp.width.toFloat() / b.width
			// 是否处于默认适合屏显示态(未主动缩放)
			val atDefault = Math.abs(scale - base) < base * 0.01f
			scale *= fx
			computeBase()
			if (atDefault) {
				// 默认显示态：重置到合适大小并居中
				scale = base
				resetPosition()
			} else {
				// 主动缩放态：保持当前缩放与位置，仅做钳位
				clamp()
			}
		} else {
			// 全新加载 → 合适大小并居中
			computeBase()
			scale = base
			resetPosition()
		}
		invalidate()
		scheduleDetail()
	}

	/**
	 * Any user zoom is discarded and the image is fitted again.
	 */
	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		if (bmp != null) {
			computeBase()
			scale = base
			resetPosition()
			invalidate()
			scheduleDetail()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		clearDetail()
	}

	/* 计算合适显示的基础缩放；比视图更细长的长图贴合屏宽而非整图放入 */
	private fun computeBase() {
		val b = bmp ?: return
		val vw = width.toFloat(); val vh = height.toFloat()
		if (vw <= 0f || vh <= 0f) return
		val bw = b.width.toFloat(); val bh = b.height.toFloat()
		val fitWidth = vw / bw         // 贴合屏宽的缩放
		val fitHeight = vh / bh        // 贴合屏高的缩放
		// For a 1000×5000 image in a 1080×1920 view, aspect 5 exceeds both 2.2 and 1.78, so base
		// is fitWidth 1.08 rather than 0.384.
		base = min(fitWidth, fitHeight).let { min ->
			val aspect = bh / bw
			val viewAspect = vh / vw
			if (aspect > 2.2f && aspect > viewAspect) fitWidth else min
		}
		// 缩放上限：取 3×base、2.5×贴宽缩放、2×原图像素密度中的最大值
		val natural = if (fullW > 0) fullW / bw else 1f
		// For example, base 0.5, fitWidth 0.5 and natural 4 give max(1.5, 1.25, 8) = 8.
		maxS = max(max(base * 3f, fitWidth * 2.5f), natural * 2f)
	}

	private fun resetPosition() {
		val b = bmp ?: return
		val dw = b.width * scale; val dh = b.height * scale
		transX = (width - dw) / 2f
		// Images taller than the view start at the top rather than centered.
		transY = if (dh > height) 0f else (height - dh) / 2f
	}

	/* 平移钳位:图像大于视口时不留空白;小于视口时居中 */
	private fun clamp() {
		val b = bmp ?: return
		val vw = width.toFloat(); val vh = height.toFloat()
		val dw = b.width * scale; val dh = b.height * scale
		// With vw 1080 and dw 2000, transX is kept within -920 to 0.
		transX = if (dw <= vw) (vw - dw) / 2f else min(0f, max(vw - dw, transX))
		transY = if (dh <= vh) (vh - dh) / 2f else min(0f, max(vh - dh, transY))
	}

	private fun canPan(): Boolean {
		val b = bmp ?: return false
		// A 1-pixel tolerance stops rounding from enabling a pan.
		return b.width * scale > width + 1f || b.height * scale > height + 1f
	}

	private fun zoomBy(factor: Float, fx: Float, fy: Float) {
		// 缩放范围：0.7×base 到 1.2×maxS，松手后由 settle 回弹
		val ceil = maxS * 1.2f
		val new = max(base * 0.7f, min(ceil, scale * factor))
		val f = new / scale
		// This keeps the screen point under the focus fixed: fx 500, transX 0 and f 2 give transX
		// -500.
		transX = fx - (fx - transX) * f
		transY = fy - (fy - transY) * f
		scale = new
		clamp()
		invalidate()
	}

	/* 缩放结束后:低于合适缩放则弹回 base,超过 maxS 弹回上限 */
	private fun settle() {
		if (scale < base) animateTo(base, width / 2f, height / 2f)
		else if (scale > maxS) animateTo(maxS, width / 2f, height / 2f)
	}

	private fun toggleZoom(fx: Float, fy: Float) {
		// A 5% tolerance treats a near-fit scale as fitted.
		if (scale > base * 1.05f) {
			animateTo(base, fx, fy)
		} else {
			val b = bmp ?: return
			// 双击放大到贴合屏宽;若贴宽缩放不超过 1.3×base 则放到 2.5×base;不超过 maxS
			val fitScale = width.toFloat() / b.width
			// A 3000×2000 image in a 1080×1920 view has base 0.36 and fitScale 0.36, which is not
			// above 0.468, so the target is 0.9.
			var target = if (fitScale > base * 1.3f) fitScale else base * 2.5f
			target = min(maxS, target)
			animateTo(target, fx, fy)
		}
	}

	private fun animateTo(target: Float, fx: Float, fy: Float) {
		anim?.cancel()
		// Each frame is computed from these start values, so errors do not accumulate across
		// frames.
		val s0 = scale; val tx0 = transX; val ty0 = transY
		val anim = ValueAnimator.ofFloat(0f, 1f)
		anim.duration = 260
		anim.interpolator = DecelerateInterpolator(1.6f)
		anim.addUpdateListener { va ->
			val t = va.animatedValue as Float
			val ns = s0 + (target - s0) * t
			val f = ns / s0
			scale = ns
			transX = fx - (fx - tx0) * f
			transY = fy - (fy - ty0) * f
			clamp()
			invalidate()
		}
		anim.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(a: Animator) {
				// 动画结束 → scale 已稳定 → 请求一次高清细节层
				scheduleDetail()
			}
		})
		this.anim = anim
		anim.start()
	}

	override fun onTouchEvent(e: MotionEvent): Boolean {
		try {
			// Both detectors see every event, and returning true consumes the whole stream.
			scaleDetector.onTouchEvent(e)
			gestures.onTouchEvent(e)
			when (e.actionMasked) {
				MotionEvent.ACTION_DOWN -> {
					anim?.cancel()
					lastX = e.x; lastY = e.y
					// The parent may intercept only while the image fits inside the view.
					parent?.requestDisallowInterceptTouchEvent(canPan())
				}
				MotionEvent.ACTION_POINTER_DOWN -> {
					parent?.requestDisallowInterceptTouchEvent(true)
				}
				MotionEvent.ACTION_MOVE -> {
					if (!scaleDetector.isInProgress && e.pointerCount == 1) {
						if (canPan()) {
							val dx = e.x - lastX
							val dy = e.y - lastY
							val prevX = transX
							transX += dx
							transY += dy
							clamp()
							invalidate()
							// 贴边后继续横向滑动 → 交还触摸事件给父容器
							if (abs(dx) > abs(dy) && abs(dx) > 1f && abs(transX - prevX) < 0.5f) {
								parent?.requestDisallowInterceptTouchEvent(false)
							}
						}
					}
					// This updates even during a pinch, so a pan that follows does not jump.
					lastX = e.x; lastY = e.y
				}
				MotionEvent.ACTION_POINTER_UP -> {
					// Tracks whichever of the first two pointers remains, so the drag continues
					// from it.
					val idx = if (e.actionIndex == 0) 1 else 0
					if (idx < e.pointerCount) { lastX = e.getX(idx); lastY = e.getY(idx) }
				}
				MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
					// During a pinch, onScaleEnd does the settling.
					if (!scaleDetector.isInProgress) settle()
					scheduleDetail()
				}
			}
		} catch (e: Throwable) {
			// 手势异常不外抛
		}
		return true
	}

	override fun onDraw(c: Canvas) {
		val b = bmp
		if (b == null || b.isRecycled) return
		try {
			// 底图按当前 trans/scale 整体绘制
			rect.set(transX, transY, transX + b.width * scale, transY + b.height * scale)
			c.drawBitmap(b, null, rect, paint)
			// 超清细节层叠加：按 detailRect 映射到当前屏幕位置
			val d = detail
			// The 1.02 threshold matches requestDetail, so a stale tile is hidden once zoomed back
			// out.
			if (d != null && !d.isRecycled && scale > 1.02f) {
				rect.set(
					transX + detailRect.left * scale,
					transY + detailRect.top * scale,
					transX + detailRect.right * scale,
					transY + detailRect.bottom * scale
				)
				c.drawBitmap(d, null, rect, paint)
			}
		} catch (e: Throwable) {
			// 偶发 drawBitmap 异常忽略
		}
	}
}
