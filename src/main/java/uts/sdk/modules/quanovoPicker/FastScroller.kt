/*
 * Draws a fast-scroll thumb on the right edge of the photo grid and lets the user drag it to jump
 * through the grid, with a year-month pill shown beside it during a drag. The host calls
 * onGridScrolled on grid scrolls: it fades the thumb in, restarts a 1.3 s fade-out timer and
 * redraws. Both the thumb position and the drag target map between the same track (the host's grid
 * top and bottom, inset 8 dp) and the grid's scroll fraction, so the thumb and the grid stay in
 * step. Touch handling, the alpha animation and onDraw share shownAlpha, dragging and label, and
 * stop cancels the pending fade and any running animation.
 */
package uts.sdk.modules.quanovoPicker

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/** 快速滚动条：右侧可拖拽滑块 + 拖动时显示当前月份浮标（年月） */
@SuppressLint("ViewConstructor")
class FastScroller(private val host: PickerOverlay, private val grid: RecyclerView) : View(host.context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * These sizes are converted to pixels once, at construction.
     */
    private val thumbH = dpx(host.context, 44f)
    private val thumbW = dpx(host.context, 6f)
    private val touchW = dpx(host.context, 44f)
    private val margin = dpx(host.context, 4f)

    private val rect = RectF()
    private var shownAlpha = 0f
    private var anim: ValueAnimator? = null
    private var dragging = false
    /**
     * Keeping the finger's offset inside the thumb stops a drag from snapping the thumb's top to
     * the finger.
     */
    private var grab = 0f // 按下点相对滑块顶部的偏移
    private var label = ""
    /**
     * A single Calendar is reused for every label update.
     */
    private val cal = Calendar.getInstance()

    /**
     * Posted when scrolling or a drag ends, and removed whenever a new scroll or drag starts.
     */
    private val fade = Runnable { animateTo(0f) }

    init {
        textPaint.color = Color.WHITE
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, host.resources.displayMetrics)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textAlign = Paint.Align.CENTER
        setWillNotDraw(false)
    }

    /**
     * The thumb only appears for long content, when the range is more than three times the extent.
     * With an extent of 1000 px, the range must be above 3000.
     */
    private fun scrollable(): Boolean {
        val range = grid.computeVerticalScrollRange()
        val extent = grid.computeVerticalScrollExtent()
        return extent > 0 && range > extent * 3
    }

    private fun trackTop(): Float = host.gridTop() + dpx(context, 8f)
    /**
     * thumbH is subtracted so the thumb's bottom, not its top, stops at the lower inset.
     */
    private fun trackBottom(): Float = host.gridBottom() - dpx(context, 8f) - thumbH

    /**
     * Returns the scroll position as 0..1. With offset 4500, range 10000 and extent 1000, it gives
     * 4500/9000 = 0.5. It returns 0 when nothing can scroll.
     */
    private fun fraction(): Float {
        val range = grid.computeVerticalScrollRange() - grid.computeVerticalScrollExtent()
        if (range <= 0) return 0f
        return max(0f, min(1f, grid.computeVerticalScrollOffset().toFloat() / range.toFloat()))
    }

    private fun thumbTop(): Float {
        val t0 = trackTop()
        val t1 = trackBottom()
        // A track too short for the thumb pins the thumb at the top.
        if (t1 <= t0) return t0
        return t0 + (t1 - t0) * fraction()
    }

    /** grid 滚动时：唤出并刷新滑块位置与月份浮标 */
    fun onGridScrolled() {
        // Content that is too short hides the thumb, unless a drag is still in progress.
        if (!scrollable()) {
            if (shownAlpha > 0f && !dragging) animateTo(0f)
            return
        }
        if (shownAlpha < 1f) animateTo(1f)
        // During a drag the label follows the grid. Otherwise the fade is rescheduled, so the
        // thumb disappears 1.3 s after the last scroll.
        if (dragging) updateLabel()
        removeCallbacks(fade)
        if (!dragging) postDelayed(fade, 1300)
        invalidate()
    }

    fun stop() {
        removeCallbacks(fade)
        anim?.cancel()
    }

    /**
     * The animation starts from the current shownAlpha, so reversing mid-fade continues smoothly.
     * Fading in takes 150 ms and fading out 260 ms.
     */
    private fun animateTo(target: Float) {
        anim?.cancel()
        val a = ValueAnimator.ofFloat(shownAlpha, target)
        a.duration = if (target > 0f) 150 else 260
        a.addUpdateListener { va ->
            shownAlpha = va.animatedValue as Float
            invalidate()
        }
        anim = a
        a.start()
    }

    private fun updateLabel() {
        val lm = grid.layoutManager as? GridLayoutManager ?: return
        var pos = lm.findFirstVisibleItemPosition()
        val shown = host.shown
        // A position outside host.shown leaves the previous label unchanged.
        if (pos < 0 || pos >= shown.size) return
        // 接近底部时改取最后一个可见项的日期
        val atBottom = fraction() > 0.98f
        if (atBottom) {
            pos = min(shown.size - 1, lm.findLastVisibleItemPosition()).coerceAtLeast(0)
        }
        val d = shown[pos].date
        // A non-positive date clears the label, and onDraw then skips the pill.
        if (d <= 0) {
            label = ""
            return
        }
        cal.timeInMillis = d
        // Calendar.MONTH is zero-based, hence the +1.
        label = cal.get(Calendar.YEAR).toString() + "\u5E74" + (cal.get(Calendar.MONTH) + 1) + "\u6708"
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return try {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning false on down passes the gesture on to other views, so only
                    // touches near a visible thumb start a drag.
                    if (shownAlpha < 0.5f || !scrollable()) return false
                    val top = thumbTop()
                    // 触控区：右缘 touchW 内，且在滑块上下 12dp 范围内
                    if (e.x < width - touchW) return false
                    if (e.y < top - dpx(context, 12f) || e.y > top + thumbH + dpx(context, 12f)) return false
                    dragging = true
                    grab = e.y - top
                    // Stopping any fling keeps it from fighting the drag. Disallowing intercept
                    // keeps the parent from taking over the gesture.
                    grid.stopScroll()
                    removeCallbacks(fade)
                    parent?.requestDisallowInterceptTouchEvent(true)
                    updateLabel()
                    invalidate()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        val t0 = trackTop()
                        val t1 = trackBottom()
                        // This is the inverse of thumbTop. For a track of 100..900, grab 20 and
                        // the finger at 520, frac is (520-20-100)/800 = 0.5. With a scroll range
                        // of 9000, the grid scrolls by 4500 minus its current offset.
                        val frac = if (t1 <= t0) 0f else max(0f, min(1f, (e.y - grab - t0) / (t1 - t0)))
                        val range = grid.computeVerticalScrollRange() - grid.computeVerticalScrollExtent()
                        val target = (frac * range).toInt()
                        val dy = target - grid.computeVerticalScrollOffset()
                        if (dy != 0) grid.scrollBy(0, dy)
                        updateLabel()
                        invalidate()
                    }
                    // Move, up and cancel events are consumed only while a drag is active.
                    dragging
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        dragging = false
                        postDelayed(fade, 1300)
                        invalidate()
                    }
                    dragging
                }
                else -> dragging
            }
        } catch (t: Throwable) {
            // Any exception ends the drag and declines the event.
            dragging = false
            false
        }
    }

    override fun onDraw(c: Canvas) {
        // Nothing is drawn while nearly transparent or when the content is too short.
        if (shownAlpha <= 0.01f || !scrollable()) return
        try {
            val a = (255 * shownAlpha).toInt()
            val top = thumbTop()
            // The thumb widens 1.6x while being dragged.
            val w = if (dragging) thumbW * 1.6f else thumbW
            val right = width - margin

            // 白色圆角滑块
            rect.set(right - w, top, right, top + thumbH)
            paint.style = Paint.Style.FILL
            // The thumb uses 85% of the current fade alpha.
            paint.color = Color.argb((a * 0.85f).toInt(), 255, 255, 255)
            c.drawRoundRect(rect, w / 2f, w / 2f, paint)

            // 拖动时：滑块左侧弹出月份胶囊
            if (dragging && label.isNotEmpty()) {
                val fm = textPaint.fontMetrics
                val tw = textPaint.measureText(label)
                val bh = dpx(context, 38f)
                val bw = tw + dpx(context, 28f)
                val cy = top + thumbH / 2f
                // The pill sits 16 dp left of the thumb and is vertically centred on it, with a
                // width of the text plus 28 dp.
                val bRight = rect.left - dpx(context, 16f)
                val bLeft = bRight - bw
                rect.set(bLeft, cy - bh / 2f, bRight, cy + bh / 2f)
                paint.color = Color.argb(a * 235 / 255, 42, 45, 51)
                c.drawRoundRect(rect, bh / 2f, bh / 2f, paint)
                textPaint.alpha = a
                // Because ascent is negative, subtracting half of ascent plus descent places the
                // text's vertical middle on cy.
                c.drawText(label, rect.centerX(), cy - (fm.ascent + fm.descent) / 2f, textPaint)
            }
        } catch (t: Throwable) {
            // ignore
        }
    }
}
