/*
 * A full-screen media preview for the picker overlay: a horizontal RecyclerView with a
 * PagerSnapHelper shows one PageView per PMedia in `items`, and each page layers a zoomable image,
 * an optional GIF view and a VideoView created on demand. Images load in stages: first the cached
 * full bitmap, then a cached or loaded thumbnail, then a background decode on a two-thread pool
 * that fills an LruCache. Zoomed tiles come from one BitmapRegionDecoder that only the
 * single-thread `regionExec` touches. The top bar, bottom bar and a reorderable strip of selected
 * items read host's selection state through refreshBars, and pager settling, strip taps and strip
 * reorders all update `index` and then call refreshBars. open() registers the back handler and
 * plays the entry animation; close(), from back, the back icon or a committed pull-down, calls
 * release() once, which shuts down both executors, and then animates the view out and detaches it.
 */
package uts.sdk.modules.quanovoPicker

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Movie
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.VideoView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// 预览页：分页（RecyclerView + PageView）+ 缩放 + 视频 + 单图编辑 + 已选胶片 + 拖拽/透明关闭
internal class PreviewView(
    private val host: PickerOverlay,
    private var items: ArrayList<PMedia>,
    startIndex: Int,
    private var selectedOnly: Boolean
) : FrameLayout(host.context) {

    /**
     * Black backdrop at child index 0; open() fades it in, the pull gesture fades it out and
     * close() fades it to zero, so the screen behind shows through.
     */
    private val dim = View(context)
    private val pager = RecyclerView(context)
    private val pagerLm = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    private val snap = PagerSnapHelper()
    /**
     * The adapter reads `items` directly, so each place that replaces `items` calls
     * notifyDataSetChanged right after.
     */
    private val pages = PageAdapter()

    // 顶栏
    private val topBar = FrameLayout(context)
    private val counter = makeText(context, "", 16f, Color.WHITE, true)
    private val check = CheckCircle(context)
    // 底栏
    private val bottomBar = FrameLayout(context)
    private val editBtn = makeText(context, "编辑", 16f, Color.WHITE, false)
    private val origToggle = OriginalToggle(context)
    private val sendBtn = makeText(context, "", 14f, Color.WHITE, false)
    // 已选胶片
    private val stripBox = FrameLayout(context)
    private val strip = RecyclerView(context)
    private val stripAdapter = StripAdapter()
    /**
     * stripDragging stops refreshBars from rebinding the strip during an ItemTouchHelper drag;
     * stripMoved records that onMove changed the order, so clearView syncs it once on release.
     */
    private var stripDragging = false
    private var stripMoved = false

    /**
     * Position of the shown page in `items`; the idle scroll listener, jumpTo and onStripReordered
     * set it, and current(), the counter and the pull checks all read it.
     */
    private var index = startIndex
    private var barsVisible = true
    /**
     * released is set once by release(); closing is set once by close(); after either, touches are
     * swallowed and async results are dropped.
     */
    private var released = false
    private var closing = false
    /**
     * Kept as one lambda instance so close() can remove from host.backStack the same object that
     * open() added.
     */
    private val backFn = { close() }

    /**
     * Runs full-size decodes and GIF decoding; release() calls shutdownNow on it, so later execute
     * calls throw, and the callers catch that.
     */
    private val decoder = Executors.newFixedThreadPool(2)
    /**
     * All BitmapRegionDecoder access (ensureRegion, decodeRegion, closeRegion) runs on this single
     * thread, so regionDec, regionDeg and regionKey are only changed on one thread.
     */
    private val regionExec = Executors.newSingleThreadExecutor()
    val stripH = dpi(context, 72f)
    private val single = host.opts.single
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    // 单一 BitmapRegionDecoder，按 thumbKey 复用
    @Volatile private var regionKey: String = ""
    private var regionDec: BitmapRegionDecoder? = null
    private var regionDeg: Int = 0
    /**
     * The cache size is in KiB: one eighth of the max heap, with a floor of 16384. For example, a
     * 256 MiB heap gives 262144 / 8 = 32768 KiB.
     */
    private val big = object : LruCache<String, Bitmap>(
        max(16384, ((Runtime.getRuntime().maxMemory() / 1024L).toInt()) / 8)
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Each entry costs its byte count in KiB, at least 1; if byteCount throws, the entry
            // is counted as 64.
            return try { max(1, value.byteCount / 1024) } catch (e: Throwable) { 64 }
        }
    }

    // 单指下拉关闭
    private var pullState = 0 // 0 空闲 1 待判定 2 拖动预览
    private var pdX = 0f
    private var pdY = 0f
    private var pullPage: PageView? = null
    private var velocity: VelocityTracker? = null

    /**
     * Returns null when index is out of range, for example when `items` is empty.
     */
    fun current(): PMedia? = if (index in items.indices) items[index] else null

    private fun currentPage(): PageView? {
        // The page view at `index` is trusted only if it is bound to the current media; after a
        // data change the view at that position can still hold other media.
        val v = pagerLm.findViewByPosition(index) as? PageView ?: return null
        return if (v.media == current()) v else null
    }

    /**
     * The getter builds a new array on each call, but always in the same order, so close() can
     * pair chrome[i] with the alpha it saved at chromeStart[i].
     */
    private val chrome: Array<View> get() = arrayOf(topBar, bottomBar, stripBox)

    init {
        isClickable = true
        dim.setBackgroundColor(Color.BLACK)
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        pager.layoutManager = pagerLm
        pager.adapter = pages
        // With no item animator, notifyItemChanged from onItemEdited rebinds the page in place and
        // does not cross-fade it.
        pager.itemAnimator = null
        pager.overScrollMode = View.OVER_SCROLL_NEVER
        // Keeps two off-screen pages bound, so swiping back and forth does not redo the bind and
        // reload steps.
        pager.setItemViewCacheSize(2)
        snap.attachToRecyclerView(pager)
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                host.guard {
                    // 滚动中不保留音频：切页即停
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) stopAllVideo(null)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // On settle, the snapped child's position becomes the new index; a settle
                        // back onto the same page does nothing.
                        snap.findSnapView(pagerLm)?.let {
                            val p = pagerLm.getPosition(it)
                            if (p != index && p >= 0) {
                                index = p
                                onPageChanged()
                            }
                        }
                    }
                }
            }
        })
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Moves the pager to the start page at once, without a scroll animation.
        pager.scrollToPosition(index)

        // 顶栏
        topBar.setBackgroundColor(PK.BAR)
        topBar.isClickable = true
        // The top padding places the icons below the status bar, inside the host.topH height.
        topBar.setPadding(0, host.statusH, 0, 0)
        val back = PIcon(context, PIcon.BACK).apply {
            iconSize = dpx(context, 24f)
            setOnClickListener { host.guard { close() } }
        }
        topBar.addView(
            back,
            LayoutParams(dpi(context, 52f), LayoutParams.MATCH_PARENT, Gravity.START)
        )
        topBar.addView(counter, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        check.centered = true
        check.radius = dpx(context, 12f)
        check.setOnClickListener { host.guard { current()?.let { host.toggle(it) } } }
        // In single-select mode the check circle is hidden; host.toggle is then reached only
        // through host's own paths.
        if (single) check.visibility = View.GONE
        topBar.addView(
            check,
            LayoutParams(dpi(context, 52f), LayoutParams.MATCH_PARENT, Gravity.END)
        )
        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, host.topH, Gravity.TOP))

        // 已选胶片
        stripBox.setBackgroundColor(Color.argb(225, 27, 29, 34))
        stripBox.isClickable = true
        strip.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        strip.adapter = stripAdapter
        // 禁用变更动画
        strip.itemAnimator = DefaultItemAnimator().apply { supportsChangeAnimations = false }
        strip.overScrollMode = View.OVER_SCROLL_NEVER
        strip.clipToPadding = false
        strip.setPadding(dpi(context, 12f), 0, dpi(context, 4f), 0)
        // The 52dp strip is centred inside the stripH (72dp) box, which leaves room for the
        // scale-up during a drag.
        stripBox.addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, dpi(context, 52f), Gravity.CENTER_VERTICAL))
        // 底部细分割线
        val hairline = View(context)
        hairline.setBackgroundColor(Color.argb(26, 255, 255, 255))
        stripBox.addView(
            hairline,
            LayoutParams(LayoutParams.MATCH_PARENT, max(1, dpi(context, 0.5f)), Gravity.BOTTOM)
        )
        // bottomMargin = host.bottomH stacks the strip directly above the bottom bar; the
        // intercept bounds and the video progress offset depend on this layout.
        addView(
            stripBox,
            LayoutParams(LayoutParams.MATCH_PARENT, stripH, Gravity.BOTTOM).apply { bottomMargin = host.bottomH }
        )
        // ItemTouchHelper gives long-press drag reordering; see StripDrag.
        ItemTouchHelper(StripDrag()).attachToRecyclerView(strip)

        // 底栏
        bottomBar.setBackgroundColor(PK.BAR)
        bottomBar.isClickable = true
        bottomBar.setPadding(0, 0, 0, host.navH)
        editBtn.setPadding(dpi(context, 16f), 0, dpi(context, 16f), 0)
        editBtn.setOnClickListener {
            host.guard {
                current()?.let { m ->
                    if (m.isVideo) host.openVideoEditor(m) else host.openImageEditor(m)
                }
            }
        }
        if (!host.opts.allowEdit) editBtn.visibility = View.GONE
        bottomBar.addView(editBtn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
        origToggle.setOnClickListener { host.guard { host.toggleOriginal() } }
        bottomBar.addView(origToggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        sendBtn.setPadding(dpi(context, 14f), 0, dpi(context, 14f), 0)
        sendBtn.minWidth = dpi(context, 64f)
        sendBtn.background = roundBg(PK.GREEN, dpx(context, 4f))
        // Passes the shown item, which may be null, to host.send.
        sendBtn.setOnClickListener { host.guard { host.send(current()) } }
        bottomBar.addView(
            sendBtn,
            LayoutParams(LayoutParams.WRAP_CONTENT, dpi(context, 34f), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                rightMargin = dpi(context, 12f)
            }
        )
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, host.bottomH, Gravity.BOTTOM))

        // Fills the counter, check number, send label and strip visibility once, before open().
        refreshBars()
    }

    // 进入动画：支持从格子矩形缩放 + 淡入；无 rect 时回退纯淡入
    fun open(from: RectF?, bmp: Bitmap?) {
        // Registers the back handler; close() removes the same instance, so back presses after
        // closing do not reach this view.
        host.backStack.add(backFn)
        val m = current()
        val W = host.width.toFloat()
        val H = host.height.toFloat()
        // Without a source rect, bitmap, current item or measured host, the preview only fades in
        // while the pager scales from 0.94 to 1.
        if (from == null || bmp == null || m == null || W <= 0f || H <= 0f) {
            alpha = 0f
            animate().alpha(1f).setDuration(200).start()
            pager.scaleX = 0.94f
            pager.scaleY = 0.94f
            pager.animate().scaleX(1f).scaleY(1f).setDuration(260)
                .setInterpolator(DecelerateInterpolator(1.5f)).start()
            return
        }
        val end = RectF()
        // `end` is the bitmap's aspect-fit rect inside the host bounds, which should match where
        // the page shows it.
        ZoomTransitionView.fitRect(bmp.width.toFloat(), bmp.height.toFloat(), W, H, end)
        val tv = ZoomTransitionView(context)
        tv.bmp = bmp
        tv.rect.set(from)
        // Index 1 puts the transition view above dim and below the pager (which is invisible until
        // the animation ends) and below the bars.
        addView(tv, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // 起始隐藏预览主体，仅显示放大中的过渡图
        pager.alpha = 0f
        dim.alpha = 0f
        for (c in chrome) c.alpha = 0f
        // The grid cell is hidden while its image flies out, and shown again in onAnimationEnd.
        host.setCellHidden(m, true)
        val start = RectF(from)
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 300
        anim.interpolator = DecelerateInterpolator(1.8f)
        anim.addUpdateListener { va ->
            val p = va.animatedValue as Float
            ZoomTransitionView.lerp(start, end, p, tv.rect)
            tv.invalidate()
            dim.alpha = p
            for (c in chrome) c.alpha = p
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                // When the animation ends, the real pager replaces the transition bitmap and every
                // layer is fully opaque.
                host.guard {
                    pager.alpha = 1f
                    dim.alpha = 1f
                    for (c in chrome) c.alpha = 1f
                    try { removeView(tv) } catch (e: Throwable) {}
                    host.setCellHidden(m, false)
                }
            }
        })
        anim.start()
    }

    fun close() {
        // Runs at most once: close() can be reached from the back stack, the back icon and a
        // committed pull.
        if (released || closing) return
        closing = true
        host.backStack.remove(backFn)
        val m = current()
        val pageView = currentPage()
        val zbmp = pageView?.zoom?.bitmap()
        val start = RectF()
        val end = RectF()
        // A zoom-back needs a live bitmap, its on-screen rect from the zoom view and a target cell
        // rect from host; if any of these is missing, the close falls back to a fade.
        val canAnimate = (m != null && pageView != null && zbmp != null && !zbmp.isRecycled &&
            pageView.zoom.displayRect(start) && host.cellRect(m, end))
        // displayRect gives page-local coordinates; a pull has translated and scaled the page, so
        // the rect is mapped to screen space first.
        if (canAnimate) mapPageRect(pageView!!, start)
        // The bitmap and rects are read before release(), because release() then stops the video,
        // GIFs and executors.
        release()
        host.onPreviewClosed()

        // Fallback: fade the whole preview out in 160 ms, then detach it from its parent.
        if (!canAnimate || m == null || zbmp == null) {
            animate().alpha(0f).setDuration(160).withEndAction {
                try { (parent as? ViewGroup)?.removeView(this) } catch (e: Throwable) {}
            }.start()
            return
        }

        val tv = ZoomTransitionView(context)
        tv.bmp = zbmp
        tv.rect.set(start)
        // Added last, so the flying bitmap draws above the bars as they fade.
        addView(tv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // 关闭时隐藏 RV 主体，由过渡图携带退场
        pager.visibility = View.INVISIBLE
        host.setCellHidden(m, true)
        val sStart = RectF(start)
        val sEnd = RectF(end)
        // The fade starts from the current alphas, which a pull may already have lowered, so there
        // is no jump back to full opacity.
        val dimStart = dim.alpha
        val chromeStart = FloatArray(chrome.size) { chrome[it].alpha }
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 280
        anim.interpolator = DecelerateInterpolator(1.6f)
        anim.addUpdateListener { va ->
            val p = va.animatedValue as Float
            ZoomTransitionView.lerp(sStart, sEnd, p, tv.rect)
            tv.invalidate()
            val keep = 1f - p
            dim.alpha = dimStart * keep
            for (i in chrome.indices) chrome[i].alpha = chromeStart[i] * keep
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                host.setCellHidden(m, false)
                try { (parent as? ViewGroup)?.removeView(this@PreviewView) } catch (e: Throwable) {}
            }
        })
        anim.start()
    }

    // 页内矩形（未缩放）→ 当前屏幕矩形（含分页/缩放）
    private fun mapPageRect(pv: PageView, r: RectF) {
        // Scales about the page centre. Example: page 1000×2000 at scale 0.8, translation (50,
        // 200), and pager and page at the origin give a centre of (550, 1200); r.left = 100 maps
        // to 550 + (100 − 500) × 0.8 = 230.
        val pcx = pv.width / 2f
        val pcy = pv.height / 2f
        val s = pv.scaleX
        var left = pv.left + pager.left + pv.translationX
        var top = pv.top + pager.top + pv.translationY
        left += pcx
        top += pcy
        val l = left + (r.left - pcx) * s
        val t = top + (r.top - pcy) * s
        val rr = left + (r.right - pcx) * s
        val bb = top + (r.bottom - pcy) * s
        r.set(l, t, rr, bb)
    }

    fun release() {
        if (released) return
        released = true
        stopAllVideo(null)
        // Only attached pager children are reached; pages that are recycled already stopped their
        // GIFs in onViewRecycled.
        for (i in 0 until pager.childCount) {
            (pager.getChildAt(i) as? PageView)?.stopGif()
        }
        // shutdownNow drops queued full-size and GIF decodes; a decode that is still running posts
        // a result, which loadBig and startGif then ignore because released is true.
        try { decoder.shutdownNow() } catch (e: Throwable) {}
        try {
            // closeRegion is queued behind any pending tile decodes, and shutdown() still lets
            // queued tasks run, so the decoder is freed on its own thread after them.
            regionExec.execute { closeRegion() }
            regionExec.shutdown()
        } catch (e: Throwable) {}
    }

    // ---------- 顶底栏 / 胶片 ----------
    fun refreshBars() {
        val m = current()
        // The check shows the 1-based selection order; indexOf returns −1 for unselected items, so
        // n becomes 0.
        val n = if (m == null) 0 else host.selected.indexOf(m) + 1
        check.setNumber(n, false)
        counter.text = "${index + 1}/${items.size}"
        origToggle.set(host.original, host.originalLabel())
        sendBtn.text = host.sendLabel()
        editBtn.alpha = if (m != null) 1f else 0.4f
        // 单选/未选中图片/栏隐藏时隐藏已选区
        stripBox.visibility = if (single || host.selected.isEmpty() || !barsVisible) View.GONE else View.VISIBLE
        // Rebinding during a drag would upset ItemTouchHelper's held view, so the strip refreshes
        // only when no drag is running.
        if (!stripDragging) stripAdapter.notifyDataSetChanged()
    }

    fun onSelectionChanged(added: PMedia?) {
        refreshBars()
        val m = current()
        // The selection number animates only when the newly added item is the one on screen.
        if (added != null && added == m) check.setNumber(host.selected.indexOf(m) + 1, true)
        if (added != null) {
            val pos = host.selected.indexOf(added)
            if (pos >= 0) strip.smoothScrollToPosition(pos)
        }
    }

    fun onItemEdited(m: PMedia) {
        val i = items.indexOf(m)
        // Rebinds only the edited page, so it reloads from editedPath and its new dimensions.
        if (i >= 0) pages.notifyItemChanged(i)
        refreshBars()
    }

    private fun onStripReordered() {
        host.onSelectionReordered()
        if (selectedOnly) {
            val cur = current()
            // In selected-only mode the pager list is rebuilt from the new order, and index
            // follows the same item to its new position.
            items = ArrayList(host.selected)
            pages.notifyDataSetChanged()
            val ni = if (cur == null) -1 else items.indexOf(cur)
            if (ni >= 0) {
                index = ni
                pager.scrollToPosition(ni)
            }
        }
        refreshBars()
    }

    // ---------- 视频 ----------
    fun pauseVideo() {
        for (i in 0 until pager.childCount) {
            (pager.getChildAt(i) as? PageView)?.pauseVideo()
        }
    }

    /**
     * `except` lets startVideo keep its own page playing while every other attached page stops, so
     * only one video plays at a time.
     */
    private fun stopAllVideo(except: PageView?) {
        for (i in 0 until pager.childCount) {
            val v = pager.getChildAt(i)
            if (v is PageView && v !== except) v.stopVideo()
        }
    }

    private fun onPageChanged() {
        stopAllVideo(null) // 滑走必停滑走页音频
        refreshBars()
        // 同步胶片位置与网格定位
        current()?.let {
            val pos = host.selected.indexOf(it)
            if (pos >= 0) strip.smoothScrollToPosition(pos)
            // In full-list mode, the host grid is asked to reveal the current item as the user
            // swipes.
            if (!selectedOnly) host.revealInGrid(it)
        }
    }

    // ---------- 顶/底/胶片显隐 ----------
    private fun setChromeVisible(show: Boolean) {
        for (v in chrome) {
            // The strip is left alone when it has nothing to show, so a toggle never makes an
            // empty strip visible.
            if (v === stripBox && (single || host.selected.isEmpty())) continue
            v.animate().cancel()
            if (show) {
                v.visibility = View.VISIBLE
                v.animate().alpha(1f).setDuration(180).start()
            } else {
                v.animate().alpha(0f).setDuration(180).withEndAction {
                    // GONE is applied only if the bars are still meant to be hidden or a pull is
                    // running, so a quick hide-then-show does not leave them gone.
                    if (!barsVisible || pullState == 2) v.visibility = View.GONE
                }.start()
            }
        }
    }

    private fun toggleBars() {
        barsVisible = !barsVisible
        setChromeVisible(barsVisible)
    }

    private fun jumpTo(m: PMedia) {
        // Tapping a selected item that is not in `items` switches the pager to selected-only mode
        // and rebuilds the list from host.selected.
        var i = items.indexOf(m)
        if (i < 0) {
            selectedOnly = true
            items = ArrayList(host.selected)
            pages.notifyDataSetChanged()
            i = items.indexOf(m)
        }
        if (i >= 0) {
            stopAllVideo(null)
            // scrollToPosition jumps without a drag-and-settle cycle, so index is set here instead
            // of waiting for the idle listener.
            pager.scrollToPosition(i)
            index = i
            refreshBars()
        }
    }

    // ---------- 单指下拉关闭 ----------
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Returning true during closing sends every later event to onTouchEvent, where pullState
        // is no longer 2, so the pager gets none of them.
        if (released || closing) return true // 关闭期间吞掉所有触摸
        try {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pdX = e.x
                    pdY = e.y
                    // 起手点须落在当前页内容区，滑动中/底栏/顶栏不触发整页下拉
                    val inSafeY = e.y > host.topH && e.y < height - host.bottomH - (if (stripBox.visibility == View.VISIBLE) stripH else 0)
                    // A pull becomes a candidate (state 1) only between the top bar and the bottom
                    // bar plus the visible strip, while the pager is idle and a current page
                    // exists.
                    pullState = if (inSafeY && pager.scrollState == RecyclerView.SCROLL_STATE_IDLE
                        && currentPage() != null) 1 else 0
                    return false
                }
                // A second finger cancels the candidate so pinch zoom reaches the page.
                MotionEvent.ACTION_POINTER_DOWN -> pullState = 0
                MotionEvent.ACTION_MOVE -> {
                    if (pullState == 1 && e.pointerCount == 1) {
                        val dx = e.x - pdX
                        val dy = e.y - pdY
                        // Starts the pull only for a mostly downward move past the touch slop: dy
                        // must exceed 1.3 × |dx|. Example: with slop 16, dy 30 and dx 20 give 30 >
                        // 26, so the pull starts.
                        if (dy > slop && dy > abs(dx) * 1.3f) {
                            startPull(e)
                            return true
                        }
                        // Horizontal travel or upward travel past the slop drops the candidate,
                        // and the pager and zoom keep the gesture.
                        if (abs(dx) > slop || dy < -slop) pullState = 0
                    }
                }
            }
        } catch (t: Throwable) {
            pullState = 0
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Outside an active pull, touches go to FrameLayout's default handling.
        if (pullState != 2) return super.onTouchEvent(e)
        try {
            velocity?.addMovement(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> updatePull(e.x - pdX, e.y - pdY)
                MotionEvent.ACTION_UP -> {
                    velocity?.computeCurrentVelocity(1000)
                    val vy = velocity?.getYVelocity() ?: 0f
                    val dy = e.y - pdY
                    // units = 1000 makes vy pixels per second. The close commits after a drag of
                    // 110dp, or after a fling faster than 1200 px/s that has moved more than 30dp.
                    val commit = dy > dpx(context, 110f) || (vy > 1200f && dy > dpx(context, 30f))
                    endPull(commit)
                }
                MotionEvent.ACTION_CANCEL -> endPull(false)
            }
        } catch (t: Throwable) {
            endPull(false)
        }
        return true
    }

    private fun startPull(e: MotionEvent) {
        pullState = 2
        // Holds the page being dragged; updatePull and endPull act on it, even if currentPage
        // would change during the drag.
        pullPage = currentPage()
        stopAllVideo(null)
        velocity?.recycle()
        velocity = VelocityTracker.obtain().apply { addMovement(e) }
        // Stops ancestors from taking the gesture once the pull has claimed it.
        parent?.requestDisallowInterceptTouchEvent(true)
        for (v in chrome) {
            v.animate().cancel()
            v.animate().alpha(0f).setDuration(150).start()
        }
    }

    private fun updatePull(dx: Float, dy: Float) {
        val pv = pullPage ?: return
        val h = max(1f, height.toFloat())
        val d = max(0f, dy)
        // The scale shrinks linearly with downward travel and never drops below 0.5. Example:
        // height 2000 and dy 500 give 1 − 0.25 × 0.6 = 0.85, and dim alpha 1 − 500/900 ≈ 0.44. At
        // dy 900 or more, dim reaches 0.
        val s = max(0.5f, 1f - (d / h) * 0.6f)
        pv.translationX = dx
        // Translation follows the finger in both directions; upward travel moves the page but does
        // not scale it or dim the backdrop.
        pv.translationY = dy
        pv.scaleX = s
        pv.scaleY = s
        dim.alpha = 1f - min(1f, d / (h * 0.45f))
    }

    private fun endPull(commit: Boolean) {
        pullState = 0
        velocity?.recycle()
        velocity = null
        val pv = pullPage
        pullPage = null
        // A committed pull hands off to close(), which maps the scaled, translated page rect so
        // the zoom-back starts from where the finger left it.
        if (commit) {
            close()
            return
        }
        // The page springs back to identity with a slight overshoot, and dim returns to opaque
        // from its current alpha.
        pv?.animate()
            ?.translationX(0f)?.translationY(0f)
            ?.scaleX(1f)?.scaleY(1f)
            ?.setDuration(320)
            ?.setInterpolator(OvershootInterpolator(0.8f))
            ?.start()
        val anim = ValueAnimator.ofFloat(dim.alpha, 1f)
        anim.duration = 240
        anim.addUpdateListener { dim.alpha = it.animatedValue as Float }
        anim.start()
        // The bars come back only if they were visible before the pull; if the user had hidden
        // them with a tap, they stay hidden.
        if (barsVisible) setChromeVisible(true)
    }

    // ---------- 页内大图 ----------
    private fun loadBig(m: PMedia, cb: (Bitmap?) -> Unit) {
        if (released) return
        val key = m.thumbKey()
        // A cache hit calls cb synchronously on the caller's thread; a recycled entry falls
        // through to a fresh decode.
        big.get(key)?.let {
            if (!it.isRecycled) {
                cb(it)
                return
            }
        }
        try {
            // On a miss, the decode runs on the pool and the result is posted to host.main, where
            // it is cached and passed to cb; a failed decode passes null.
            decoder.execute {
                val bmp = try { decodeBig(m) } catch (t: Throwable) { null }
                host.main.post {
                    // Results that arrive after release() are dropped without touching the cache
                    // or the page.
                    if (released) return@post
                    if (bmp != null) big.put(key, bmp)
                    try { cb(bmp) } catch (e: Throwable) {}
                }
            }
        } catch (e: Throwable) {}
    }

    private fun decodeBig(m: PMedia): Bitmap? {
        val ep = m.editedPath
        // For a video, the bitmap is a frame at time 0 from the edited file if there is one,
        // otherwise from the content URI; 1600 is passed as the last argument.
        if (m.isVideo) return Img.videoFrame(context, if (ep == null) m.uri else null, ep, 0L, 1600)
        if (ep != null) return Img.decodeFile(ep, 4096, 12_000_000L)
        return Img.decodeUri(context, m.uri, Img.orientation(context, m), 4096, 12_000_000L)
    }

    private fun openStream(m: PMedia): InputStream? {
        val ep = m.editedPath
        // The region decoder reads the edited file when one exists, otherwise the original content
        // URI.
        return if (ep != null) FileInputStream(ep) else context.contentResolver.openInputStream(m.uri)
    }

    // ---------- 区域解码（在 regionExec 单线程上运行） ----------
    private fun closeRegion() {
        // Runs on regionExec only; clearing regionKey makes the next ensureRegion open a new
        // decoder.
        try { regionDec?.recycle() } catch (t: Throwable) {}
        regionDec = null
        regionKey = ""
    }

    private fun ensureRegion(m: PMedia): IntArray? {
        val key = m.thumbKey()
        // A decoder is reused while the same media keeps asking for tiles; switching media frees
        // the old one first.
        if (key != regionKey || regionDec == null) {
            closeRegion()
            val s = openStream(m) ?: return null
            try {
                regionDec = BitmapRegionDecoder.newInstance(s, false)
            } finally {
                try { s.close() } catch (t: Throwable) {}
            }
            // An edited file has no rotation applied, while the original uses the media's
            // orientation, so tiles come out upright.
            regionDeg = if (m.editedPath != null) 0 else Img.orientation(context, m)
            regionKey = key
        }
        val rd = regionDec ?: return null
        return intArrayOf(rd.width, rd.height, regionDeg)
    }

    private fun decodeRegion(m: PMedia, r: Rect, fullW: Int, fullH: Int, sample: Int): Bitmap? {
        val dims = ensureRegion(m) ?: return null
        val w = dims[0]
        val h = dims[1]
        val deg = dims[2]
        // rW × rH are the decoder's dimensions in display orientation, the same space as fullW ×
        // fullH that the zoom view passes in.
        val swap = (deg == 90 || deg == 270)
        val rW = if (swap) h else w
        val rH = if (swap) w else h
        if (rW <= 0 || rH <= 0) return null
        // 方向守卫
        val landDec = rW > rH
        val landShow = fullW > fullH
        // If the decoder's landscape/portrait shape disagrees with the displayed size, and neither
        // is square, the request is rejected instead of decoding a mismatched tile.
        if (landDec != landShow && rW != rH && fullW != fullH) return null
        // Scales the view-space rect into decoder pixels; rr and bb are clamped to the displayed
        // bounds.
        val sx = rW.toFloat() / max(1, fullW)
        val sy = rH.toFloat() / max(1, fullH)
        val l = (r.left * sx).toInt()
        val t0 = (r.top * sy).toInt()
        val rr = min(rW, (r.right * sx).toInt())
        val bb = min(rH, (r.bottom * sy).toInt())
        if (rr <= l || bb <= t0) return null
        // Maps the display rect back to the raw, unrotated source. Example: raw 3000×4000 at 90°,
        // full 2000×1500 and r (100, 50, 300, 250) give l = 200, t0 = 100, rr = 600, bb = 500, so
        // the raw rect is (100, 3400, 500, 3800).
        val rect = when (deg) {
            90 -> Rect(t0, h - rr, bb, h - l)
            180 -> Rect(w - rr, h - bb, w - l, h - t0)
            270 -> Rect(w - bb, l, w - t0, rr)
            else -> Rect(l, t0, rr, bb)
        }
        // Clips the rect to the raw image; an empty overlap gives null.
        if (!rect.intersect(0, 0, w, h)) return null
        val opts = BitmapFactory.Options().apply { inSampleSize = max(1, sample) }
        val reg = regionDec ?: return null
        val bitmap = reg.decodeRegion(rect, opts) ?: return null
        // The tile is rotated by the orientation so it matches the displayed image.
        return Img.rotate(bitmap, deg)
    }

    // ---------- 页绑定单元 ----------
    inner class PageHolder(val page: PageView) : RecyclerView.ViewHolder(page)

    /**
     * A single pager page: the zoom image at index 0, the play icon above it and the progress bar
     * last, with a GIF or video view inserted at index 1 when needed.
     */
    inner class PageView : FrameLayout(context) {
        var media: PMedia? = null
            private set
        val zoom = ZoomImageView(context)
        private val play = PIcon(context, PIcon.PLAY)
        private var video: VideoView? = null
        private var gif: GifView? = null
        val progress = VideoProgress(context)
        /**
         * The thumbKey of the bound media; async thumbnail, full-image and GIF results apply only
         * while it still matches, so results for an earlier media are ignored after a rebind.
         */
        private var token = ""
        // 播放进度轮询
        private val ticker = object : Runnable {
            override fun run() {
                val v = video ?: return
                try {
                    progress.update(v.currentPosition, v.duration)
                } catch (t: Throwable) {}
                // Reposts itself every 200 ms; stopVideo sets video to null and removes the
                // callback, which ends the loop.
                host.main.postDelayed(this, 200)
            }
        }

        init {
            addView(zoom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(play, LayoutParams(dpi(context, 64f), dpi(context, 64f), Gravity.CENTER))
            play.setOnClickListener { host.guard { startVideo() } }
            progress.visibility = View.GONE
            // 进度条抬到已选条上方，避免被底部栏遮挡
            addView(
                progress,
                LayoutParams(LayoutParams.MATCH_PARENT, dpi(context, 32f), Gravity.BOTTOM)
                    .apply { bottomMargin = host.bottomH + stripH + dpi(context, 6f) }
            )
            // A single tap on the image toggles the bars and strip.
            zoom.onTap = { host.guard { toggleBars() } }
        }

        fun bind(m: PMedia) {
            // Rebinding a recycled page first tears down its video and GIF from the previous
            // media.
            stopVideo()
            stopGif()
            // 防回收串缩放态：重置变换
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            media = m
            zoom.zoomEnabled = !m.isVideo
            play.visibility = if (m.isVideo) View.VISIBLE else View.GONE
            val key = m.thumbKey()
            token = key
            setupRegion(m)
            // 渐进加载：大图缓存 → 预览缩略图兜底 → 后台高清
            val bigCached = big.get(key)
            // Stages: a cached full bitmap is shown at once; otherwise the thumbnail is shown
            // first, and the full decode then replaces it.
            if (bigCached != null && !bigCached.isRecycled) {
                zoom.setImage(bigCached, true)
            } else {
                val thumb = host.thumbs.cached(m)
                zoom.setImage(thumb, true)
                if (thumb == null) host.thumbs.load(m, host.thumbPx) { b ->
                    if (token == key && b != null && !zoom.hasImage()) zoom.setImage(b, true)
                }
                // The full bitmap always replaces what is shown; the second argument is true only
                // when the page is still empty.
                loadBig(m) { b -> if (token == key && b != null) zoom.setImage(b, !zoom.hasImage()) }
            }
            // GIF 动效叠加（仅原图）
            if (m.isGif() && m.editedPath == null) startGif(m, key)
        }

        private fun setupRegion(m: PMedia) {
            zoom.regionLoader = null
            zoom.fullW = 0
            zoom.fullH = 0
            if (m.isVideo || m.isGif()) return
            // The full size is in display orientation: width and height are swapped for 90° and
            // 270° sources, and edited files use their own stored size.
            val rot = m.orientation == 90 || m.orientation == 270
            val w = if (m.editedPath != null) m.editedWidth else if (rot) m.height else m.width
            val h = if (m.editedPath != null) m.editedHeight else if (rot) m.width else m.height
            // Without a known size, tiling stays off and the zoom view uses only the full bitmap.
            if (w <= 0 || h <= 0) return
            zoom.fullW = w
            zoom.fullH = h
            zoom.regionLoader = { r, sample, cb ->
                try {
                    regionExec.execute {
                        val bmp = try { decodeRegion(m, r, w, h, sample) } catch (t: Throwable) { null }
                        host.main.post {
                            // A tile for media that is no longer bound to this page, or that
                            // arrives after release(), is recycled and not delivered.
                            if (released || this.media !== m) {
                                if (bmp != null) try { bmp.recycle() } catch (e: Throwable) {}
                                return@post
                            }
                            cb(bmp)
                        }
                    }
                } catch (e: Throwable) {}
            }
        }

        private fun startGif(m: PMedia, key: String) {
            try {
                decoder.execute {
                    var drawable: Drawable? = null
                    var movie: Movie? = null
                    try {
                        // API 28+ decodes an animated Drawable with ImageDecoder; older versions
                        // read the whole stream into memory for Movie.
                        if (Build.VERSION.SDK_INT >= 28) {
                            drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.contentResolver, m.uri))
                        } else {
                            val input = context.contentResolver.openInputStream(m.uri)
                            if (input != null) {
                                try {
                                    val bytes = input.readBytes()
                                    movie = Movie.decodeByteArray(bytes, 0, bytes.size)
                                } finally {
                                    try { input.close() } catch (t: Throwable) {}
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        drawable = null
                        movie = null
                    }
                    val gifDrawable = drawable
                    val gifMovie = movie
                    host.main.post {
                        host.guard {
                            // The GIF is added only if this page still shows the same media and
                            // decoding produced something.
                            if (released || token != key) return@guard
                            if (gifDrawable == null && gifMovie == null) return@guard
                            val gifView = GifView(context)
                            gifView.setSource(gifDrawable, gifMovie)
                            gifView.setOnClickListener { host.guard { toggleBars() } }
                            gif = gifView
                            // Index 1 puts the GIF above the hidden zoom view and below the play
                            // icon and progress bar.
                            addView(gifView, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                            zoom.visibility = View.INVISIBLE
                        }
                    }
                }
            } catch (e: Throwable) {}
        }

        /**
         * Does nothing when no GIF is attached; otherwise it removes the view and shows the zoom
         * image again.
         */
        fun stopGif() {
            val g = gif ?: return
            gif = null
            g.stop()
            try { removeView(g) } catch (e: Throwable) {}
            zoom.visibility = View.VISIBLE
        }

        fun startVideo() {
            val m = media ?: return
            if (!m.isVideo) return
            // Stops every other page's video first, so only this page plays audio.
            stopAllVideo(this) // 独占音频
            // A paused VideoView resumes; otherwise a new one is created, pointed at the edited
            // file or the content URI, and started.
            video?.let { it.start() } ?: run {
                val vv = VideoView(context)
                video = vv
                addView(vv, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
                val ep = m.editedPath
                vv.setVideoURI(if (ep != null) Uri.fromFile(File(ep)) else m.uri)
                vv.setOnCompletionListener {
                    host.guard {
                        play.visibility = View.VISIBLE
                    }
                }
                vv.setOnErrorListener { _, _, _ ->
                    host.guard {
                        host.toast("视频无法播放")
                        stopVideo()
                    }
                    true
                }
                // The video view consumes all touches, so taps do not reach the zoom view; lifting
                // a finger pauses playback.
                vv.setOnTouchListener { _, ev ->
                    if (ev.actionMasked == MotionEvent.ACTION_UP) host.guard { pauseVideo() }
                    true
                }
                vv.start()
            }
            play.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // The callback is removed before it is posted, so repeated starts never run two
            // polling loops.
            host.main.removeCallbacks(ticker)
            host.main.post(ticker)
        }

        fun pauseVideo() {
            val v = video ?: return
            try {
                v.pause()
            } catch (t: Throwable) {}
            play.visibility = View.VISIBLE
        }

        fun stopVideo() {
            // Clearing `video` and removing the ticker stops progress polling; the play icon
            // returns only for video media.
            host.main.removeCallbacks(ticker)
            val v = video
            video = null
            if (v != null) {
                try { v.stopPlayback() } catch (t: Throwable) {}
                try { removeView(v) } catch (t: Throwable) {}
            }
            play.visibility = if (media != null && media!!.isVideo) View.VISIBLE else View.GONE
            progress.visibility = View.GONE
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        /**
         * Page count follows `items` directly; it is only correct after the notifyDataSetChanged
         * calls that follow each reassignment.
         */
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val pv = PageView()
            pv.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            return PageHolder(pv)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            try {
                // Out-of-range positions are skipped, and bind failures are caught so one bad item
                // does not break the pager.
                if (position in items.indices) holder.page.bind(items[position])
            } catch (e: Throwable) {}
        }

        /**
         * Pages leaving the pool release their player and GIF, so nothing plays off-screen.
         */
        override fun onViewRecycled(holder: PageHolder) {
            try {
                holder.page.stopVideo()
                holder.page.stopGif()
            } catch (e: Throwable) {}
        }
    }

    // ---------- 已选胶片 ----------
    inner class StripHolder(val cell: StripCell) : RecyclerView.ViewHolder(cell)

    /**
     * Strip thumbnail cell: the image, plus a green outline when it is the current page; a tap
     * jumps the pager to that item.
     */
    inner class StripCell : FrameLayout(context) {
        private val img = CellImage(context)
        private val border = View(context)
        private var media: PMedia? = null

        init {
            addView(img, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            border.background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(dpi(context, 2f), PK.GREEN)
            }
            addView(border, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            setOnClickListener { host.guard { media?.let { jumpTo(it) } } }
        }

        fun bind(m: PMedia) {
            media = m
            img.media = m
            val bmp = host.thumbs.cached(m)
            if (bmp != null) img.setBitmap(bmp)
            else {
                img.setBitmap(null)
                // The async thumbnail applies only if the cell still holds the same media, since
                // cells are recycled while loading.
                host.thumbs.load(m, host.thumbPx) { b -> if (this.media === m && b != null) img.setBitmap(b) }
            }
            // The outline marks the item shown in the pager.
            border.visibility = if (m == current()) View.VISIBLE else View.GONE
            // Selected items that are not in the pager's list are dimmed to 0.6.
            img.alpha = if (items.contains(m)) 1f else 0.6f
        }
    }

    inner class StripAdapter : RecyclerView.Adapter<StripHolder>() {
        /**
         * The strip always mirrors host.selected, in order.
         */
        override fun getItemCount() = host.selected.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StripHolder {
            val cell = StripCell()
            val lp = RecyclerView.LayoutParams(dpi(context, 52f), dpi(context, 52f))
            lp.rightMargin = dpi(context, 8f)
            cell.layoutParams = lp
            return StripHolder(cell)
        }

        override fun onBindViewHolder(holder: StripHolder, position: Int) {
            try {
                if (position < host.selected.size) holder.cell.bind(host.selected[position])
            } catch (e: Throwable) {}
        }
    }

    // 拖拽排序：拖动中逐步移动 selected，松手后在 onStripReordered 同步
    inner class StripDrag : ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
        /**
         * Moves stay within host.selected: the list is reordered on every step, and the page sync
         * waits until clearView.
         */
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, tgt: RecyclerView.ViewHolder): Boolean {
            if (single) return false
            val f = vh.adapterPosition
            val t = tgt.adapterPosition
            if (f < 0 || t < 0 || f >= host.selected.size || t >= host.selected.size) return false
            host.moveSelected(f, t)
            stripAdapter.notifyItemMoved(f, t)
            stripMoved = true
            return true
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
        /**
         * Drag starts on a long press, except in single-select mode.
         */
        override fun isLongPressDragEnabled() = !single
        override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, state: Int) {
            super.onSelectedChanged(vh, state)
            if (state == ItemTouchHelper.ACTION_STATE_DRAG && vh != null) {
                stripDragging = true
                // The lifted cell grows to 1.15× and stays at 0.9 alpha until clearView restores
                // it.
                vh.itemView.animate().scaleX(1.15f).scaleY(1.15f).alpha(0.9f).setDuration(150).start()
            }
        }

        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            vh.itemView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150).start()
            stripDragging = false
            // The pager and host are synced once when the drag ends, and only if a move happened.
            if (stripMoved) {
                stripMoved = false
                // 松手时单次同步顺序（页同步）
                host.guard { onStripReordered() }
            }
        }
    }
}
