/*
 * Shows a vertical RecyclerView of conversation rows followed by one footer item, and reports user
 * actions as JSON strings through emit. Rows, footer, theme, tip and visibility come from the
 * initial JSON. They are replaced later through update, applyTheme, setTip and setShown. An
 * item-touch listener turns a horizontal drag into either one tagSwipe event (in tagMode) or a
 * left swipe that reveals a row's action area. settle animates the row offset and records the
 * single open row in openRow and openId, which data and visibility changes reset. Scroll listeners
 * request more data near the end and report changes in scroll state.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/**
 * Android 会话列表原生视图。
 * `emit` 接收 JSON 编码的事件字符串。
 */
class ChatListView(
    context: Context,
    data: JSONObject,
    private val emit: (String) -> Unit
) : FrameLayout(context) {

    companion object {
        /// 角标色 0xFFFA5151。
        const val BADGE = -372399

        /**
         * Keeps the RGB of c and replaces its alpha with a times 255, truncated, so 0.8f gives 204
         * and 0.12f gives 30; a is not clamped before it reaches Color.argb.
         */
        fun withAlpha(c: Int, a: Float): Int {
            val alpha = (a * 255).toInt()
            return android.graphics.Color.argb(alpha, android.graphics.Color.red(c), android.graphics.Color.green(c), android.graphics.Color.blue(c))
        }
    }

    private val recycler = RecyclerView(context)
    /**
     * The adapter reads this list directly, so every replacement must be followed by a notify
     * call.
     */
    private var rows: List<ListRow> = emptyList()
    /**
     * Sets the footer item's text and height, and gates loadMore and retry taps by exact string
     * checks.
     */
    private var footer = ""
    /** 日/夜视觉 token。 */
    private var theme = ChatTheme(data.optJSONObject("theme"))
    /**
     * Holds the last requested visibility so that setShown ignores repeated calls.
     */
    private var shown = true
    /**
     * Set when loadMore is emitted and cleared only by update, so at most one request is made per
     * data batch.
     */
    private var askedMore = false
    private val density = context.resources.displayMetrics.density
    /** rpx→px 按宽度（750 设计基准）。 */
    val u = context.resources.displayMetrics.widthPixels / 750f
    private val tipView = TextView(context)
    private var tipText = "\u0000"

    /**
     * Positions below rows.size are rows (type 0) and the last position is always the footer (type
     * 1), so the list has at least one item even with no rows.
     */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = rows.size + 1
        override fun getItemViewType(position: Int): Int =
            if (position < rows.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) return ListRowHolder(ListRowView(context, this@ChatListView))
            return FooterHolder(TextView(context).apply { gravity = android.view.Gravity.CENTER })
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position < rows.size) {
                val row = holder.itemView as ListRowView
                // The theme is passed at every bind, which is why applyTheme rebinds the whole
                // list.
                row.bind(rows[position], position == 0, position == rows.size - 1, theme)
                row.setOnClickListener {
                    // The id is looked up at click time through bindingAdapterPosition, not the
                    // position captured at bind, so the event names the row now in this holder;
                    // the id is null if the holder is unbound.
                    emit.invoke(RNChat.json("event" to "tap", "id" to rows.getOrNull(holder.bindingAdapterPosition)?.id))
                }
                row.setOnLongClickListener { v ->
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    val cid = rows.getOrNull(holder.bindingAdapterPosition)?.id
                    // When showMenu returns false no menu was shown, so a plain long event is sent
                    // instead; a chosen menu entry is reported with its index.
                    if (!row.showMenu { idx ->
                        emit.invoke(RNChat.json("event" to "menu", "id" to cid, "index" to idx))
                    }) emit.invoke(RNChat.json("event" to "long", "id" to cid))
                    // Returning true consumes the long press, so no click follows it.
                    true
                }
            } else {
                val tv = holder.itemView as TextView
                tv.text = footer.L()
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * u)
                tv.setTextColor(withAlpha(theme.ink2, 0.8f))
                // The footer is 20 units tall when its text is empty and 88 units otherwise.
                tv.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    ((if (footer.isEmpty()) 20 else 88) * u).toInt())
                tv.setOnClickListener {
                    // Only a footer that contains one fixed substring emits footer on tap; other
                    // footer texts ignore taps.
                    if (footer.contains("\u91cd\u8bd5")) emit.invoke(RNChat.json("event" to "footer"))
                }
            }
        }
    }

    init {
        rows = parseRows(data.optJSONArray("rows") ?: JSONArray())
        footer = data.optString("footer")
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        recycler.itemAnimator = null
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        recycler.isVerticalScrollBarEnabled = true
        // 接近底部时请求加载更多（每次 update 后才允许再次请求）
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // No request is made while one is pending, when there are no rows, or when the
                // footer equals either of two fixed strings.
                if (askedMore || rows.isEmpty() ||
                    footer == "\u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u2026" ||
                    footer == "\u6ca1\u6709\u66f4\u591a\u4f1a\u8bdd\u4e86") return
                val lm = rv.layoutManager as LinearLayoutManager
                // Fires once the last visible item is within six positions of the end; with 20
                // rows this happens when position 14 or later is visible.
                if (lm.findLastVisibleItemPosition() >= rows.size - 6) {
                    askedMore = true
                    emit.invoke(RNChat.json("event" to "loadMore"))
                }
            }
        })
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
                // Starting a drag closes any open row.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) closeOpen()
                reportScroll(state)
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                reportScroll(rv.scrollState)
            }
        })
        // swipeTouch is declared below this init block, and Kotlin runs initializers in textual
        // order, so it is still null here; posting defers the registration until after
        // construction.
        recycler.post { recycler.addOnItemTouchListener(swipeTouch) }
        addView(recycler, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyTheme(theme)
        if (data.optBoolean("hidden", false)) {
            shown = false
            visibility = View.GONE
        }
        // tipView is added after recycler, so the FrameLayout draws it on top.
        addView(tipView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (72 * u).toInt()).apply {
            leftMargin = (14 * u).toInt()
            rightMargin = (14 * u).toInt()
        })
        tipView.gravity = android.view.Gravity.CENTER
        tipView.visibility = View.GONE
        tipView.setOnClickListener { emit.invoke(RNChat.json("event" to "tip", "text" to tipText)) }
        // This must run after recycler is added, because setTip casts recycler.layoutParams to
        // FrameLayout params.
        setTip(data.optString("tip"))
    }

    // ─── 手势 ─────────────────────────────────────────────────

    /// tag 模式：水平滑动整体识别为 tagSwipe，而不是行的左滑。
    var tagMode = false
        set(v) { if (field != v) { field = v; if (v) closeOpen() } }
    /// 当前手势已被识别为 tag 横扫。
    private var tagDrag = false

    /**
     * Recreated on each ACTION_DOWN; velocities are read in pixels per second.
     */
    private var velocity: VelocityTracker? = null

    // place 时以 host 的 top 作为纵向基准。
    var host: View? = null
    /**
     * Row under the finger at ACTION_DOWN; it is null over the footer or empty space.
     */
    private var dragRow: ListRowView? = null
    /**
     * At most one row is open at a time; openId holds its rowId, or is empty when no row is open.
     */
    private var openRow: ListRowView? = null
    private var dragging = false
    /**
     * Set when the press only closed an open row; onTouchEvent then ignores the rest of that
     * gesture.
     */
    private var swallow = false
    /**
     * Row offset at touch-down, so dragging an open row continues from its revealed position.
     */
    private var startOffset = 0f
    private var downX = 0f
    private var downY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Intercepts only after a horizontal drag is recognised; RecyclerView then routes the rest of
     * the gesture to onTouchEvent, and vertical movement stays with scrolling.
     */
    private val swipeTouch = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; dragging = false; swallow = false
                    dragRow = rv.findChildViewUnder(e.x, e.y) as? ListRowView
                    // 已有展开行时：点到别行或动作区以外先收起。
                    openRow?.let {
                        // A row at left 0 whose actions start at 800 closes on a press at x 500
                        // but stays open on a press at x 900.
                        if (dragRow != it || e.x < it.left + it.actionsLeft()) {
                            closeOpen()
                            swallow = true; return true   // 吞掉本次按下，不落到别行点击
                        }
                    }
                    startOffset = dragRow?.offset ?: 0f
                    velocity?.recycle(); velocity = VelocityTracker.obtain()
                    velocity?.addMovement(e)
                }
                MotionEvent.ACTION_MOVE -> {
                    velocity?.addMovement(e)
                    val dx = e.x - downX; val dy = e.y - downY
                    val row = dragRow
                    // tag 模式：接管水平移动，派发在抬起时。
                    if (tagMode && !dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        dragging = true; tagDrag = true
                        // Keeps ancestor views from taking over the rest of the horizontal
                        // gesture.
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        row?.isPressed = false; row?.cancelLongPress()
                        return true
                    }
                    if (!tagMode && !dragging && row != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        dragging = true
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        // 取消按下态与长按：拖动时不显示点击态、不打开菜单。
                        row.isPressed = false
                        row.cancelLongPress()
                        return true
                    }
                }
            }
            return false
        }
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            if (swallow) return                          // 已吞掉的触摸不再处理
            // tag 模式拖动：抬起时越距或轻甩才回传 tagSwipe，方向取最终位移。
            if (tagDrag) {
                velocity?.addMovement(e)
                if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                    velocity?.computeCurrentVelocity(1000)
                    // The direction comes from the total displacement since the press, not from
                    // the velocity.
                    val dxAll = e.x - downX
                    val vel = velocity?.xVelocity ?: 0f
                    if (e.actionMasked == MotionEvent.ACTION_UP &&
                        (Math.abs(dxAll) > 60 * density || Math.abs(vel) > 800)) {
                        emit.invoke(RNChat.json("event" to "tagSwipe",
                            "dir" to (if (dxAll < 0) "left" else "right")))
                    }
                    dragging = false; tagDrag = false
                }
                return
            }
            val row = dragRow ?: return
            velocity?.addMovement(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // With actionWidth 300, startOffset 0 and a finger move of -400, the offset
                    // overshoots by 100 and is damped to -330.
                    var offset = startOffset + e.x - downX
                    if (offset < -row.actionWidth) {                    // 超行程：阻尼（RubberBand）
                        offset = -row.actionWidth + (offset + row.actionWidth) * 0.3f
                    }
                    // Clamped at 0 so the row never moves right of its rest position.
                    row.offset = min(0f, offset)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    velocity?.computeCurrentVelocity(1000)
                    val vx = velocity?.xVelocity ?: 0f
                    val open: Boolean
                    // A fling faster than 800 px/s is decided by its direction; otherwise the row
                    // opens if dragged past half its action width, for example -160 with a width
                    // of 300.
                    if (Math.abs(vx) > 800) open = vx < 0
                    else open = row.offset < -row.actionWidth / 2
                    settle(row, open)
                    dragging = false
                }
            }
        }
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    // ─── 数据 ─────────────────────────────────────────────────

    var openId = ""
    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than arr.
     */
    private fun parseRows(arr: JSONArray): List<ListRow> {
        val out = mutableListOf<ListRow>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(ListRow(it)) }
        return out
    }

    /**
     * Re-enables loadMore and drops the open row without animation before a full rebind.
     */
    fun update(arr: JSONArray, footer: String) {
        this.rows = parseRows(arr)
        this.footer = footer
        askedMore = false
        // 数据替换后直接收起展开行（不带动画）
        openRow?.offset = 0f; openRow = null; openId = ""
        adapter.notifyDataSetChanged()
    }

    /** 顶部提示条：空串隐藏，非空时列表下移让位。 */
    fun setTip(text: String) {
        // Repeating the current text skips restyling and relayout.
        if (text == tipText) return
        tipText = text
        tipView.visibility = if (text.isNotEmpty()) VISIBLE else GONE
        tipView.text = text
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * u)
        tipView.setTextColor(theme.ink2)
        val bg = GradientDrawable(); bg.setColor(withAlpha(theme.accent, if (theme.dark) 0.2f else 0.12f))
        bg.cornerRadius = 16 * u; tipView.background = bg
        // recycler 下移让位/复原
        val rp = recycler.layoutParams as LayoutParams
        // The tip is 72 units tall, so an 84-unit margin leaves a 12-unit gap beneath it.
        rp.topMargin = if (text.isNotEmpty()) (84 * u).toInt() else 0
        recycler.requestLayout()
    }

    // ─── 统一物理模型：展开/收起只动变换不重绑 ─────────────────

    private var lastScrollState = -1
    private var lastFar = false
    private fun reportScroll(state: Int) {
        // The scroll offset is converted from px to dp.
        val top = recycler.computeVerticalScrollOffset() / density
        val far = top > 24
        // Emits only when the scroll state or the far flag changes, so steady scrolling sends no
        // repeated events.
        if (state == lastScrollState && far == lastFar) return
        lastScrollState = state; lastFar = far
        emit.invoke(RNChat.json("event" to "scroll",
            "state" to (if (state == RecyclerView.SCROLL_STATE_IDLE) "idle" else "drag"),
            "top" to top.toDouble()))
    }

    fun closeOpen() {
        openRow?.let { settle(it, false) }
        openRow = null; openId = ""
    }

    private fun settle(row: ListRowView, open: Boolean) {
        // Open means translated left by the full action width; closed means offset 0.
        val target = if (open) -row.actionWidth else 0f
        val anim = ValueAnimator.ofFloat(row.offset, target)
        anim.duration = 280
        anim.interpolator = if (open) OvershootInterpolator(0.7f)   // 展开带微回弹
                            else DecelerateInterpolator(1.6f)
        // Only the row's offset is animated; the row is not rebound.
        anim.addUpdateListener { row.offset = it.animatedValue as Float }
        anim.start()
        // The open state is recorded when the animation starts, not when it ends.
        if (open) { openRow = row; openId = row.rowId }
        else if (openRow === row) { openRow = null; openId = "" }
    }

    /// 行动作按钮点击：复位展开行后回传。
    fun swipeAction(id: String, key: String) {
        // Resets the open row without animation before reporting which action was pressed.
        openRow?.offset = 0f; openRow = null; openId = ""
        emit.invoke(RNChat.json("event" to "swipe", "id" to id, "action" to key))
    }

    // ─── 承载几何 ─────────────────────────────────────────────

    fun place(top: Float, height: Float) {
        // Returns without effect when no layout params are set.
        val lp = layoutParams ?: return
        lp.height = (height * density).toInt()
        layoutParams = lp
        // top and height are in dp; host's top (px) is added, so at density 3 a top of 10 with
        // host top 100 gives 130 px.
        translationY = (host?.top ?: 0) + top * density
    }

    // ─── 渲染参数 ─────────────────────────────────────────────

    fun applyTheme(t: ChatTheme) {
        theme = t
        setBackgroundColor(t.bg)
        // Rebinds every item so rows and footer pick up the new theme.
        adapter.notifyDataSetChanged()
    }

    fun setShown(on: Boolean) {
        if (on == shown) return
        shown = on
        if (on) {
            visibility = View.VISIBLE
            // Fades in over 150 ms each time the view is shown.
            alpha = 0f
            animate().alpha(1f).setDuration(150).start()
        } else {
            // The open row is reset without animation when the view is hidden.
            openRow?.offset = 0f; openRow = null; openId = ""   // 隐藏时直接收起展开行
            visibility = View.GONE
        }
    }
}
