/*
 * Lets a mostly horizontal swipe that starts on a media item select or deselect every item between
 * the start and the finger, auto-scrolling near the grid edges. onInterceptTouchEvent runs a small
 * state machine: DOWN decides whether a drag may start, MOVE past touch slop either hands the
 * gesture to scrolling or calls begin, and only state 2 claims the stream for onTouchEvent. apply
 * recomputes the anchor-to-current range on host.selected and restores items that left it from
 * original, then notifies host.onSelectionChanged(null). stop clears auto-scroll and the snapshot
 * and runs at each DOWN and at the end of a drag.
 */
package uts.sdk.modules.quanovoPicker

import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 网格拖拽框选：在媒体项上起手后左右滑动连续选中/取消；贴边自动滚动；
 * 拖拽中由 onInterceptTouchEvent 拦截，RecyclerView 自身不再处理。
 */
internal class DragSelector(
    private val host: PickerOverlay,
    private val grid: RecyclerView,
) : RecyclerView.OnItemTouchListener {

    private val slop = ViewConfiguration.get(host.context).scaledTouchSlop.toFloat()
    private var state = 0 // 0 空闲 / 1 起手做决定 / 2 拖拽中 / 3 已交给滚动
    private var startPos = -1
    private var lastPos = -1
    private var selecting = true // true=这次是「选中」模式，false=取消
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * -1 scrolls up, 1 down, 0 stops; autoSpeed is px per frame.
     */
    private var autoDir = 0
    private var autoSpeed = 0
    /**
     * Ensures the limit toast shows at most once per drag.
     */
    private var limitToasted = false

    // 拖拽中“临时覆盖”的项 → 起始状态：滑过又滑回时可还原。
    private val original = LinkedHashMap<Int, Boolean>()

    /**
     * While dragging, it re-posts itself every animation frame. Scrolling moves items under a
     * still finger, so update re-applies the range each frame.
     */
    private val auto = object : Runnable {
        override fun run() {
            if (state != 2 || autoDir == 0) return
            host.guard {
                grid.scrollBy(0, autoDir * autoSpeed)
                update()
                grid.postOnAnimation(this)
            }
        }
    }

    private fun posAt(x: Float, y: Float): Int {
        // -1 when the point hits no child, for example a gap or padding.
        val child = grid.findChildViewUnder(x, y) ?: return -1
        return grid.getChildAdapterPosition(child)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        try {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    stop()
                    state = 3 // 先放行，让正常点击/列表滚动先处理
                    // While disabled or while the list is moving, state stays 3 and the rest of
                    // the gesture passes through.
                    if (!host.dragSelectEnabled() || rv.scrollState != RecyclerView.SCROLL_STATE_IDLE) return false
                    downX = e.x; downY = e.y
                    startPos = posAt(e.x, e.y)
                    // 仅在起手落点命中媒体项时进入判定，点空白/标签不拦截。
                    state = if (startPos >= 0 && startPos < host.shown.size) 1 else 3
                }
                MotionEvent.ACTION_MOVE -> {
                    if (state == 1) {
                        val dx = abs(e.x - downX); val dy = abs(e.y - downY)
                        // Example with slop 16: dx 20, dy 10 begins a drag (20 > 16 and 20 > 12).
                        // Moves between the two tests leave state at 1, undecided.
                        if (dy > slop && dy >= dx) { state = 3 /* 竖向 → 让滚动 */ }
                        else if (dx > slop && dx > dy * 1.2f) { begin(e); return true }
                    }
                }
                MotionEvent.ACTION_POINTER_DOWN -> if (state == 1) state = 3 // 多指(缩放) → 让路
                // An UP without a drag returns to idle; a drag in state 2 is ended by
                // onTouchEvent's stop.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (state != 2) state = 0
            }
        } catch (_: Throwable) { state = 3 }
        return state == 2
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (state != 2) return
        try {
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> { lastX = e.x; lastY = e.y; update(); checkAuto() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stop()
            }
        } catch (_: Throwable) { stop() }
    }

    /**
     * Intentionally empty; disallow requests do not change the drag state.
     */
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    private fun begin(e: MotionEvent) {
        state = 2
        // Keeps parent views from stealing the gesture mid-drag.
        grid.parent?.requestDisallowInterceptTouchEvent(true)
        // The anchor's current state is inverted: starting on a selected item makes the whole run
        // deselect.
        selecting = !host.selected.contains(host.shown[startPos]) // 起手项反选 → 决定整段模式
        original.clear(); limitToasted = false; lastPos = -1
        lastX = e.x; lastY = e.y
        // The anchor item is toggled right away, before the finger reaches another item.
        apply(startPos)
    }

    fun stop() {
        // Only an active drag is reset here; other states are handled by the intercept path and
        // the next DOWN.
        if (state == 2) state = 0
        autoDir = 0
        try { grid.removeCallbacks(auto) } catch (_: Throwable) {}
        original.clear()
    }

    private fun update() {
        // Clamped 1px inside the grid, so a finger above or below it still hits the edge rows.
        val x = max(1f, min(grid.width - 1f, lastX))
        val y = max(host.gridTop() + 1f, min(host.gridBottom() - 1f, lastY))
        val p = posAt(x, y)
        if (p >= 0) apply(p)
    }

    private fun checkAuto() {
        val ctx = host.context
        val zone = dpx(ctx, 64f)
        val top = host.gridTop(); val bot = host.gridBottom()
        val maxSpeed = dpx(ctx, 22f)
        var dir = 0; var ratio = 0f
        // Ratio grows toward the edge. Example: zone 192px, top 0, lastY 48 gives ratio 0.75; with
        // maxSpeed 66px that is 49px per frame, floored at 15% of maxSpeed and at 2px.
        if (lastY < top + zone) { dir = -1; ratio = (top + zone - lastY) / zone }
        else if (lastY > bot - zone) { dir = 1; ratio = (lastY - (bot - zone)) / zone }
        autoSpeed = max(2, (maxSpeed * min(1f, max(0.15f, ratio))).toInt())
        // Re-posts only when the direction changes, so two runnables never run at once.
        if (dir != autoDir) {
            autoDir = dir
            grid.removeCallbacks(auto)
            if (dir != 0) grid.postOnAnimation(auto)
        }
    }

    private fun isSel(p: Int): Boolean =
        p in 0 until host.shown.size && host.selected.contains(host.shown[p])

    private fun setSel(p: Int, want: Boolean) {
        if (p !in 0 until host.shown.size) return
        val item = host.shown[p]
        val has = host.selected.contains(item)
        if (want) {
            if (has) return
            // Once host.opts.max is reached, further additions are skipped silently after the one
            // toast.
            if (host.selected.size >= host.opts.max) {
                if (!limitToasted) { limitToasted = true; host.toast(host.limitText()) }
                return
            }
            // Items rejected by host.quickAllowed stay unselected without a message.
            if (host.quickAllowed(item)) host.selected.add(item)
        } else if (has) {
            host.selected.remove(item)
        }
    }

    private fun apply(cur: Int) {
        // Same item as the last call means the range is unchanged.
        if (cur == lastPos) return
        if (startPos < 0) return
        val lo = min(startPos, cur)
        val hi = max(startPos, cur)
        // 之前覆盖过、现在已滑出锚点范围的项 → 还原起始状态（从后往前）。
        val stale = original.keys.filter { it !in lo..hi }
        // Restoring in reverse undoes the farthest items first.
        for (k in stale.asReversed()) { setSel(k, original[k] ?: false); original.remove(k) }
        val dir = if (cur >= startPos) 1 else -1
        var p = startPos
        while (true) {
            // Each index is snapshotted only the first time, so original keeps its pre-drag state
            // across passes. Example: start 5, finger at 8 then 6: 7 and 8 are restored, and 5..6
            // are walked again.
            if (!original.containsKey(p)) original[p] = isSel(p)
            setSel(p, selecting)
            if (p == cur) break
            p += dir
        }
        lastPos = cur
        host.onSelectionChanged(null)
    }
}
