package uts.sdk.modules.quanovoChat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/* 模块公用小工具：dp 换算、圆角底、文案映射、字母头像、动画。 */

fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).toInt()
@JvmName("dpOf") fun Context.dp(v: Float): Int = dp(this, v)

fun viewerDp(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density
@JvmName("viewerDpOf") fun Context.viewerDp(v: Float): Float = viewerDp(this, v)

// 缓动动画 0→1；被 cancel 时不调用 end
fun viewerAnim(ms: Long, step: (Float) -> Unit, end: () -> Unit): ValueAnimator =
  ValueAnimator.ofFloat(0f, 1f).apply {
    duration = ms; interpolator = ChatViewer.EASE
    addUpdateListener { step(it.animatedValue as Float) }
    addListener(object : AnimatorListenerAdapter() {
      private var cancelled = false
      override fun onAnimationCancel(a: Animator) { cancelled = true }
      override fun onAnimationEnd(a: Animator) { if (!cancelled) end() }
    })
    start()
  }

// 毫秒 → m:ss
fun viewerTime(ms: Int): String { val s = maxOf(0, ms) / 1000; return "${s / 60}:${(s % 60).toString().padStart(2, '0')}" }

fun rounded(color: Int, radiusPx: Int): Drawable = GradientDrawable().apply { setColor(color); cornerRadius = radiusPx.toFloat() }

fun L(s: String): String = ChatI18n.map[s] ?: s
@JvmName("LOf") fun String.L(): String = L(this)

// 语音气泡宽度：1 秒为屏宽 18%，到 60 秒线性增长到 60%（气泡上限 69%）
fun voiceWidthPx(secs: Int, screenW: Int): Int = (screenW * (0.18f + 0.42f * (secs.coerceIn(1, 60) - 1) / 59f)).toInt()

// 字母头像：白色字母居中，随 bounds 绘制
class LetterDrawable(private val initial: String, textSizePx: Float) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = textSizePx; textAlign = Paint.Align.CENTER }
  override fun draw(c: Canvas) {
    val b = bounds
    c.drawText(initial, b.exactCenterX(), b.exactCenterY() - (paint.ascent() + paint.descent()) / 2f, paint)
  }
  override fun setAlpha(a: Int) { paint.alpha = a }
  override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
  @Deprecated("")
  override fun getOpacity() = PixelFormat.TRANSLUCENT
}
