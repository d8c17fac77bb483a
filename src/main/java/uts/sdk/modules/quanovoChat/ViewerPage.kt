/*
 * Shows one image or video at a fixed page size, fits it to the page by its aspect ratio, and lets
 * gestures pinch-zoom, pan and fling it inside computed bounds. Images show a cached or thumbnail
 * bitmap first and then the full bitmap; an original is asked of the host through onResolve, and
 * its address comes back through applyUpdate. Video runs on a MediaPlayer drawing into a
 * TextureView: a ticker samples progress, a watchdog calls fail after 20 s without progress, and
 * fail, requestUrl and applyVideoUrl form a loop that re-resolves the address until the retry
 * limit. restState, bubbleState, nowState, applyState and endFly interpolate scale, offset, clip
 * and corner radius for page transitions. Work runs on the main looper, and release must come
 * last, after which many entry points return early.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.OverScroller
import android.widget.TextView
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 单页：图片 + 视频渲染面板。
 * 尺寸（pageW/pageH）由外部给定。
 */
class ViewerPage(ctx: Context, val item: ViewerItem, private val pageW: Int, private val pageH: Int) :
	FrameLayout(ctx) {

	/**
	 * Carries no payload, so listeners re-read isPlaying, livePlaying, originalButtonText and the
	 * other getters after each call.
	 */
	var onState: (() -> Unit)? = null
	var onTick: (() -> Unit)? = null      // 进度/时长/缓冲有变化
	/**
	 * Gets a user-facing message for image, original and live failures; video failures show the
	 * inline errorText instead.
	 */
	var onFail: ((String) -> Unit)? = null
	var onEnded: (() -> Unit)? = null
	/**
	 * The kind passed is "video", "download" or "original"; the answer comes back later as a "url"
	 * field in applyUpdate. While null, the original button is hidden and a video failure goes
	 * straight to showError.
	 */
	var onResolve: ((String) -> Unit)? = null   // 向宿主请求 video / download / original 的地址

	// ---- 图片 / 缩放平移 ----
	private val image = ImageView(ctx)
	private val spinner = UploadRing(ctx)
	private val percentText = TextView(ctx)
	// 媒体层：图片/视频同级放这里
	val stage = FrameLayout(ctx)
	// 消息体是否给了宽高；没给时以解码图/视频的实际宽高为准
	private val aspectFromItem = item.width > 0.0 && item.height > 0.0
	/**
	 * Zero means no ratio is known yet, and layoutFit then treats the media as square.
	 */
	private var aspectW = if (aspectFromItem) item.width else 0.0
	private var aspectH = if (aspectFromItem) item.height else 0.0
	/**
	 * Unscaled layout size of image and texture; zoom changes only their scale and translation,
	 * never this size.
	 */
	private var fitW = pageW
	private var fitH = pageW                  // 默认正方形，拿到比例后再定
	// 超长图模式：高 > 3 倍宽的图片，铺满宽、默认顶对齐
	private var longMode = false
	var livePlaying = false
		private set
	/**
	 * Reports intent rather than MediaPlayer state, so it stays true while preparing, buffering or
	 * resolving.
	 */
	fun isPlaying(): Boolean { return wantPlay && !failed }
	private var zoomScale = 1f
	private var translateX = 0f
	private var translateY = 0f
	/**
	 * Set by the host; setBitmap and the video-size listener skip layoutFit while it is true, and
	 * the first-frame fade-in is left to endFly.
	 */
	var busy = false                         // 转场期间：不重排、不淡入视频
	private var downloadAsked = false        // 已请求过 download 地址
	private val scroller = OverScroller(ctx) // fling 惯性
	private var flinging = false
	/**
	 * Written by applyState and read by the image's outline provider, so both share the same box.
	 */
	private val clip = Rect()                // 转场飞行时的裁剪框
	private var flyRadius = 0f               // 飞行间当前圆角（outline 用）

	// ---- 视频 ----
	private var player: MediaPlayer? = null
	private var surface: Surface? = null
	private var texture: TextureView? = null
	private var prepared = false
	private var firstFrame = false            // 出首帧后才显示画面
	private var buffering = false             // MediaPlayer 报告缓冲中
	private var wantPlay = false
	private var failed = false
	private var focused = false
	/**
	 * Updated by the ticker while playing, and set directly by seekEnd and by the seek back to the
	 * resume point.
	 */
	var positionMs = 0
		private set
	private var durationMs = 0
	var bufferedFraction = 0f
		private set
	/**
	 * Restart point after a failure or after a seekEnd that arrives before the player is ready.
	 */
	private var resumeAt = 0
	/**
	 * Raised by each requestUrl; fail shows the error once it reaches 3, and the ticker clears it
	 * after 5 s of steady play.
	 */
	private var retries = 0
	private var recoveredAt = 0
	/**
	 * True from requestUrl until applyVideoUrl or resolveTimeout; fail ignores errors in this
	 * window.
	 */
	private var resolving = false
	/**
	 * Set by scrub and cleared by seekEnd; while set the ticker keeps positionMs still and the
	 * watchdog does not count time.
	 */
	private var seeking = false
	private var released = false
	// 首次起播的首帧同步：起点、是否进行中、是否在等回起点的 seek
	private var syncAt = 0
	private var syncStart = false
	private var syncSeek = false

	/**
	 * Every timer runnable below is posted here, so release can remove them all in one place.
	 */
	private val main = Handler(Looper.getMainLooper())
	/**
	 * Posted with a delay, so short loads finish before the ring is ever shown.
	 */
	private val showSpinner = Runnable {
		if (!released) { spinner.visibility = View.VISIBLE; updatePercent() }
	}
	/**
	 * Fires 1.5 s after a first start with no rendered frame and only restores volume.
	 */
	private val syncFallback = Runnable { finishSync(player, false) }

	// ---- 播放防护：追进度 + 看门狗 ----
	private var lastPos = -1          // 上次采样的 currentPosition，增长才算播放
	private var lastAdvance = 0L      // 最近一次真实推进的 uptimeMillis
	private var lastError = ""        // 最近错误：what/extra、异常类名或超时
	private var videoUrl = item.url   // 实际用于播放的地址（默认 item.url，可被解析结果替换）

	// ---- 原图/原视频状态 ----
	private var hasOriginal = false       // 已显示原图
	/**
	 * Moves 0→1 in requestOriginal, 1→2 on progress or on an image url, 2→3 on a decoded original,
	 * and back to 0 on failure or timeout.
	 */
	private var originalPhase = 0         // 0 未请求 1 请求中 2 下载中 3 已完成
	private var originalProgress = 0f     // 下载进度 0~1
	private var downloadProgress = -1f   // 视频下载进度；<0 表示不在下载
	/**
	 * Cancel handle from ViewerImages.download; invoked before a new download starts and on
	 * release.
	 */
	private var originalCancel: (() -> Unit)? = null
	/**
	 * Acts only if the host never answered; progress or a url must remove it first, otherwise a
	 * live request would be reset.
	 */
	private val originalTimeout = Runnable {
		if (originalPhase == 1) {
			originalPhase = 0
			onState?.invoke()
			onFail?.invoke("原图加载失败，请重试")
		}
	}

	// ---- 控件 ----
	private val playButton = ViewerPlayButton(ctx)
	private val errorText = TextView(ctx)
	var controlsAlphaNow = 1f                 // 控件当前透明度
		private set

	// ============================================================
	//  构建
	// ============================================================
	init {
		// Children may then draw beyond this page while scaled or moved, for example during a fly
		// transition.
		setClipChildren(false)
		addView(stage, FrameLayout.LayoutParams(-1, -1))
		image.scaleType = ImageView.ScaleType.CENTER_CROP
		// Reads clip and flyRadius each time, so applyState must call invalidateOutline after
		// changing them.
		image.outlineProvider = object : ViewOutlineProvider() {   // 飞行时的圆角由 outline 给
			override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(clip, flyRadius) }
		}
		stage.addView(image, FrameLayout.LayoutParams(fitW, fitH, Gravity.CENTER))
		spinner.visibility = View.GONE
		addView(spinner, FrameLayout.LayoutParams(dp(ctx, 38f), dp(ctx, 38f), Gravity.CENTER))
		percentText.setTextColor(Color.argb(217, 255, 255, 255))   // 白 0.85，转圈下方
		percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
		percentText.setFontFeatureSettings("tnum")
		percentText.visibility = View.GONE
		addView(percentText, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER).apply { topMargin = dp(ctx, 34f) })
		// Must run before layoutFit so the texture gets the same fitted size as the image.
		if (item.video) buildVideo(ctx)
		layoutFit()
	}

	/**
	 * Last percent passed to the spinner; −1 means none yet, so only the first setProgress call
	 * gets true as its second argument.
	 */
	private var ringShown = -1

	// ============================================================
	//  缩放平移（只 scale/translate + 限位）
	// ============================================================
	/** 总时长(ms)，播放器未给时用 item.duration */
	val totalMs: Int get() {
		// Example: item.duration 12.5 with no player duration gives 12500.
		if (durationMs > 0) return durationMs
		return (item.duration * 1000).toInt()
	}

	/** 适配：按原比例完整显示；超长图铺满宽。 */
	private fun layoutFit() {
		// Page 1080×2340 (vr 2.17): a 1000×800 image (ar 0.8) gets 1080×864; 1000×3000 (ar 3) is
		// taller than the page and gets 780×2340; 1000×4000 (ar 4) is long mode and gets
		// 1080×4320.
		val ar = if (aspectW > 0 && aspectH > 0) aspectH / aspectW else 1.0   // h/w
		val vr = pageH.toDouble() / Math.max(1, pageW)
		longMode = !item.video && ar > 3                                       // 超长图（h>3w）；视频不用
		if (longMode || ar <= vr) {            // 宽顶满
			fitW = pageW; fitH = Math.max(1, (fitW * ar).toInt())
		} else {                              // 比视口更高：高顶满视口、宽=高/ar
			fitH = pageH; fitW = Math.max(1, (fitH / ar).toInt())
		}
		// Pivots at the centre make scale grow about the centre, which maxX and maxY assume.
		for (v in listOfNotNull(image, texture)) {
			val lp = v.layoutParams as FrameLayout.LayoutParams
			lp.width = fitW; lp.height = fitH; v.layoutParams = lp
			v.pivotX = fitW / 2f; v.pivotY = fitH / 2f
		}
		// Any relayout discards user zoom, so callers skip it while zoomed or dragged.
		zoomScale = 1f; translateX = 0f; translateY = initialTy(); applyZoom()
	}

	/**
	 * Half the overflow on each side; e.g. fitH 4320 on a 2340 page gives maxY(1) = 990, and
	 * initialTy shifts down by 990 so the image top meets the page top.
	 */
	private fun maxX(scale: Float): Float = Math.max(0f, (fitW * scale - pageW) / 2f)
	private fun maxY(scale: Float): Float = Math.max(0f, (fitH * scale - pageH) / 2f)
	private fun initialTy(): Float = if (longMode) maxY(1f) else 0f   // 长图默认顶对齐
	private fun applyLimit(v: Float, lim: Float): Float = max(-lim, min(lim, v))

	private fun applyZoom() {
		for (v in listOfNotNull(image, texture)) {
			v.scaleX = zoomScale; v.scaleY = zoomScale
			v.translationX = translateX; v.translationY = translateY
		}
	}

	// ============================================================
	//  缩放平移 API
	// ============================================================
	fun hasImage(): Boolean { return image.drawable != null }
	/**
	 * The 1.01 margin absorbs float drift left by animations.
	 */
	fun zoomed(): Boolean { return zoomScale > 1.01f }
	fun canPan(): Boolean { return maxX(zoomScale) > 0f || maxY(zoomScale) > 0f }
	/** 只在图片未放大且已显示到顶部时允许下拉。 */
	fun canPullDown(): Boolean { return zoomScale <= 1.01f && translateY >= maxY(zoomScale) - 1f }

	/** 平移一帧（夹在边界内）。返回水平方向越过边界的像素。 */
	fun panBy(dx: Float, dy: Float): Float {
		// Example: maxX 100, translateX 80, dx 50 gives nx 130, clamped to 100, and returns 30 for
		// the pager to use.
		val nx = translateX + dx
		translateX = applyLimit(nx, maxX(zoomScale))
		translateY = applyLimit(translateY + dy, maxY(zoomScale))
		applyZoom()
		return nx - translateX   // 超出左右边界的 dx（正=向右超出）
	}

	/** fling 惯性平移：按 vx/vy（px/s）在限位内滑行；速度太小不滑。 */
	fun fling(vx: Float, vy: Float) {
		val mx = maxX(zoomScale); val my = maxY(zoomScale)
		// Nothing to scroll when neither axis overflows.
		if (mx <= 0f && my <= 0f) return
		if (hypot(vx.toDouble(), vy.toDouble()) < viewerDp(context, 80f)) return
		scroller.forceFinished(true)
		// Bounds are the pan limits and this overload has no overscroll, so the fling stops at the
		// edges.
		scroller.fling(translateX.toInt(), translateY.toInt(), vx.toInt(), vy.toInt(),
			(-mx).toInt(), mx.toInt(), (-my).toInt(), my.toInt())
		// Removing first keeps a single flingStep chain running.
		flinging = true; removeCallbacks(flingStep); postOnAnimation(flingStep)
	}

	/**
	 * Each frame copies the scroller position and reposts until the scroller ends or cancelAnim
	 * clears flinging.
	 */
	private val flingStep = object : Runnable {
		override fun run() {
			if (!flinging) return
			if (scroller.computeScrollOffset()) {
				translateX = scroller.currX.toFloat(); translateY = scroller.currY.toFloat()
				applyZoom()
				postOnAnimation(this)
			} else { flinging = false; }
		}
	}

	/** 以焦点缩放：保持焦点不动，再加平移变化量。 */
	fun zoomAround(factor: Float, fx: Float, fy: Float, pdx: Float, pdy: Float) {
		// The wider 0.6–5.5 range lets a pinch overshoot; settleZoom brings it back to 1–4.
		// Example: scale 1, factor 2, focus 200 px right of centre, translateX 0 gives translateX
		// −200, so the point under the fingers stays put.
		val ns = (zoomScale * factor).coerceIn(0.6f, 5.5f)
		val k = ns / zoomScale
		val cx = fx - pageW / 2f; val cy = fy - pageH / 2f
		translateX = cx - (cx - translateX) * k + pdx
		translateY = cy - (cy - translateY) * k + pdy
		zoomScale = ns
		applyZoom()
	}

	/** 松手结算：过小弹回 1，过大收回 4，并把平移夹回边界。返回是否有动画在进行。 */
	fun settleZoom(): Boolean {
		// A running animation counts as in progress.
		if (zoomAnim != null) return true
		// Example: scale 5 settles to 4, so k is 0.8 and the translation shrinks by 0.8 before
		// clamping to the new limits.
		val target = zoomScale.coerceIn(1f, 4f)
		val k = target / zoomScale
		val tx = applyLimit(translateX * k, maxX(target))
		val ty = applyLimit(translateY * k, maxY(target))
		// Already settled within tolerance: no animation is started.
		if (abs(target - zoomScale) < 0.001f && abs(tx - translateX) < 0.5f && abs(ty - translateY) < 0.5f) return false
		animateTo(target, tx, ty)
		return true
	}

	/** 双击：放大到 2.5，或缩回 1。 */
	fun toggleZoom(fx: Float, fy: Float) {
		if (item.video) return   // 视频不缩放
		cancelAnim()
		if (zoomScale > 1.01f) {                 // 缩回：保持上下的相对位置
			// Dividing by the scale keeps the relative vertical position, so a long image zooms
			// out near where it was read.
			animateTo(1f, 0f, applyLimit(translateY / zoomScale, maxY(1f)))
		} else {                                 // 放大：焦点放大并夹平移限位
			// Same focus maths as zoomAround, but clamped at the target scale so it does not
			// expose empty space.
			val s = 2.5f; val cx = fx - pageW / 2f; val cy = fy - pageH / 2f
			val k = s / zoomScale
			animateTo(s, applyLimit(cx - (cx - translateX) * k, maxX(s)),
				applyLimit(cy - (cy - translateY) * k, maxY(s)))
		}
	}

	private var zoomAnim: ValueAnimator? = null
	/**
	 * Captures the start values and interpolates all three over 300 ms; the trailing block clears
	 * zoomAnim so settleZoom stops reporting a running animation.
	 */
	private fun animateTo(s: Float, tx: Float, ty: Float) {
		cancelAnim()
		val fs = zoomScale; val ftx = translateX; val fty = translateY
		zoomAnim = viewerAnim(300L, {
			zoomScale = fs + (s - fs) * it; translateX = ftx + (tx - ftx) * it; translateY = fty + (ty - fty) * it
			applyZoom()
		}) { zoomAnim = null }
	}

	/**
	 * Also stops any fling so it cannot overwrite the animated or reset translation.
	 */
	fun cancelAnim() { zoomAnim?.cancel(); zoomAnim = null; if (flinging) { flinging = false; scroller.forceFinished(true); removeCallbacks(flingStep) } }

	/** 离开本页：复位缩放，暂停视频，停实况。 */
	fun leave() {
		cancelAnim()
		// Long images return to top alignment, others to centre.
		zoomScale = 1f; translateX = 0f; translateY = initialTy()   // 长图归位顶对齐，普通图居中
		applyZoom(); pause(); stopLive()
	}

	// ============================================================
	//  实况：在图片上叠一层播放 live 视频，结束回落静帧
	// ============================================================
	/** 收到 live 地址：停掉旧的并开播 */
	fun playLive(url: String) {
		// Ignored after release, for video items, for items that are not live, and for empty urls.
		if (released || item.video || !item.live || url.isEmpty()) return
		stopLive()
		livePlaying = true
		// A new TextureView per call; the liveTexture === tv check drops a surface that arrives
		// after stopLive or a newer playLive.
		val tv = TextureView(context)
		// Transparent until the first rendered frame, so the still image stays visible.
		tv.alpha = 0f
		tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
			override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
				if (!livePlaying || liveTexture !== tv) return
				val mp = MediaPlayer(); livePlayer = mp
				try {
					liveSurface = Surface(st)
					mp.setSurface(liveSurface)
					mp.setDataSource(if (ViewerImages.isRemote(url)) url else url.removePrefix("file://"))
					// Identity checks make callbacks from a replaced or released player do
					// nothing.
					mp.setOnPreparedListener({ ready -> if (livePlayer === ready) ready.start() })
					mp.setOnInfoListener { _, what, _ ->
						if (livePlayer === mp && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
							tv.animate().alpha(1f).setDuration(120).start()
						false
					}   // 有首帧才淡入
					mp.setOnCompletionListener { if (livePlayer === mp) stopLive() }
					// Returning true marks the error handled, so MediaPlayer does not also fire
					// completion.
					mp.setOnErrorListener { _, _, _ -> if (livePlayer === mp) { stopLive(); onFail?.invoke("实况播放失败") }; true }
					mp.prepareAsync()
				} catch (e: Throwable) { stopLive(); onFail?.invoke("实况播放失败") }
			}
			override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
			// Returning true lets the TextureView free its SurfaceTexture; liveSurface itself is
			// released in stopLive.
			override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
			override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
		}
		liveTexture = tv
		// Added after the image, so it draws above it at the current fitted size.
		stage.addView(tv, FrameLayout.LayoutParams(fitW, fitH, Gravity.CENTER))
		onState?.invoke()
	}

	private var liveTexture: TextureView? = null
	private var livePlayer: MediaPlayer? = null
	private var liveSurface: Surface? = null

	/** 停实况（淡出后移除，回落到静帧） */
	fun stopLive() {
		// Notify only on a real change, since stopLive also runs from leave and before each
		// playLive.
		val wasPlaying = livePlaying
		livePlaying = false
		livePlayer?.let { try { it.release() } catch (_: Throwable) {} }
		livePlayer = null
		liveSurface?.release(); liveSurface = null
		liveTexture?.let { tv ->
			tv.animate().cancel()   // 先取消进行中的淡入
			// The view is removed only after the fade, but liveTexture is cleared at once so a new
			// playLive builds its own view.
			tv.animate().alpha(0f).setDuration(120).withEndAction { stage.removeView(tv) }.start()
		}
		liveTexture = null
		if (wasPlaying) onState?.invoke()   // 仅在播时才通知
	}

	// ============================================================
	//  转场状态
	// ============================================================
	fun restState(): ViewState {
		// Unscaled, full clip, no radius, with long images top-aligned.
		return ViewState(1f, 0f, initialTy(), 0f, 0f, fitW.toFloat(), fitH.toFloat(), 0f)  // 长图顶对齐
	}

	/** 与源图框 r 对齐的状态：铺满框，超出部分用裁剪框裁掉，圆角 radius。 */
	fun bubbleState(r: Rect, radius: Float): ViewState {
		// Example: fit 1080×864, r 200×200 gives sc max(0.185, 0.231) = 0.231, hw = hh = 864, clip
		// 108,0–972,864: a centred square crop that fills r.
		val sc = max(r.width().toFloat() / fitW, r.height().toFloat() / fitH)   // 铺满框
		val hw = r.width() / sc; val hh = r.height() / sc
		return ViewState(sc, r.exactCenterX() - pageW / 2f, r.exactCenterY() - pageH / 2f,
			(fitW - hw) / 2f, (fitH - hh) / 2f, (fitW + hw) / 2f, (fitH + hh) / 2f, radius)
	}

	fun nowState(): ViewState {
		// Folds the stage's own scale and offset (e.g. from a drag) into one state, so a
		// transition can start from what is on screen.
		val ps = stage.scaleX
		val cb = image.clipBounds
		return ViewState(zoomScale * ps, translateX * ps + stage.translationX,
			translateY * ps + stage.translationY,
			cb?.left?.toFloat() ?: 0f, cb?.top?.toFloat() ?: 0f,
			cb?.right?.toFloat() ?: fitW.toFloat(), cb?.bottom?.toFloat() ?: fitH.toFloat(), 0f)
	}

	/**
	 * Called after nowState has taken over the stage offset, so it is not applied twice.
	 */
	fun resetStage() { stage.translationX = 0f; stage.translationY = 0f; stage.scaleX = 1f; stage.scaleY = 1f }

	/** 按 a→b 的插值 t 应用到本页（缩放位移 + 裁剪 + 圆角）。 */
	fun applyState(a: ViewState, b: ViewState, t: Float) {
		zoomScale = a.scale + (b.scale - a.scale) * t
		translateX = a.tx + (b.tx - a.tx) * t
		translateY = a.ty + (b.ty - a.ty) * t
		applyZoom()
		// 裁剪框插值
		clip.set((a.clipLeft + (b.clipLeft - a.clipLeft) * t).toInt(), (a.clipTop + (b.clipTop - a.clipTop) * t).toInt(),
			(a.clipRight + (b.clipRight - a.clipRight) * t).toInt(), (a.clipBottom + (b.clipBottom - a.clipBottom) * t).toInt())
		// clipBounds uses the view's own unscaled coordinates, matching the fitW/fitH box.
		image.clipBounds = clip
		// outline 在未缩放的坐标系里：半径先除以缩放
		val r = (a.radius + (b.radius - a.radius) * t); val z = zoomScale
		// Example: radius 12 at scale 0.231 becomes 52 unscaled px, which shows as 12 px on
		// screen.
		flyRadius = if (z > 0f) r / z else 0f
		image.clipToOutline = r > 0.5f; image.invalidateOutline()   // 圆角 > 0.5 才裁
	}

	fun endFly() {
		// Drops the fly crop so the full image shows at rest.
		image.clipBounds = null; image.clipToOutline = false; flyRadius = 0f   // 释放裁剪
		// 转场结束且已出首帧：淡入视频画面
		if (firstFrame && player != null) texture?.animate()?.alpha(1f)?.setDuration(150)?.start()
	}

	/**
	 * Cancels a running fade first so it cannot bring the surface back.
	 */
	fun hideVideoSurface() { texture?.animate()?.cancel(); texture?.alpha = 0f }

	// ============================================================
	//  图片加载（先缩略图，后原图）
	// ============================================================
	fun startLoading() {
		// 图片：命中内存缓存直接显示；视频不加载 url 图
		val low = if (item.video) "" else if (item.url.isNotEmpty()) item.url else item.thumb
		// A cache hit counts as the full image, which sets hasOriginal and skips the thumbnail and
		// full load below.
		if (low.isNotEmpty()) ViewerImages.cached(low)?.let { setBitmap(it, true) }
		// 原图未就绪前先显示缩略图
		if (!hasOriginal && item.thumb.isNotEmpty()) {
			val thumb = item.thumb
			// If the loader gives nothing for a local thumbnail, ViewerImages.load is tried as a
			// second source.
			ChatImages.load(thumb, dp(context, 150f)) { t ->
				if (!released && !hasOriginal) {
					if (t != null) setBitmap(t, false)
					else if (ViewerImages.isLocal(thumb)) ViewerImages.load(context, thumb) { lt -> if (lt != null && !released && !hasOriginal) setBitmap(lt, false) }
				}
			}
		}
		if (low.isEmpty()) return
		if (hasOriginal) return   // 已显示原图，不再加载
		main.postDelayed(showSpinner, 350)   // 350ms 后仍未加载完才显示转圈
		ViewerImages.load(context, low) {
			main.removeCallbacks(showSpinner)
			spinner.visibility = View.GONE
			// originalPhase == 3 时已换成原图，不再覆盖
			if (it != null && !released && originalPhase != 3) setBitmap(it, true)
			else if (it == null && !released && image.drawable == null) onFail?.invoke("图片加载失败，请重试")   // 一张图都没有时提示失败
		}
	}

	/**
	 * orig=true marks hasOriginal. The ratio comes from the bitmap only when the item has none,
	 * and only from a full image or when no ratio exists yet, so a thumbnail can set it but cannot
	 * override it. Relayout needs a change over 0.01 and no transition, zoom or stage drag.
	 */
	private fun setBitmap(bmp: Bitmap, orig: Boolean) {
		image.setImageBitmap(bmp)
		if (orig) { hasOriginal = true }
		if (!aspectFromItem && bmp.width > 0 && bmp.height > 0 && (orig || aspectW <= 0)) {
			val was = aspectW > 0; val oldAr = if (was) aspectH / aspectW else 0.0
			aspectW = bmp.width.toDouble(); aspectH = bmp.height.toDouble()
			if (!was || abs(bmp.height.toDouble() / bmp.width - oldAr) > 0.01)
				if (!busy && zoomScale <= 1.01f && stage.translationY == 0f) layoutFit()
		}
	}

	// ============================================================
	//  原图按钮 + 下载进度
	// ============================================================
	/** 原图/原视频按钮文案：显示大小或下载进度；无按钮时返回 null */
	fun originalButtonText(): String? {
		// Null hides the button. Example size 3,500,000: an image reads "3.3M", a video "3MB"; 500
		// gives max(1, 0) = 1, i.e. "1K".
		if (!item.original || item.originalSize <= 0 || originalPhase == 3) return null
		if (onResolve == null) return null
		val sz = item.originalSize
		if (item.video) return when (originalPhase) {
			1 -> "正在加载原视频…"
			else -> "查看原视频 " + (if (sz >= 1048576) "${Math.round(sz / 1048576)}MB" else "${max(1, Math.round(sz / 1024).toInt())}KB")
		}
		return when (originalPhase) {
			1, 2 -> "${(originalProgress * 100).toInt()}%"
			else -> {
				val s = if (sz >= 1048576) String.format("%.1fM", sz / 1048576) else "${max(1, Math.round(sz / 1024).toInt())}K"
				"查看原图($s)"
			}
		}
	}

	/**
	 * Only starts from phase 0, so repeated taps do not send duplicate requests; the 20 s timeout
	 * covers a host that never replies.
	 */
	fun requestOriginal() {
		val cb = onResolve ?: return
		if (originalPhase != 0) return
		originalPhase = 1; originalProgress = 0f
		onState?.invoke()
		cb.invoke("original")
		main.removeCallbacks(originalTimeout); main.postDelayed(originalTimeout, 20000)
	}

	/** 宿主推送的更新：下载进度、实况地址、解析出的 url */
	fun applyUpdate(data: JSONObject) {
		if (released) return
		// Image progress counts only while an original request is pending, and moves it to phase
		// 2.
		if (data.has("progress") && !item.video) {          // 图片原图下载进度
			if (originalPhase == 1 || originalPhase == 2) {
				val raw = data.optDouble("progress", 0.0)
				// NaN is treated as 0 and the value is clamped to 0–1.
				val p = (if (raw.isNaN()) 0.0 else raw).toFloat().coerceIn(0f, 1f)
				main.removeCallbacks(originalTimeout)   // 有进度即活着，别让 20s 兜底判超时
				originalPhase = 2; originalProgress = p
				onState?.invoke()
			}
		}
		if (data.has("progress") && item.video && resolving) {   // 视频下载进度：转圈上显示百分比
			val raw = data.optDouble("progress", 0.0)
			val p = (if (raw.isNaN()) 0.0 else raw).toFloat().coerceIn(0f, 1f)
			// Taking the max keeps the ring from moving backwards.
			downloadProgress = max(downloadProgress, p)
			// Each progress message extends the resolve timeout to 30 s.
			main.removeCallbacks(resolveTimeout); main.postDelayed(resolveTimeout, 30000)
			// Shows the ring at once instead of waiting for the 300 ms delay.
			if (wantPlay && spinner.visibility != View.VISIBLE) { main.removeCallbacks(showSpinner); spinner.visibility = View.VISIBLE }
			updatePercent()
		}
		if (data.optBoolean("waiting") && item.video && resolving) {   // 宿主仍在等待：超时续到 15s
			main.removeCallbacks(resolveTimeout); main.postDelayed(resolveTimeout, 15000)
		}
		// 有实况地址：播实况
		if (data.has("liveUrl")) { playLive(data.optString("liveUrl", "")); return }
		// The isNull check stops a JSON null from being read as the text "null".
		val url = if (data.isNull("url")) "" else data.optString("url", "")
		if (url.isEmpty()) return
		// 原视频地址到达：原视频请求完成
		if (item.video && originalPhase == 1) { main.removeCallbacks(originalTimeout); originalPhase = 3; onState?.invoke() }
		if (item.video) { applyVideoUrl(url); return }
		// 图片：url 为原图地址
		if (originalPhase == 1 || originalPhase == 2) downloadOriginal(url)
	}

	/** 下载原图并替换显示；失败回到未请求状态。 */
	private fun downloadOriginal(url: String) {
		main.removeCallbacks(originalTimeout)
		// Cancels any earlier download so only one writes progress.
		originalCancel?.invoke()
		originalPhase = 2
		onState?.invoke()
		originalCancel = ViewerImages.download(context, url, { p ->
			if (released || originalPhase != 2) return@download
			originalProgress = max(originalProgress, p)
			onState?.invoke()
		}) { bmp ->
			originalCancel = null
			if (released) return@download
			if (bmp == null) {
				originalPhase = 0
				onState?.invoke()
				onFail?.invoke("原图加载失败，请重试")
				return@download
			}
			setBitmap(bmp, true)
			originalPhase = 3
			onState?.invoke()
		}
	}

	// ============================================================
	//  视频
	// ============================================================
	private fun buildVideo(ctx: Context) {
		texture = TextureView(ctx)
		texture!!.alpha = 0f   // 初始透明，露出下面的 image；首帧后淡入到 1
		texture!!.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
			override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
				val s = Surface(st); surface = s
				// The surface may appear before or after the player exists; startPlayer attaches
				// it in the other case.
				try { player?.setSurface(s) } catch (_: Throwable) {}
			}
			override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
			override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
				try { player?.setSurface(null) } catch (_: Throwable) {}
				// Detach first so the player does not draw into a released surface.
				surface?.release(); surface = null; return true
			}
			override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
		}
		stage.addView(texture!!, FrameLayout.LayoutParams(fitW, fitH, Gravity.CENTER))
		playButton.visibility = View.GONE   // 默认隐藏，暂停/播完时显示
		addView(playButton, FrameLayout.LayoutParams(dp(ctx, 64f), dp(ctx, 64f), Gravity.CENTER))
		errorText.text = "加载失败，点击重试"
		errorText.setTextColor(Color.argb(230, 255, 255, 255))
		errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
		errorText.gravity = Gravity.CENTER
		errorText.setPadding(dp(ctx, 16f), dp(ctx, 12f), dp(ctx, 16f), dp(ctx, 12f))
		errorText.visibility = View.GONE
		addView(errorText, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
	}

	/** 命中播放按钮（四周放宽 12dp） */
	fun hitPlay(x: Float, y: Float): Boolean {
		// The extra 12 dp makes the target easier to hit than the button's drawn bounds.
		if (!item.video || playButton.visibility != View.VISIBLE) return false
		val pad = dp(context, 12f)
		return x >= playButton.left - pad && x <= playButton.right + pad &&
			y >= playButton.top - pad && y <= playButton.bottom + pad
	}

	fun hitError(x: Float, y: Float): Boolean {
		return item.video && errorText.visibility == View.VISIBLE &&
			x >= errorText.left && x <= errorText.right && y >= errorText.top && y <= errorText.bottom
	}

	/**
	 * The value is kept so the host can read back the current fade level.
	 */
	fun controlsAlpha(a: Float) { controlsAlphaNow = a; playButton.alpha = a; errorText.alpha = a; spinner.alpha = a; percentText.alpha = a }

	/** 页面激活：视频自动播放。 */
	fun activate() { if (item.video && !released && !failed) play() }

	// ---- 播放控制 ----
	fun play() {
		// Clears any error and records the watchdog baseline before deciding how to start.
		if (!item.video || released) return
		failed = false; errorText.visibility = View.GONE; playButton.visibility = View.GONE
		wantPlay = true; lastAdvance = SystemClock.uptimeMillis()
		val p = player
		if (p != null) {
			// With a pending resume seek, onSeekComplete starts playback instead.
			if (prepared && !awaitingSeek) startNow(p)   // 等 seek 时由 onSeekComplete 开播
		}
		else if (!resolving) {
			// 需要下载的远程视频：首次先请求 download 地址
			if (item.download && !downloadAsked && ViewerImages.isRemote(videoUrl) && onResolve != null) {
				// A remote item flagged for download asks the host once for a download address;
				// later plays go straight to startPlayer.
				downloadAsked = true
				requestUrl("download")
			} else startPlayer(resumeAt)
		}
		startWatch(); updateSpinner(); onState?.invoke()
	}

	fun pause() {
		if (!item.video) return
		// The play button appears only if playback was wanted and no error is shown.
		val was = wantPlay; wantPlay = false
		try { player?.let { if (prepared && it.isPlaying) it.pause() } } catch (_: Throwable) {}
		// Stops progress sampling and the 20 s watchdog while paused.
		main.removeCallbacks(ticker); main.removeCallbacks(watchdog)
		if (was && !failed) playButton.visibility = View.VISIBLE
		updateSpinner(); onState?.invoke()
	}

	fun togglePlay() {
		// In the error state a tap retries instead of toggling.
		if (failed) { retry(); return }
		if (wantPlay) pause() else play()
	}

	private var speed = 1f
	fun setSpeed(v: Float) {
		// Stored for the next startNow when not playing now.
		speed = v
		try { player?.let { if (prepared && it.isPlaying) applySpeed(it) } } catch (_: Throwable) {}
	}
	fun getSpeed(): Float = speed
	private fun applySpeed(mp: MediaPlayer) {
		if (Build.VERSION.SDK_INT >= 23) {
			// PlaybackParams need API 23; the set is skipped when the speed already matches within
			// 0.001.
			try { if (abs(mp.playbackParams.speed - speed) > 0.001f) mp.playbackParams = mp.playbackParams.setSpeed(speed) } catch (_: Throwable) {}
		}
	}

	/** 拖拽中：按关键帧快速 seek */
	fun scrub(fraction: Float) {
		val total = totalMs; if (total <= 0) return
		seeking = true
		val pos = (fraction * total).toInt()
		// Example: fraction 0.5 of 60000 seeks to 30000; on API 26+ it goes to the previous sync
		// frame for fast scrubbing.
		try { player?.let { if (prepared && !awaitingSeek) { if (Build.VERSION.SDK_INT >= 26) it.seekTo(pos.toLong(), MediaPlayer.SEEK_PREVIOUS_SYNC) else it.seekTo(pos) } } } catch (_: Throwable) {}
	}

	/** 松手：精确 seek 到落点；播放器未就绪则记为下次起播位置 */
	fun seekEnd(fraction: Float) {
		val total = totalMs; seeking = false
		if (total <= 0) return
		val pos = (fraction * total).toInt()
		// Sets positionMs at once so the bar does not jump back before the ticker reads the new
		// position.
		positionMs = pos; lastPos = -1; lastAdvance = SystemClock.uptimeMillis()   // seek 跳变不算播放推进，重置看门狗基线
		val p = player
		if (p != null && prepared && !awaitingSeek) { try { if (Build.VERSION.SDK_INT >= 26) p.seekTo(pos.toLong(), MediaPlayer.SEEK_CLOSEST) else p.seekTo(pos) } catch (_: Throwable) {} }
		else resumeAt = pos
		onTick?.invoke()
	}

	// ---- MediaPlayer 生命周期 ----
	private fun startPlayer(at: Int) {
		// Replaces any current player; its late callbacks are then rejected by the player identity
		// checks.
		stopPlayer()
		if (texture == null) return
		// Resume points of 500 ms or less start from the beginning without a seek.
		val mp = MediaPlayer(); player = mp; prepared = false; awaitingSeek = at > 500
		bufferedFraction = 0f; lastPos = -1; lastAdvance = SystemClock.uptimeMillis()   // 归零缓冲，重置看门狗基线
		try {
			mp.setAudioAttributes(AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
			if (ChatViewer.muted) mp.setVolume(0f, 0f)
			// An empty address is thrown so it takes the same path as a bad data source.
			val url = videoUrl; if (url.isEmpty()) throw IllegalStateException("empty")
			mp.setDataSource(if (ViewerImages.isRemote(url)) url else url.removePrefix("file://"))
		} catch (e: Throwable) { lastError = e.javaClass.simpleName; fail(); return }   // 设置数据源失败按出错处理
		mp.setOnPreparedListener { source ->
			if (player !== source) return@setOnPreparedListener
			prepared = true; if (source.duration > 0) durationMs = source.duration
			// If the seek throws, playback starts from where the player is.
			if (awaitingSeek) { try { source.seekTo(at) } catch (_: Throwable) { awaitingSeek = false; if (wantPlay) startNow(source) } }
			else if (wantPlay) startNow(source)
			updateSpinner(); onTick?.invoke()
		}
		mp.setOnSeekCompleteListener { source ->
			if (player !== source) return@setOnSeekCompleteListener
			lastAdvance = SystemClock.uptimeMillis()   // seek 完成算一次推进
			if (syncSeek) {                       // 首帧同步的回起点 seek 完成：恢复音量并开播
				syncSeek = false; restoreVolume(source)
				if (wantPlay) startNow(source)
			} else if (awaitingSeek) {            // 续播点 seek 完成
				awaitingSeek = false; positionMs = at
				if (wantPlay) startNow(source)
				updateSpinner()
			}
		}
		// 消息体没给宽高时，用视频实际分辨率算比例
		mp.setOnVideoSizeChangedListener { source, vw, vh ->
			if (player !== source || aspectFromItem || vw <= 0 || vh <= 0) return@setOnVideoSizeChangedListener
			// Relayout only when the ratio changes by more than 0.01, and never during a
			// transition or stage drag.
			val oldAr = if (aspectW > 0) aspectH / aspectW else 0.0
			if (abs(vh.toDouble() / vw - oldAr) > 0.01) {
				aspectW = vw.toDouble(); aspectH = vh.toDouble()
				if (!busy && stage.translationY == 0f) layoutFit()   // 转场中不重排
			}
		}
		// 首帧：淡入画面；缓冲开始/结束：驱动转圈
		mp.setOnInfoListener { source, what, _ ->
			if (player !== source) return@setOnInfoListener false
			when (what) {
				MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
					firstFrame = true
					// The first rendered frame completes the muted first-start sync.
					if (syncStart) finishSync(source, true)
					// Fades in unless a transition is running.
					if (!busy) texture?.animate()?.alpha(1f)?.setDuration(150)?.start()   // 转场中由 endFly 淡入
					updateSpinner()
				}
				MediaPlayer.MEDIA_INFO_BUFFERING_START -> { buffering = true; updateSpinner() }
				MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
					buffering = false; updateSpinner()
					// 缓冲结束：想播但没在播就补起播，并重启 ticker
					if (wantPlay && prepared && !failed) {
						// The player may have stopped during buffering; restart it and the ticker,
						// which stops itself when not playing.
						try { if (!source.isPlaying) source.start() } catch (_: Throwable) {}
						main.removeCallbacks(ticker); main.post(ticker)
					}
				}
			}
			false
		}
		mp.setOnBufferingUpdateListener { source, percent ->
			if (player !== source) return@setOnBufferingUpdateListener
			// Example: 37 becomes 0.37.
			val f = (percent / 100f).coerceIn(0f, 1f)
			if (f == bufferedFraction) return@setOnBufferingUpdateListener
			bufferedFraction = f; updatePercent(); onTick?.invoke()   // 缓冲比例有变化才刷新
		}
		mp.setOnCompletionListener { source -> if (player === source) ended() }
		mp.setOnErrorListener { source, what, extra ->
			if (player === source) { lastError = "$what/$extra"; fail() }   // 先记错误码再 fail
			true
		}
		// Attach the surface now if it already exists; otherwise the texture listener does it.
		surface?.let { try { mp.setSurface(it) } catch (_: Throwable) {} }
		// prepareAsync keeps preparation off the main thread; completion arrives in the prepared
		// listener.
		try { mp.prepareAsync() } catch (_: Throwable) { fail() }
	}

	/**
	 * Every path that begins playback comes through here, so audio focus, speed and the ticker are
	 * set in one place.
	 */
	private fun startNow(mp: MediaPlayer) {
		try {
			takeAudioFocus()
			// 首次起播：记下起点并静音播放，出首帧后 seek 回起点再恢复声音；1.5s 未出首帧则直接恢复音量
			if (item.video && !firstFrame && !syncStart) {
				val ms = try { mp.currentPosition } catch (_: Throwable) { 0 }
				syncAt = ms; syncStart = true
				try { mp.setVolume(0f, 0f) } catch (_: Throwable) {}
				main.removeCallbacks(syncFallback); main.postDelayed(syncFallback, 1500)
			}
			// Speed is applied after start, and the ticker is reposted so only one chain runs.
			mp.start(); applySpeed(mp); main.removeCallbacks(ticker); main.post(ticker)
		} catch (_: Throwable) { fail() }
	}

	/** 结束首帧同步：有首帧 → 暂停并 seek 回起点；否则只恢复音量。 */
	private fun finishSync(mp: MediaPlayer?, success: Boolean) {
		main.removeCallbacks(syncFallback)
		// Ignores stale calls after sync ended or the player was replaced.
		if (!syncStart || mp == null || player !== mp) { return }   // 已结束或非当前播放器
		syncStart = false
		// The fallback path only unmutes.
		if (!success) { restoreVolume(mp); return }
		try {   // 暂停 → seek 回起点 → seek 完成后恢复音量并开播
			mp.pause(); syncSeek = true
			if (Build.VERSION.SDK_INT >= 26) mp.seekTo(syncAt.toLong(), MediaPlayer.SEEK_CLOSEST) else mp.seekTo(syncAt)
		} catch (_: Throwable) { syncSeek = false; restoreVolume(mp); try { if (wantPlay) mp.start() } catch (_: Throwable) {} }
	}
	private fun restoreVolume(mp: MediaPlayer) { try { if (!ChatViewer.muted) mp.setVolume(1f, 1f) } catch (_: Throwable) {} }   // 全局静音时保持静音

	private fun startWatch() {
		// Removing first keeps a single watchdog chain.
		main.removeCallbacks(watchdog)
		main.postDelayed(watchdog, 1000)
	}

	private fun updateSpinner() {
		if (!item.video) return
		// The ring is wanted while playing is intended but resolving, seeking, preparing, waiting
		// for a first frame or buffering.
		if (wantPlay && !failed && (resolving || awaitingSeek || !prepared || !firstFrame || buffering)) {
			if (spinner.visibility != View.VISIBLE) { main.removeCallbacks(showSpinner); main.postDelayed(showSpinner, 300) }
		} else {
			main.removeCallbacks(showSpinner)
			spinner.visibility = View.GONE
		}
		updatePercent()
	}

	/** 转圈上的百分比：下载中显示下载进度，否则显示缓冲进度；文字不显示。 */
	private fun updatePercent() {
		// percentText stays hidden; the value goes to the ring. Example: download 0.004 gives
		// max(1, 0) = 1, buffering 0.37 gives 37, otherwise 0.
		val downloading = item.video && spinner.visibility == View.VISIBLE && resolving && downloadProgress >= 0f
		val showBuffered = downloading ||
			(item.video && spinner.visibility == View.VISIBLE && !resolving && bufferedFraction > 0f && bufferedFraction < 1f)
		percentText.visibility = View.GONE
		val pct = if (downloading) max(1, (downloadProgress * 100).toInt())
			else if (showBuffered) (bufferedFraction * 100).toInt()
			else 0
		val shown = ringShown
		if (pct != shown) {
			// Only a changed percent reaches the spinner.
			spinner.setProgress(pct, shown < 0)
			ringShown = pct
		}
	}

	/**
	 * Rewinds to 0 and clears wantPlay, which also stops the watchdog on its next run.
	 */
	private fun ended() {
		main.removeCallbacks(ticker); main.removeCallbacks(watchdog)
		try { player?.seekTo(0) } catch (_: Throwable) {}
		positionMs = 0; lastPos = -1; wantPlay = false
		playButton.visibility = View.VISIBLE
		updateSpinner(); onTick?.invoke(); onState?.invoke(); onEnded?.invoke()
	}

	/** 出错：记续播点，重新解析地址；重试满 3 次或无法解析时显示错误。 */
	private fun fail() {
		// Ignored while resolving, so one bad address cannot start nested requests.
		if (!item.video || released || resolving) return
		// Keeps the place to resume after the new address arrives.
		if (positionMs > 500) resumeAt = positionMs
		stopPlayer()
		// After retry sets retries to 0, three resolutions are tried: fails at 1 and 2 request
		// again, the fail at 3 shows the error.
		if (retries >= 3 || !requestUrl()) showError()
	}

	/**
	 * Samples every 200 ms while playing and stops when the player is not playing; startNow and
	 * BUFFERING_END restart it.
	 */
	private val ticker: Runnable = object : Runnable {
		override fun run() {
			val p = player ?: return
			try {
				if (prepared && !awaitingSeek) {   // 等 seek 完成再追进度
					val pos = p.currentPosition
					// Gains of 10 ms or less do not count, so jitter does not reset the watchdog.
					if (pos > lastPos + 10) {   // 比上次多 10ms 以上才算前移
						if (lastPos >= 0) lastAdvance = SystemClock.uptimeMillis()   // 首次采样不刷新基线
						lastPos = pos
						// Example: recoveredAt 12000 clears retries once the position passes
						// 17000.
						if (retries > 0 && pos > recoveredAt + 5000) retries = 0   // 恢复后播过 5s 才清零重试计数
					}
					if (!seeking) positionMs = pos
					onTick?.invoke()
				}
				if (prepared && p.isPlaying) main.postDelayed(this, 200)
			} catch (_: Throwable) {}
		}
	}

	// ---- 播放防护：看门狗 ----
	private val watchdog: Runnable = object : Runnable {
		override fun run() {
			// Stops rescheduling once playback is not wanted or the page is released.
			if (released || !wantPlay) return
			val now = SystemClock.uptimeMillis()
			if (!failed && !resolving && !seeking && player != null) {
				try {
					val p = player
					if (p != null && prepared && !awaitingSeek) {   // 已准备且不在等 seek 时采样进度
						val pos = p.currentPosition
						if (pos > lastPos + 10) { lastPos = pos; lastAdvance = now }
					}
				} catch (_: Throwable) {}
				// Example: stuck at 12000 ms with lastAdvance at t, the run after t + 20 s calls
				// fail.
				if (now - lastAdvance > 20000) { lastError = "超时"; fail(); return }   // 20s 无推进判失败
			} else lastAdvance = now   // 出错/解析中/拖动中/无播放器：不算超时
			main.postDelayed(this, 1000)
		}
	}

	/**
	 * Also blocks scrub and seekEnd seeks until the resume seek completes.
	 */
	private var awaitingSeek = false  // prepared 后 seek 到续播点完成前，先不追进度

	// ---- 解析地址 ----

	private val resolveTimeout = Runnable { if (resolving) { resolving = false; showError() } }

	/**
	 * Returns false only when there is no onResolve; callers then show the error or reuse the
	 * current address.
	 */
	private fun requestUrl(kind: String = "video"): Boolean {
		val cb = onResolve ?: return false
		retries++
		resolving = true
		// A download starts at 0 so the ring can show progress; other kinds use −1 for none.
		downloadProgress = if (kind == "download") 0f else -1f
		recoveredAt = resumeAt                        // 记恢复点，播过 5s 才清零 retries（见 ticker）
		updateSpinner(); onState?.invoke()
		cb.invoke(kind)
		main.removeCallbacks(resolveTimeout)
		// 15 s base timeout, extended by progress to 30 s and by waiting messages to 15 s.
		main.postDelayed(resolveTimeout, 15000)
		return true
	}

	/** 拿到新地址：在等解析、已有播放器或已出错时换源，从 resumeAt 重新起播。 */
	private fun applyVideoUrl(url: String) {
		main.removeCallbacks(resolveTimeout)
		// A url with no pending request, no player and no error is only stored for the next
		// startPlayer.
		val hadRequest = resolving
		resolving = false
		downloadProgress = -1f
		videoUrl = url
		if (hadRequest || player != null || failed) {
			// Switching source mid-play keeps the current position.
			if (player != null) resumeAt = positionMs
			failed = false; errorText.visibility = View.GONE
			startPlayer(resumeAt)
			if (wantPlay) startWatch()
		}
		updateSpinner(); onState?.invoke()
	}

	private fun showError() {
		// The suffix tells a remote source from a local one and appends the stored error.
		val info = if (lastError.isNotEmpty()) "（${if (ViewerImages.isRemote(videoUrl)) "网络 " else "本机 "}$lastError）" else ""
		errorText.text = "加载失败，点击重试$info"
		// Error state stops the player, watchdog and ring, and hides the play button, so only the
		// retry text remains.
		failed = true; stopPlayer(); main.removeCallbacks(watchdog); main.removeCallbacks(showSpinner); spinner.visibility = View.GONE; percentText.visibility = View.GONE; playButton.visibility = View.GONE
		errorText.visibility = View.VISIBLE; onState?.invoke()
	}

	fun retry() {
		if (!item.video || released) return
		// Resets the retry count so a manual retry gets the full set of attempts.
		failed = false; errorText.visibility = View.GONE; retries = 0
		wantPlay = true; lastAdvance = SystemClock.uptimeMillis()   // 重置看门狗基线
		// Without a resolver the current address is replayed directly.
		if (!requestUrl()) startPlayer(resumeAt)   // 无解析回调则直接用当前地址重播
		startWatch(); updateSpinner(); onState?.invoke()
	}

	private fun stopPlayer() {
		main.removeCallbacks(ticker)
		val p = player
		// Cleared before release so late callbacks fail the player identity checks.
		player = null
		prepared = false; firstFrame = false; awaitingSeek = false; syncStart = false; syncSeek = false
		main.removeCallbacks(syncFallback)
		buffering = false
		if (p != null) { try { p.release() } catch (_: Throwable) {} }
		// Hides the surface so the still image shows until the next first frame.
		texture?.animate()?.cancel(); texture?.alpha = 0f
	}

	/**
	 * One transient request per page, with no listener, kept until release.
	 */
	private fun takeAudioFocus() {
		if (focused) return
		val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
		focused = true
	}

	/**
	 * Repeated calls do nothing; views stay attached, and the released flag makes later calls and
	 * callbacks return early.
	 */
	fun release() {
		if (released) return
		released = true
		// Pending timers are removed first so none fires on a released page.
		main.removeCallbacks(ticker); main.removeCallbacks(showSpinner); main.removeCallbacks(watchdog); main.removeCallbacks(resolveTimeout); main.removeCallbacks(originalTimeout)
		cancelAnim(); originalCancel?.invoke(); originalCancel = null
		// The live player is released here as well, since stopLive may not have run.
		try { livePlayer?.release() } catch (_: Throwable) {}; livePlayer = null; liveSurface?.release(); liveSurface = null; livePlaying = false   // 释放实况播放器
		try { player?.release() } catch (_: Throwable) {}
		player = null
		if (focused) {
			val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
			// Hands the audio focus back only if this page took it.
			am?.abandonAudioFocus(null); focused = false
		}
	}
}
