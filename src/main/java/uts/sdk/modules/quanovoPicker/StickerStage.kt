/*
 * The owner's list is drawn in order and mutated in place, so its last element is on top and is
 * hit first; a down moves the hit sticker to the end. One sticker stays in active until up or
 * cancel, and pinch baselines are stored when a second finger lands so scale and rotation come
 * from the pinch start rather than accumulating. Every draw, add and touch recomputes the fit
 * scale, and all do nothing while contentW, contentH or the view size is zero.
 */
package uts.sdk.modules.quanovoPicker

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * 贴纸操作层：内容（contentW×contentH）按等比居中铺在本视图上，贴纸坐标均为内容坐标。
 * 单指拖动、双指缩放/旋转、拖到垃圾桶松手删除、轻点文字贴纸重新编辑。未点中贴纸的触摸不消费。
 */
@SuppressLint("ViewConstructor")
internal class StickerStage(
    private val host: PickerOverlay,
    private val list: ArrayList<Sticker>,
    private val overTrash: (Float, Float) -> Boolean,
    private val showTrash: (Boolean, Boolean) -> Unit,
    private val onEditText: (Sticker) -> Unit,
    private val onChanged: () -> Unit
) : View(host.context) {
    /**
     * Set by the owner to the content's pixel size; while either is 0, fit() returns 0 and the
     * stage neither draws, adds nor handles touches.
     */
    var contentW = 0
    var contentH = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tmp = RectF()
    /**
     * A drag starts only after 6 dp of movement on either axis, so a tap stays a tap.
     */
    private val slop = dpx(host.context, 6f)
    private var active: Sticker? = null
    private var moved = false
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var pinch = false
    /**
     * Pinch baseline at second-finger down: finger distance, angle in degrees, and the sticker's
     * scale and rotation.
     */
    private var d0 = 1f; private var a0 = 0f; private var s0 = 1f; private var r0 = 0f

    /**
     * Example: 1000×500 content in a 500×500 view gives s 0.5, ox 0 and oy 125.
     */
    private fun fit(): Float = if (contentW <= 0 || contentH <= 0 || width <= 0 || height <= 0) 0f
        else min(width / contentW.toFloat(), height / contentH.toFloat())
    private fun ox(s: Float) = (width - contentW * s) / 2f
    private fun oy(s: Float) = (height - contentH * s) / 2f

    fun add(st: Sticker) {
        val s = fit()
        if (s <= 0f) return
        st.cx = contentW / 2f
        st.cy = contentH / 2f
        // Size in content units so a new sticker shows as 48 dp (emoji) or 30 dp (text) on screen.
        st.size = dpx(context, if (st.emoji) 48f else 30f) / s
        list.add(st)
        onChanged()
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val s = fit()
        if (s <= 0f) return
        c.save()
        c.translate(ox(s), oy(s))
        c.scale(s, s)
        for (st in list) StickerPainter.draw(c, st, paint, if (st === active) dpx(context, 1.5f) / s else 0f)
        c.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val s = fit()
        if (s <= 0f) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = (e.x - ox(s)) / s; val y = (e.y - oy(s)) / s
                // Searched from the end because later stickers draw on top; 8 dp of slack widens
                // the hit area.
                val hit = list.lastOrNull { StickerPainter.hit(it, x, y, dpx(context, 8f) / s, paint, tmp) } ?: return false
                list.remove(hit); list.add(hit)
                active = hit; moved = false; pinch = false
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val st = active ?: return true
                if (e.pointerCount == 2) {
                    pinch = true; moved = true
                    // At least 1 so the scale ratio never divides by zero.
                    d0 = Math.max(1f, hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0)))
                    a0 = Math.toDegrees(atan2((e.getY(1) - e.getY(0)).toDouble(), (e.getX(1) - e.getX(0)).toDouble())).toFloat()
                    s0 = st.scale; r0 = st.rotation
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pinch = false
                // The remaining finger becomes the drag reference so the sticker does not jump.
                val keep = if (e.actionIndex == 0) 1 else 0
                lastX = e.getX(keep); lastY = e.getY(keep)
            }
            MotionEvent.ACTION_MOVE -> {
                val st = active ?: return true
                if (pinch && e.pointerCount >= 2) {
                    val d = hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0))
                    val a = Math.toDegrees(atan2((e.getY(1) - e.getY(0)).toDouble(), (e.getX(1) - e.getX(0)).toDouble())).toFloat()
                    // Fingers twice as far apart as at the start give twice s0, clamped to
                    // 0.2..10.
                    st.scale = (s0 * d / d0).coerceIn(0.2f, 10f)
                    st.rotation = r0 + (a - a0)
                } else {
                    if (!moved && abs(e.x - downX) < slop && abs(e.y - downY) < slop) return true
                    moved = true
                    // Screen deltas are divided by s to move in content units.
                    st.cx += (e.x - lastX) / s; st.cy += (e.y - lastY) / s
                    lastX = e.x; lastY = e.y
                    showTrash(true, overTrash(e.rawX, e.rawY))
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val st = active ?: return true
                // Deleted only on a one-finger drag released over the trash; pinches and cancels
                // never delete.
                val drop = e.actionMasked == MotionEvent.ACTION_UP && moved && !pinch && overTrash(e.rawX, e.rawY)
                showTrash(false, false)
                active = null
                if (drop) list.remove(st)
                if (moved) onChanged()
                else if (e.actionMasked == MotionEvent.ACTION_UP && !st.emoji) host.guard { onEditText(st) }
                invalidate()
            }
        }
        return true
    }
}
