/*
 * Draws a circular progress indicator: a translucent grey track ring, a white arc whose sweep
 * follows the shown percentage, and an optional centre glyph. setProgress clamps the value and
 * either jumps to it or eases shown toward goal over 300 ms, and each animator frame invalidates
 * the view. onDraw reads shown, paused, video and bars to choose what to draw.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.max
import kotlin.math.min

// 上传时的环形进度条: 灰色底环上一段白色进度弧, 暂停时中央画上传箭头, 视频时可画两根竖条
class UploadRing(context: Context) : View(context) {

  // 视频时环更粗, 中央可画两根竖条
  var video = false
    set(value) {
      field = value
      invalidate()
    }

  // 暂停时中央画上传箭头
  var paused = false
    set(value) {
      field = value
      invalidate()
    }

  // 视频时是否画中央两根竖条
  var bars = true
    set(value) {
      // Unlike video and paused, this only redraws when the value actually changes.
      if (field != value) {
        field = value
        invalidate()
      }
    }

  private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = Color.argb(150, 210, 210, 210)
  }
  private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = Color.WHITE
    strokeCap = Paint.Cap.ROUND
  }
  private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  // 显示值 shown 从 from 缓动到 goal
  private var anim: ValueAnimator? = null
  /**
   * Percent in 0..100 that drives the arc sweep; goal is where the current animation is heading.
   */
  private var shown = 0f
  private var goal = 0f
  private var from = 0f
  private val box = RectF()
  private val arrow = Path()

  fun setProgress(value: Int, instant: Boolean) {
    // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
    val v = value.coerceIn(0, 100).toFloat()
    if (instant || v < shown) {
      // 立即设置或进度回退时不做动画, 直接跳到目标值
      anim?.cancel()
      shown = v
      goal = v
      invalidate()
      return
    }
    goal = v
    // A running animation is retargeted, not restarted, because the listener reads goal on every
    // frame while from stays fixed.
    if (anim?.isRunning == true) return
    from = shown
    anim = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 300
      addUpdateListener {
        shown = from + (goal - from) * (it.animatedValue as Float)
        invalidate()
      }
      start()
    }
  }

  override fun onDetachedFromWindow() {
    // 离开窗口时停掉动画
    anim?.cancel()
    super.onDetachedFromWindow()
  }

  override fun onDraw(canvas: Canvas) {
    val r = min(width, height) / 2f
    // For example, r = 50 gives a stroke of 5 for video and 3.75 otherwise.
    val stroke = r * if (video) 0.1f else 0.075f
    track.strokeWidth = stroke
    arc.strokeWidth = stroke
    // The stroke is centred on the oval, so insetting by a full stroke keeps the ring's outer edge
    // inside the view.
    val inset = r - stroke
    box.set(width / 2f - inset, height / 2f - inset, width / 2f + inset, height / 2f + inset)
    canvas.drawOval(box, track)
    if (shown <= 0f && !paused) {
      // 还没有进度: 一段弧顺着转圈
      val phase = (SystemClock.uptimeMillis() % 1200L) / 1200f
      canvas.drawArc(box, phase * 360f - 90f, 40f, false, arc)
      // 转圈靠持续重绘下一帧
      postInvalidateOnAnimation()
    } else {
      // 100% maps to 360°, and there is an 8° minimum so that 1% (3.6°) still shows.
      canvas.drawArc(box, -90f, max(8f, shown * 3.6f), false, arc)
    }
    if (paused) {
      // 上传箭头
      val cx = width / 2f
      val cy = height / 2f
      val a = r * 0.26f
      val top = cy - r * 0.42f
      val w = r * 0.12f
      arrow.reset()
      arrow.moveTo(cx - a, top + a)
      arrow.lineTo(cx, top)
      arrow.lineTo(cx + a, top + a)
      // bar is shared with the filled bars below, so its style is switched to STROKE here and set
      // back to FILL before returning.
      bar.style = Paint.Style.STROKE
      bar.strokeWidth = w
      bar.strokeCap = Paint.Cap.SQUARE
      canvas.drawPath(arrow, bar)
      canvas.drawLine(cx, top + w, cx, cy + r * 0.08f, bar)
      canvas.drawLine(cx, cy + r * 0.2f, cx, cy + a, bar)
      canvas.drawLine(cx, cy + r * 0.38f, cx, cy + r * 0.44f, bar)
      bar.style = Paint.Style.FILL
      // When paused, the video bars are never drawn.
      return
    }
    if (video && bars) {
      // 中央两根竖条
      val w = r * 0.14f
      val h = r * 0.62f
      val gap = r * 0.13f
      val cx = width / 2f
      val cy = height / 2f
      canvas.drawRoundRect(cx - gap - w, cy - h / 2, cx - gap, cy + h / 2, w / 3, w / 3, bar)
      canvas.drawRoundRect(cx + gap, cy - h / 2, cx + gap + w, cy + h / 2, w / 3, w / 3, bar)
    }
  }
}
