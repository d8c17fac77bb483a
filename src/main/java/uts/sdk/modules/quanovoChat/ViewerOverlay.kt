/*
 * A full-screen viewer built as a FrameLayout and added to the activity's decor view, stacking a
 * black backdrop, one page per item around the current index, a control layer (chrome) and, when
 * shown, a bottom sheet. open() measures the decor, darkens the system bars, attaches the overlay,
 * builds the nearby pages and animates in. close() animates out, detaches and then runs an
 * optional callback. Touches pass through the scale and tap detectors first, and then a
 * per-gesture mode decides between paging, pull-down dismiss and panning a zoomed page. Pages are
 * keyed by their position in items, so inserting at the head must shift those keys and the index
 * together. Events go to the host through onAction as an action name plus a JSON payload.
 */
package uts.sdk.modules.quanovoChat

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import io.dcloud.uts.toString

import kotlin.math.abs
import kotlin.math.max

import org.json.JSONObject

/**
 * 查看器容器:全屏视图直接挂到 DecorView 上,盖住状态栏与导航栏。
 * 层次自下而上为:背景遮罩、pager 页、chrome 控件层。
 */
@SuppressLint("ViewConstructor")
class ViewerOverlay(
    private val activity: Activity,
    private val items: MutableList<ViewerItem>,
    startIndex: Int,
    private val startRect: Rect?,
    // 关闭与翻页时按下标取锚点矩形
    private val rectFor: ((Int) -> Rect?)?,
    private val onAction: ((String, JSONObject) -> Unit)?
) : FrameLayout(activity) {
    /**
     * Index the viewer opened at. When no rectFor is given, changeIndex uses startRect as the
     * close target only on this index. insert() at the head shifts it together with index.
     */
    private var first = startIndex
    private var index = startIndex
    /**
     * The overlay is added to this root view, and the decor's size and on-screen origin drive the
     * page size and local().
     */
    private val decor = activity.window.decorView as ViewGroup
    private val backdrop = View(activity)
    /**
     * Keyed by position in items. After ensurePages it holds only the keys index-1..index+1 that
     * fall inside the list.
     */
    private val pages = HashMap<Int, ViewerPage>()
    /**
     * Set in open(). Until then they are 0, and strides and chrome positions derived from them are
     * meaningless.
     */
    private var pageW = 0
    private var pageH = 0
    /**
     * System bar insets, read once in open(). They keep the close button and the bottom row clear
     * of the bars.
     */
    private var bottomInset = 0
    private var topInset = 0
    private val gap = dp(activity, 16f) // 翻页间距

    // 动效
    private var target: Rect? = startRect
    /**
     * While either flag is set, gestures, taps, pinches and long presses are ignored. closing is
     * never cleared, so an overlay closes at most once.
     */
    private var opening = false
    private var closing = false
    /**
     * Callback passed to close(). finishClose runs it only after the overlay has been removed from
     * its parent.
     */
    private var closeThen: (() -> Unit)? = null
    /**
     * Holds the current enter, exit or snap-back animation, so that a new touch or close() can
     * cancel it.
     */
    private var stageAnim: ValueAnimator? = null
    /**
     * darkBars saves the previous bar appearance in the old* fields when turning on and restores
     * it when turning off. The barsDark guard makes repeated calls no-ops, so the saved values are
     * never overwritten by the dark ones.
     */
    private var barsDark = false
    private var oldNavColor = 0
    private var oldLightStatus = false
    private var oldLightNav = false
    private val bubbleRadius = viewerDp(activity, 8f)
    private val main = Handler(Looper.getMainLooper())

    // chrome 控件
    private val chrome = FrameLayout(activity)
    private val closeButton = ViewerCircleButton(activity, 0, 29f)
    /**
     * Bottom row, left to right. buildChrome pairs these by position with the forward, save, grid
     * and menu actions.
     */
    private val dock = listOf(
        ViewerCircleButton(activity, 1, 28f),
        ViewerCircleButton(activity, 2, 28f),
        ViewerCircleButton(activity, 3, 28f),
        ViewerCircleButton(activity, 4, 28f)
    )
    private val originalPill = TextView(activity)
    private val livePill = TextView(activity)
    private val toggle = ViewerPlayIcon(activity)
    private val timeText = TextView(activity)
    private val speedText = TextView(activity)
    private val progress = ViewerProgress(activity)
    /**
     * The visibility the user asked for. chrome.alpha can differ while a pull-down or fade is
     * running.
     */
    private var chromeVisible = true
    /**
     * Re-checks its conditions when it runs, because a sheet, a progress drag or closing may have
     * started after it was posted.
     */
    private val hideRunnable = Runnable { if (sheet == null && !progress.dragging && !closing) setChrome(false) }

    /**
     * Runs after the properties above it and before those below it. Adding the backdrop first
     * makes it child 0; pages are later inserted at child 1, under the chrome, and sheets are
     * appended on top.
     */
    init {
        backdrop.setBackgroundColor(Color.BLACK)
        backdrop.alpha = 0f
        addView(backdrop, LayoutParams(-1, -1))
        buildChrome()
    }

    // 手势 ----------------------------------------------------------------
    private val slop = ViewConfiguration.get(activity).scaledTouchSlop

    // slop 取自系统可滑动判定的基准值
    private val scaler = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Refuses a pinch during open or close animations, during pull-down, while the pager is
        // displaced or after a long press. In those cases scaling stays false.
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            val page = pages[index] ?: return false
            if (opening || closing || mode == 2 || pagerOffset != 0f || longPressed) {
                return false
            }
            // The focus is remembered so that onScale can pass its movement since the last event
            // as a pan, e.g. focus (100,200) to (110,195) gives (10,-5).
            scaling = true
            focusX = d.focusX
            focusY = d.focusY
            page.cancelAnim()
            return true
        }

        override fun onScale(d: ScaleGestureDetector): Boolean {
            pages[index]?.zoomAround(d.scaleFactor, d.focusX, d.focusY, d.focusX - focusX, d.focusY - focusY)
            focusX = d.focusX
            focusY = d.focusY
            return true
        }
    })
    private val taps = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // On video pages the tap is handled here at once. Image pages wait for
        // onSingleTapConfirmed, so the first tap of a double tap does not close the viewer.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // 视频页没有双击缩放,抬手即处理点击,不等单击确认
            if (pages[index]?.item?.video == true) {
                tapped(e.x, e.y)
            }
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (pages[index]?.item?.video == true) {
                return true
            }
            tapped(e.x, e.y)
            return true
        }

        // Double tap toggles zoom only on image pages and never during open or close.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val page = pages[index] ?: return true
            if (!page.item.video && !opening && !closing) {
                page.toggleZoom(e.x, e.y)
            }
            return true
        }

        // A long press opens the menu only on an idle, undecided gesture over an image page with
        // no sheet. longPressed then makes onTouchEvent swallow the rest of the gesture and makes
        // tapped() ignore it.
        override fun onLongPress(e: MotionEvent) {
            val page = pages[index] ?: return
            if (opening || closing || scaling || mode != 0 || page.item.video || sheet != null) {
                return
            }
            longPressed = true
            showMenu()
        }
    })
    /**
     * The sheet currently shown. While it is non-null, taps, long-press menus, auto-hide and
     * further sheets are held off, and touches go to child views.
     */
    private var sheet: ViewerSheet? = null
    /**
     * Decided on ACTION_DOWN by onInterceptTouchEvent and kept for the whole gesture.
     */
    private var blocked = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Obtained on each ACTION_DOWN and recycled on UP or CANCEL, or earlier after a long press.
     */
    private var velocity: VelocityTracker? = null
    private var scaling = false
    private var focusX = 0f
    private var focusY = 0f
    private var longPressed = false
    /**
     * 4 is also used, meaning the rest of the gesture is ignored.
     */
    private var mode = 0 // 0 观望 1 看图翻页 2 下拉关闭 3 放大看图
    private var dragX = 0f // 下拉关闭中整个面板的位移
    private var dragY = 0f
    /**
     * Horizontal pager displacement in pixels, added to every page's translation. 0 means the
     * pager is at rest, and movePager keeps it within ±stride.
     */
    private var pagerOffset = 0f
    private var pagerAnim: ValueAnimator? = null

    // 状态 ----------------------------------------------------------------

    /**
     * 把新一批条目插到头部或尾部,去掉已有 id 的重复项;
     * 插在头部时,当前下标与已建页的下标一起平移。
     */
    fun insert(more: List<ViewerItem>, head: Boolean) {
        // New items are checked only against ids already in items, so two entries that share an id
        // within `more` both get in.
        val fresh = more.filter { candidate ->
            items.none { it.id == candidate.id }
        }
        // The side's request flag is cleared even when nothing new arrived. askEdge can then ask
        // that side again on the next page change.
        edgeAsked[if (head) 0 else 1] = false
        if (fresh.isEmpty()) {
            return
        }
        if (head) {
            items.addAll(0, fresh)
            val shift = fresh.size
            // Re-keying goes through a copy because every key moves. For example, pages {4,5,6}
            // with 3 items added at the head become {7,8,9}, and index 5 becomes 8, so every page
            // keeps its translation.
            val moved = HashMap(pages)
            pages.clear()
            moved.forEach { (key, page) ->
                pages[key + shift] = page
            }
            index += shift
            first += shift
        } else {
            items.addAll(fresh)
        }
        // After a head insert the keys already cover index±1. After a tail insert, a last page
        // that had no right neighbour gets one here.
        ensurePages()
        refreshChrome()
        askEdge()
    }

    /**
     * [0] is the head and [1] the tail. Each side's "edge" action is sent once, until insert()
     * clears the flag.
     */
    private val edgeAsked = booleanArrayOf(false, false)

    /**
     * Asks for more items when within 2 of the start or 3 of the end. With 10 items, index 7 asks
     * for the tail; with 4 items at index 0, both sides are asked.
     */
    private fun askEdge() {
        val act = onAction ?: return
        if (index <= 2 && !edgeAsked[0]) {
            edgeAsked[0] = true
            runCatching { act.invoke("edge", JSONObject().put("side", "head")) }
        }
        if (index >= items.size - 3 && !edgeAsked[1]) {
            edgeAsked[1] = true
            runCatching { act.invoke("edge", JSONObject().put("side", "tail")) }
        }
    }

    /**
     * Distance between neighbouring page origins: a page width plus the gap, so neighbours sit
     * fully off screen.
     */
    private fun getStride() = pageW + gap

    /**
     * The chrome starts fully transparent, and open() fades it in together with the backdrop.
     */
    private fun buildChrome() {
        addView(chrome, LayoutParams(-1, -1))
        chrome.alpha = 0f

        closeButton.contentDescription = "关闭"
        closeButton.setOnClickListener { close() }
        chrome.addView(closeButton)

        val actions = listOf("转发", "保存", "全部图片与视频", "更多")
        dock.forEachIndexed { i, button ->
            button.contentDescription = actions[i]
            chrome.addView(button)
        }
        dock[0].setOnClickListener { emit("forward") }
        dock[1].setOnClickListener { emit("save") }
        dock[2].setOnClickListener { emit("grid") }
        dock[3].setOnClickListener { showMenu() }

        originalPill.setTextColor(Color.WHITE)
        originalPill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        originalPill.setFontFeatureSettings("tnum")
        originalPill.gravity = Gravity.CENTER
        originalPill.setPadding(dp(activity, 14f), 0, dp(activity, 14f), 0)
        originalPill.background = GradientDrawable().apply { setColor(0x59000000); cornerRadius = viewerDp(activity, 15f); setStroke(1, 0x99FFFFFF.toInt()) }
        originalPill.visibility = View.GONE
        // Tapping the original pill forwards to the current page; nothing happens if there is no
        // current page.
        originalPill.setOnClickListener { pages[index]?.requestOriginal() }
        chrome.addView(originalPill)

        livePill.text = "◎ 实况"
        livePill.setTextColor(Color.WHITE)
        livePill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        livePill.gravity = Gravity.CENTER
        livePill.setPadding(dp(activity, 10f), 0, dp(activity, 10f), 0)
        livePill.background = GradientDrawable().apply { setColor(0x59000000); cornerRadius = viewerDp(activity, 13f) }
        livePill.visibility = View.GONE
        // While the live content plays, a tap stops it on the page. Otherwise the host is asked
        // through the "live" action.
        livePill.setOnClickListener {
            val page = pages[index] ?: return@setOnClickListener
            if (page.livePlaying) {
                page.stopLive()
            } else {
                emit("live")
            }
        }
        chrome.addView(livePill)

        toggle.contentDescription = "播放或暂停"
        toggle.setOnClickListener {
            pages[index]?.togglePlay()
            scheduleHide()
        }
        chrome.addView(toggle)

        listOf(timeText, speedText).forEach { text ->
            text.setTextColor(0xB3FFFFFF.toInt())
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            text.setFontFeatureSettings("tnum")
            text.gravity = Gravity.CENTER_VERTICAL
            text.includeFontPadding = false
        }
        chrome.addView(timeText)
        speedText.text = "倍速"
        speedText.gravity = Gravity.CENTER
        speedText.setPadding(dp(activity, 4f), 0, dp(activity, 4f), 0)
        speedText.setOnClickListener { showSpeedSheet() }
        chrome.addView(speedText)
        // While the bar is dragged, auto-hide is held off and each value is passed to the page.
        // The release seeks and re-arms the hide timer.
        progress.onChange = { value ->
            main.removeCallbacks(hideRunnable)
            pages[index]?.let { page ->
                page.scrub(value)
                refreshVideo(page)
            }
        }
        progress.onEnd = { value ->
            pages[index]?.let { page ->
                page.seekEnd(value)
                refreshVideo(page)
            }
            scheduleHide()
        }
        chrome.addView(progress)

        // The video row stays hidden until refreshChrome finds a video page.
        listOf(toggle, timeText, speedText, progress).forEach { it.visibility = View.GONE }
    }

    // 布局 ----------------------------------------------------------------

    private fun place(v: View, cx: Int, cy: Int, size: Int) {
        val lp = LayoutParams(size, size, Gravity.TOP or Gravity.START)
        lp.leftMargin = cx - size / 2
        lp.topMargin = cy - size / 2
        v.layoutParams = lp
    }

    /**
     * Called once from open() after pageW, pageH and the insets are known. Every position is
     * absolute, so a later size change is not picked up.
     */
    private fun layoutChrome() {
        fun x(v: Float) = dp(activity, v)
        val size = x(44f)
        // 左上:关闭按钮
        place(
            closeButton,
            x(15f) + x(14.5f),
            topInset + x(6f) + x(14.5f),
            size
        )

        // 底部一行:转发 / 保存 / 全部 / 更多
        val dy = pageH - max(x(30f), bottomInset + x(10f)) - x(28f)
        // Centre of the rightmost dock button. The others step left by x(39f) each.
        val right = pageW - x(16f) - x(14f)
        dock.forEachIndexed { i, button ->
            place(button, right - (dock.size - 1 - i) * x(39f), dy + x(14f), size)
        }
        val originalLp = LayoutParams(-2, x(30f), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        originalLp.topMargin = dy - x(30f) - x(15f)
        originalPill.layoutParams = originalLp
        // 实况按钮在关闭按钮下方
        val liveLp = LayoutParams(LayoutParams.WRAP_CONTENT, x(26f), Gravity.TOP or Gravity.START)
        liveLp.leftMargin = x(15f)
        liveLp.topMargin = topInset + x(6f) + x(29f) + x(14f)
        livePill.layoutParams = liveLp

        // 视频行:播放键贴左,时长贴住进度条左端,倍速贴右,进度条独占中段
        val vy = dy - x(24f)
        place(toggle, x(26f) + x(14f), vy, size)
        // 进度条左起 68dp,右边距 16dp,两端各多出 pad
        val barLp = LayoutParams(pageW - x(68f) - x(16f) + (progress.pad * 2).toInt(), x(32f), Gravity.TOP or Gravity.START)
        barLp.leftMargin = x(68f) - progress.pad.toInt()
        barLp.topMargin = vy - x(16f)
        progress.layoutParams = barLp

        val timeLp = LayoutParams(-2, x(18f), Gravity.TOP or Gravity.START)
        timeLp.leftMargin = x(68f)
        timeLp.topMargin = vy - x(30f) - x(9f)
        timeText.layoutParams = timeLp
        val speedLp = LayoutParams(-2, x(30f), Gravity.TOP or Gravity.END)
        speedLp.rightMargin = x(12f)
        speedLp.topMargin = vy - x(30f) - x(15f)
        speedText.layoutParams = speedLp
    }

    /**
     * Brings the chrome in line with the current page. Called on page change, page state change,
     * insert and speed change; does nothing if there is no current page.
     */
    private fun refreshChrome() {
        val page = pages[index] ?: return
        val isVideo = page.item.video
        listOf(toggle, timeText, speedText, progress).forEach {
            val visibility = if (isVideo) View.VISIBLE else View.GONE
            // Visibility is set only when it changes, so unchanged views are not touched.
            if (it.visibility != visibility) it.visibility = visibility
        }
        val liveVisible = if (page.item.live && !page.item.video) View.VISIBLE else View.GONE
        if (livePill.visibility != liveVisible) livePill.visibility = liveVisible
        livePill.alpha = if (page.livePlaying) 0.6f else 1f
        val original = page.originalButtonText()
        // 原图按钮:视频页靠左,图片页在底部按钮行上方居中
        val lp = originalPill.layoutParams as? LayoutParams
        if (lp != null) {
            val x = { v: Float -> dp(activity, v) }
            val dy = pageH - max(x(30f), bottomInset + x(10f)) - x(28f)
            if (page.item.video) {
                lp.gravity = Gravity.TOP or Gravity.START
                lp.leftMargin = x(16f)
                lp.topMargin = dy - x(1f)
            } else {
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                lp.leftMargin = 0
                lp.topMargin = dy - x(30f) - x(15f)
            }
            originalPill.layoutParams = lp
        }
        if (original == null) {
            // 淡出结束时当前页仍无原图按钮才隐藏
            if (originalPill.visibility == View.VISIBLE) {
                originalPill.animate().alpha(0f).setDuration(220).withEndAction {
                    if (pages[index]?.originalButtonText() == null) {
                        originalPill.visibility = View.GONE
                    }
                }.start()
            }
        } else {
            if (originalPill.text.toString(10) != original) originalPill.text = original
            // A pill that was hidden first drops to alpha 0 so that it visibly fades in. One that
            // is already visible just animates to 1.
            var unfold = originalPill.visibility != View.VISIBLE
            if (unfold) {
                originalPill.alpha = 0f
                originalPill.visibility = View.VISIBLE
            }
            originalPill.animate().alpha(1f).setDuration(200).start()
        }
        if (page.item.video) refreshVideo(page)
    }

    /**
     * While the bar is dragged, the time label shows the dragged fraction of the total, e.g. 0.25
     * of 80000 ms shows 20000 ms, not the playback position.
     */
    private fun refreshVideo(p: ViewerPage) {
        toggle.playing = p.isPlaying()
        val total = p.totalMs
        val pos = if (progress.dragging) (progress.value * total).toInt() else p.positionMs
        timeText.text = "${viewerTime(pos)} / ${viewerTime(total)}"
        // A total of 0 gives 0 instead of dividing by zero.
        progress.value = if (total > 0) p.positionMs.toFloat() / total else 0f
        progress.buffered = p.bufferedFraction
        // At speed 1 the default "倍速" label is shown instead of a number.
        val label = if (p.getSpeed() == 1f) "倍速" else speedLabel(p.getSpeed())
        if (speedText.text.toString(10) != label) speedText.text = label
    }

    /**
     * 0.75 and 1.25 are matched exactly because the one-decimal format would round them to 0.8X
     * and 1.3X.
     */
    private fun speedLabel(s: Float): String {
        if (s == 0.75f) return "0.75X"
        if (s == 1.25f) return "1.25X"
        return "%.1fX".format(s)
    }

    /**
     * Showing the chrome re-arms auto-hide; hiding it only clears any pending hide.
     */
    private fun setChrome(visible: Boolean) {
        chromeVisible = visible
        main.removeCallbacks(hideRunnable)
        chrome.animate().cancel()
        chrome.animate().alpha(if (visible) 1f else 0f).setDuration(220).setInterpolator(ChatViewer.EASE).start()
        if (visible) scheduleHide()
    }

    /**
     * Always clears the pending hide first. It reposts only for a playing video with visible
     * chrome and no sheet, drag or close, so image pages never auto-hide.
     */
    private fun scheduleHide() {
        main.removeCallbacks(hideRunnable)
        // 只在视频播放中自动隐藏
        val page = pages[index] ?: return
        if (chromeVisible && sheet == null && !closing && !progress.dragging && page.item.video && page.isPlaying()) {
            main.postDelayed(hideRunnable, 3000)
        }
    }

    /**
     * The chrome fills the overlay with no offset, so each control's left, top, right and bottom
     * are compared directly with touch coordinates. Controls count only when the chrome is at
     * least half visible and the control itself is not nearly transparent; timeText is not a
     * target.
     */
    private fun hitChrome(x: Float, y: Float): Boolean {
        if (!chromeVisible || chrome.alpha < 0.5f) return false
        val targets = mutableListOf<View>(closeButton)
        targets.addAll(dock)
        targets.add(originalPill)
        targets.add(livePill)
        targets.add(toggle)
        targets.add(speedText)
        targets.add(progress)
        return targets.any {
            it.visibility == View.VISIBLE &&
                it.alpha > 0.1f &&
                x >= it.left &&
                x < it.right &&
                y >= it.top &&
                y < it.bottom
        }
    }

    // 菜单 ----------------------------------------------------------------

    private fun emit(action: String, extra: JSONObject? = null) {
        val page = pages[index] ?: return
        val payload = extra ?: JSONObject()
        runCatching { payload.put("id", page.item.id) }
        runCatching { onAction?.invoke(action, payload) }
        scheduleHide()
    }

    /**
     * labels and actions are parallel lists, so the picked index selects the action. Image pages
     * get one extra entry at the end.
     */
    private fun showMenu() {
        val page = pages[index] ?: return
        if (sheet != null || closing) {
            return
        }
        val labels = mutableListOf("发送给朋友", "收藏",
            if (page.item.video) "保存视频" else "保存图片", "定位到聊天位置", "用其他应用打开")
        val actions = mutableListOf("forward", "favorite", "save", "locate", "openWith")
        if (!page.item.video) {
            labels.add("识别图中二维码")
            actions.add("qrcode")
        }
        showSheet(labels, -1) { choice ->
            if (actions[choice] == "locate") {
                // 先正常关闭,关闭动画结束后再请求定位
                val id = page.item.id
                val act = onAction
                close {
                    if (act != null) {
                        runCatching { act.invoke("locate", JSONObject().put("id", id)) }
                    }
                }
            } else {
                emit(actions[choice])
            }
        }
    }

    /**
     * indexOfFirst yields -1 when the speed matches no rate within 0.01. That is the same value
     * showMenu passes for no checked entry.
     */
    private fun showSpeedSheet() {
        val page = pages[index] ?: return
        if (!page.item.video) return
        val rates = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        val current = rates.indexOfFirst { abs(it - page.getSpeed()) < 0.01f }
        val labels = rates.map { speedLabel(it) }
        showSheet(labels, current) { choice ->
            page.setSpeed(rates[choice])
            refreshChrome()
            scheduleHide()
        }
    }

    /**
     * Only one sheet at a time; auto-hide is paused while it is open. onDismiss clears sheet only
     * if it is still this view, since close() may already have removed it and set sheet to null.
     */
    private fun showSheet(titles: List<String>, checked: Int, picked: (Int) -> Unit) {
        if (sheet != null) {
            return
        }
        main.removeCallbacks(hideRunnable)
        val view = ViewerSheet(activity, titles, checked, bottomInset, picked)
        view.onDismiss = {
            if (sheet == view) {
                sheet = null
            }
            scheduleHide()
        }
        sheet = view
        addView(view, LayoutParams(-1, -1))
        view.show()
    }

    // 外部更新 --------------------------------------------------------------

    fun update(id: String, data: JSONObject) {
        if (closing) {
            return
        }
        pages.values.forEach { page ->
            if (page.item.id == id) {
                page.applyUpdate(data)
            }
        }
    }

    // 生命周期 --------------------------------------------------------------

    fun open() {
        // Falls back to display metrics when the decor has not been laid out yet.
        pageW = if (decor.width > 0) decor.width else resources.displayMetrics.widthPixels
        pageH = if (decor.height > 0) decor.height else resources.displayMetrics.heightPixels
        // No root insets yields 0 for both values.
        val insets = ViewCompat.getRootWindowInsets(decor)?.getInsets(WindowInsetsCompat.Type.systemBars())
        bottomInset = insets?.bottom ?: 0
        topInset = insets?.top ?: 0
        hideKeyboard()
        darkBars(true)
        decor.addView(this, ViewGroup.LayoutParams(-1, -1))
        layoutChrome()
        ensurePages()
        // If items has no entry at index, the overlay stays attached with a transparent backdrop
        // and no animation.
        val page = pages[index] ?: return
        refreshChrome()
        // Delayed, so a load request for the list edges is sent some time after the enter
        // animation has started.
        main.postDelayed({ askEdge() }, 400L)
        page.activate()
        opening = true
        // startRect is in screen coordinates; local() moves it into decor coordinates.
        val rect = startRect?.let { local(it) }
        // 有起点矩形且已有图像时从气泡位置飞入,否则原地淡入放大
        if (rect != null && rect.width() > 0 && rect.height() > 0 && page.hasImage()) {
            val begin = page.bubbleState(rect, bubbleRadius)
            val end = page.restState()
            // busy is set for the flight and cleared when it ends.
            page.busy = true
            page.applyState(begin, end, 0f)
            page.controlsAlpha(0f)
            stageAnim = viewerAnim(340, { t ->
                page.applyState(begin, end, t)
                backdrop.alpha = t
                chrome.alpha = t
                page.controlsAlpha(t)
            }, {
                page.endFly()
                page.busy = false
                opening = false
                scheduleHide()
            })
        } else {
            page.alpha = 0f
            page.scaleX = 0.94f
            page.scaleY = 0.94f
            stageAnim = viewerAnim(260, { t ->
                page.alpha = t
                page.scaleX = 0.94f + 0.06f * t
                page.scaleY = page.scaleX
                backdrop.alpha = t
                chrome.alpha = t
            }, {
                opening = false
                scheduleHide()
            })
        }
    }

    /**
     * The back key dismisses an open sheet first and closes the viewer only when there is none.
     */
    fun back() {
        if (sheet != null) {
            sheet?.dismiss(null)
        } else {
            close()
        }
    }

    /**
     * Guarded by closing, so repeated calls are ignored. Each running animation and any sheet is
     * dropped before the exit begins.
     */
    fun close(then: (() -> Unit)? = null) {
        if (closing) {
            return
        }
        closing = true
        opening = false
        closeThen = then
        main.removeCallbacks(hideRunnable)
        sheet?.let { removeView(it) }
        sheet = null
        chrome.animate().cancel()
        pagerAnim?.cancel()
        pagerAnim = null
        stageAnim?.cancel()
        stageAnim = null
        // 离场时按当前下标重新取锚点矩形
        rectFor?.let {
            // A rectFor that throws is treated as having no anchor, which leads to the fade-out
            // path.
            target = try {
                it(index)
            } catch (e: Throwable) {
                null
            }
        }
        val page = pages[index]
        if (page == null) {
            finishClose()
            return
        }
        page.pause()
        page.cancelAnim()
        val end = target?.let { local(it) }
        // The current visual state is captured before resetStage, so the flight starts from where
        // the page is shown, including any pull-down offset or zoom.
        val begin = page.nowState()
        page.resetStage()
        page.busy = true
        page.hideVideoSurface()
        // 复位淡入动画可能留下的透明度与缩放
        page.alpha = 1f
        page.scaleX = 1f
        page.scaleY = 1f
        page.applyState(begin, begin, 1f)
        val backdropAlpha = backdrop.alpha
        val controlAlpha = page.controlsAlphaNow
        val chromeAlpha = chrome.alpha
        val screen = Rect(0, 0, pageW, pageH)
        // Flies back only to a non-empty anchor that overlaps the screen, with an image present
        // and the pager at rest. Otherwise the page fades out where it is.
        if (end != null && end.width() > 0 && end.height() > 0 && Rect.intersects(end, screen) && page.hasImage() && pagerOffset == 0f) {
            val finish = page.bubbleState(end, bubbleRadius)
            stageAnim = viewerAnim(300, { t ->
                page.applyState(begin, finish, t)
                backdrop.alpha = backdropAlpha * (1 - t)
                chrome.alpha = chromeAlpha * (1 - t)
                page.controlsAlpha(controlAlpha * (1 - t))
                // The bars are restored from the halfway point on. darkBars' guard turns the
                // repeated per-frame calls into no-ops.
                if (t >= 0.5f) {
                    darkBars(false)
                }
            }, {
                finishClose()
            })
        } else {
            // 目标不可见/已滑出:原地淡出,不做飞行
            stageAnim = viewerAnim(220, { t ->
                page.alpha = 1 - t
                page.scaleX = 1 - 0.08f * t
                page.scaleY = page.scaleX
                backdrop.alpha = backdropAlpha * (1 - t)
                chrome.alpha = chromeAlpha * (1 - t)
                if (t >= 0.5f) {
                    darkBars(false)
                }
            }, {
                finishClose()
            })
        }
    }

    /**
     * The overlay is removed before the callback runs, so the callback sees the viewer already
     * gone. The page cleanup happens in onDetachedFromWindow.
     */
    private fun finishClose() {
        darkBars(false)
        val then = closeThen
        closeThen = null
        (parent as? ViewGroup)?.removeView(this)
        then?.invoke()
    }

    /**
     * Runs whether the overlay leaves through finishClose or is removed by someone else, releasing
     * every page and restoring the bars either way.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        main.removeCallbacks(hideRunnable)
        pagerAnim?.cancel()
        stageAnim?.cancel()
        pages.values.forEach { it.release() }
        pages.clear()
        velocity?.recycle()
        velocity = null
        runCatching { darkBars(false) }
        ChatViewer.detached(this)
    }

    private fun darkBars(on: Boolean) {
        if (on == barsDark) {
            return
        }
        val window = activity.window ?: return
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            oldNavColor = window.navigationBarColor
            oldLightStatus = controller.isAppearanceLightStatusBars
            oldLightNav = controller.isAppearanceLightNavigationBars
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            @Suppress("DEPRECATION")
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            controller.isAppearanceLightStatusBars = oldLightStatus
            controller.isAppearanceLightNavigationBars = oldLightNav
            @Suppress("DEPRECATION")
            window.navigationBarColor = oldNavColor
        }
        barsDark = on
    }

    // 布局与翻页 ------------------------------------------------------------

    private fun hideKeyboard() {
        runCatching {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(decor.windowToken, 0)
        }
    }

    /**
     * Subtracts the decor's on-screen origin. For example, with the decor at (0,80), a rectangle
     * with top 500 becomes top 420.
     */
    private fun local(r: Rect): Rect {
        val pos = IntArray(2)
        decor.getLocationOnScreen(pos)
        val result = Rect(r)
        result.offset(-pos[0], -pos[1])
        return result
    }

    /**
     * Builds any missing page for index-1..index+1, starts its loading, and releases and removes
     * pages farther than one from index.
     */
    private fun ensurePages() {
        // 只在 index-1..index+1 保留页,其余回收
        for (i in (index - 1)..(index + 1)) {
            if (i < 0 || i >= items.size || pages.containsKey(i)) {
                continue
            }
            val page = ViewerPage(activity, items[i], pageW, pageH)
            wire(page)
            pages[i] = page
            // Child index 1 places the page above the backdrop (child 0) and below the chrome and
            // any sheet.
            addView(page, 1, LayoutParams(-1, -1))
            page.startLoading()
        }
        pages.keys.filter { abs(it - index) > 1 }.forEach { i ->
            pages.remove(i)?.let {
                it.release()
                removeView(it)
            }
        }
        layoutPages()
    }

    /**
     * Neighbour pages load and report too, so each callback acts only while its page is still the
     * current one, compared by identity.
     */
    private fun wire(p: ViewerPage) {
        p.onState = {
            if (pages[index] === p) {
                refreshChrome()
                scheduleHide()
            }
        }
        p.onTick = {
            if (pages[index] === p) {
                refreshVideo(p)
            }
        }
        p.onEnded = {
            if (pages[index] === p && !chromeVisible) {
                setChrome(true) // 播完重新显示 chrome
            }
        }
        // resolve and fail are hooked up only if onAction was set when the page was wired.
        // Failures are reported only for the current page.
        if (onAction != null) {
            p.onResolve = { kind ->
                runCatching { onAction?.invoke("resolve", JSONObject().put("id", p.item.id).put("kind", kind)) }
            }
        }
        if (onAction != null) {
            p.onFail = { text ->
                if (pages[index] === p) {
                    runCatching { onAction?.invoke("fail", JSONObject().put("id", p.item.id).put("text", text)) }
                }
            }
        }
    }

    /**
     * Translation is (i - index) * stride + pagerOffset. For example, with stride 1128 and offset
     * -300, the next page sits at 828.
     */
    private fun layoutPages() {
        pages.forEach { (i, page) ->
            page.translationX = (i - index) * getStride() + pagerOffset
        }
    }

    /**
     * 跟手移动 pager:首页向右、末页向左拉时加阻尼,偏移限制在一页以内。
     */
    private fun movePager(dx: Float) {
        val atEdge = (index == 0 && pagerOffset + dx > 0) || (index == items.size - 1 && pagerOffset + dx < 0)
        val step = if (atEdge) dx * 0.35f else dx
        pagerOffset = (pagerOffset + step).coerceIn(-getStride().toFloat(), getStride().toFloat())
        layoutPages()
    }

    /**
     * Pages on a drag past half a stride, or on a flick faster than dp(activity, 500f) per second
     * in the direction the pager is already displaced. Otherwise it springs back to 0.
     */
    private fun settlePager(vx: Float) {
        val stride = getStride().toFloat()
        val flick = dp(activity, 500f).toFloat()
        var direction = 0
        // 拖过半页或快速甩动时翻页
        if (index < items.size - 1 && (pagerOffset < -0.5f * stride || vx < -flick && pagerOffset < 0)) {
            direction = 1
        } else if (index > 0 && (pagerOffset > 0.5f * stride || vx > flick && pagerOffset > 0)) {
            direction = -1
        }
        val from = pagerOffset
        val to = -direction * stride
        // Already at the target, e.g. pagerOffset clamped at -stride, the index changes without
        // animating.
        if (to == from) {
            if (direction != 0) {
                changeIndex(index + direction)
            }
            return
        }
        pagerAnim = viewerAnim(300, { t ->
            pagerOffset = from + (to - from) * t
            layoutPages()
        }, {
            pagerAnim = null
            // changeIndex resets the offset to 0. The incoming page was at stride - stride = 0, so
            // there is no visible jump.
            if (direction != 0) {
                changeIndex(index + direction)
            } else {
                pagerOffset = 0f
                layoutPages()
            }
        })
    }

    private fun changeIndex(next: Int) {
        pages[index]?.leave()
        index = next
        // 切页时更新关闭动画的目标矩形
        target = if (rectFor != null) {
            try {
                rectFor.invoke(next)
            } catch (e: Throwable) {
                null
            }
        } else if (next == first) startRect else null
        pagerOffset = 0f
        ensurePages()
        refreshChrome()
        pages[index]?.activate()
        scheduleHide()
        askEdge()
    }

    // 点击 ----------------------------------------------------------------

    private fun tapped(x: Float, y: Float) {
        val page = pages[index] ?: return
        if (opening || closing || mode != 0 || longPressed) {
            return
        }
        if (sheet != null) {
            return
        }
        if (page.hitPlay(x, y)) {
            page.play()
            scheduleHide()
            return
        }
        if (page.hitError(x, y)) {
            page.retry()
            return
        }
        // 图片页单击即关闭
        if (!page.item.video) {
            close()
            return
        }
        setChrome(!chromeVisible)
    }

    // 触摸 ----------------------------------------------------------------

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // 控件区不拦截:点击交给对应按钮,不会被误判成单击切换 chrome
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            blocked = !opening && !closing && (sheet != null || hitChrome(ev.x, ev.y))
        }
        return !blocked
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        // A blocked gesture that still reaches here is consumed, and the flag clears at its end.
        if (blocked) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                blocked = false
            }
            return true
        }
        if (opening || closing) {
            return true // 开合动画期间吞掉手势
        }
        val page = pages[index]
        // DOWN interrupts any animation. Catching a settling pager resumes paging, and catching a
        // snap-back resumes pull-down from the current offset.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downY = ev.y
            lastX = ev.x
            lastY = ev.y
            scaling = false
            longPressed = false
            mode = 0
            val wasPager = pagerAnim != null
            pagerAnim?.cancel()
            pagerAnim = null
            stageAnim?.cancel()
            stageAnim = null
            page?.cancelAnim()
            if (wasPager || pagerOffset != 0f) {
                mode = 1
            } else if (page != null && (page.stage.translationX != 0f || page.stage.translationY != 0f)) {
                mode = 2 // 上次下拉的回弹被打断,接着继续下拉
                dragX = page.stage.translationX
                dragY = page.stage.translationY
                chrome.animate().cancel()
            }
            velocity?.recycle()
            velocity = VelocityTracker.obtain()
        }
        // Both detectors see every event before the mode logic, so pinches, taps and long presses
        // are detected in parallel.
        scaler.onTouchEvent(ev)
        taps.onTouchEvent(ev)
        velocity?.addMovement(ev)
        // After a long press, the remaining events are swallowed and the tracker is released at
        // the end.
        if (longPressed) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                velocity?.recycle()
                velocity = null
            }
            return true
        }
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                // With several fingers down, only the last position is tracked; panning and paging
                // wait.
                if (scaling || ev.pointerCount > 1) {
                    lastX = ev.x
                    lastY = ev.y
                    return true
                }
                val x = ev.x
                val y = ev.y
                val dx = x - lastX
                val dy = y - lastY
                lastX = x
                lastY = y
                // The mode is chosen once, when travel first exceeds slop. For example, moving
                // (5,40) on an unzoomed page gives pull-down if canPullDown(), and otherwise pan
                // or ignore, since vertical travel dominates.
                if (mode == 0) {
                    val ax = abs(x - downX)
                    val ay = abs(y - downY)
                    if (ax < slop && ay < slop) {
                        return true
                    }
                    mode = when {
                        page == null -> 4
                        page.zoomed() -> 3
                        y - downY > 0 && ay > ax && page.canPullDown() -> 2
                        ax >= ay -> 1
                        page.canPan() -> 3
                        else -> 4 // 本次手势不再处理
                    }
                    // Pull-down starts from zero and stops auto-hide and chrome fades, so
                    // applyDrag alone drives alpha.
                    if (mode == 2) {
                        dragX = 0f
                        dragY = 0f
                        main.removeCallbacks(hideRunnable)
                        chrome.animate().cancel()
                    }
                }
                when (mode) {
                    1 -> movePager(dx)
                    2 -> {
                        if (page != null) {
                            dragX += dx
                            dragY += dy
                            applyDrag(page)
                        }
                    }
                    3 -> {
                        if (page != null) {
                            panZoomed(page, dx, dy)
                        }
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // 双指松开一指:以剩下的手指为新基线
                if (scaling && ev.pointerCount == 2) {
                    // The remaining pointer becomes the new baseline, so the next move does not
                    // jump by the distance between the fingers.
                    val keep = if (ev.actionIndex == 0) 1 else 0
                    lastX = ev.getX(keep)
                    lastY = ev.getY(keep)
                    scaling = false
                    mode = if (page?.canPan() ?: false) 3 else 4
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocity
                var vx = 0f
                var vy = 0f
                if (tracker != null) {
                    tracker.computeCurrentVelocity(1000)
                    vx = tracker.xVelocity
                    vy = tracker.yVelocity
                }
                when (mode) {
                    1 -> settlePager(vx)
                    2 -> {
                        if (page != null) {
                            // A cancelled gesture passes velocity 0 and always springs back
                            // instead of closing.
                            endDismiss(page, if (action == MotionEvent.ACTION_CANCEL) 0f else vy, action == MotionEvent.ACTION_CANCEL)
                        }
                    }
                    3 -> {
                        // A pager displaced by pan overflow settles first. A fling is passed to
                        // the page only on a real UP, with the pager at rest and settleZoom()
                        // returning false.
                        if (pagerOffset != 0f) {
                            settlePager(vx)
                        }
                        if (page != null && !page.settleZoom() && pagerOffset == 0f && action == MotionEvent.ACTION_UP) {
                            page.fling(vx, vy)
                        }
                    }
                    else -> page?.settleZoom()
                }
                velocity?.recycle()
                velocity = null
            }
        }
        return true
    }

    /** 放大时拖动图片;图片到边后剩余位移交给 pager */
    private fun panZoomed(page: ViewerPage, dx: Float, dy: Float) {
        var rest = dx
        if (pagerOffset != 0f) {
            rest += pagerOffset
            if (pagerOffset * rest > 0f) {
                pagerOffset = rest
                rest = 0f
            } else {
                pagerOffset = 0f
            }
            layoutPages()
        }
        val overflow = page.panBy(rest, dy)
        if (overflow != 0f) {
            movePager(overflow)
        }
    }

    /** 下拉关闭:位移跟手,缩放与背景透明度按下拉距离渐变,控件随之淡出 */
    private fun applyDrag(page: ViewerPage) {
        val progress = max(0f, dragY) / max(1, pageH)
        val scale = max(0.5f, 1f - 0.6f * progress)
        page.stage.translationX = dragX
        page.stage.translationY = dragY
        page.stage.scaleX = scale
        page.stage.scaleY = scale
        backdrop.alpha = (1f - 2.2f * progress).coerceIn(0f, 1f)
        val controlAlpha = (1f - 6f * progress).coerceIn(0f, 1f)
        page.controlsAlpha(controlAlpha)
        // The chrome follows the drag only if the user had it visible; otherwise it stays hidden.
        chrome.alpha = if (chromeVisible) controlAlpha else 0f
    }

    /** 下拉松手:快速下滑或拖够远则关闭,否则动画回到原位 */
    private fun endDismiss(page: ViewerPage, vy: Float, cancelled: Boolean) {
        val flick = dp(activity, 700f).toFloat()
        val settleBack = cancelled || !(vy > flick || dragY > dp(activity, 90f) && vy > -dp(activity, 150f))
        if (!settleBack) {
            close()
            return
        }
        val from = page.stage.translationX
        val fromY = page.stage.translationY
        val scale = page.stage.scaleX
        val backdropAlpha = backdrop.alpha
        val controlAlpha = page.controlsAlphaNow
        val chromeAlpha = chrome.alpha
        // The chrome returns to the visibility the user last chose.
        val chromeTarget = if (chromeVisible) 1f else 0f
        stageAnim = viewerAnim(320, { t ->
            page.stage.translationX = from * (1 - t)
            page.stage.translationY = fromY * (1 - t)
            page.stage.scaleX = scale + (1f - scale) * t
            page.stage.scaleY = page.stage.scaleX
            backdrop.alpha = backdropAlpha + (1f - backdropAlpha) * t
            page.controlsAlpha(controlAlpha + (1f - controlAlpha) * t)
            chrome.alpha = chromeAlpha + (chromeTarget - chromeAlpha) * t
        }, {
            stageAnim = null
            scheduleHide()
        })
    }
}
