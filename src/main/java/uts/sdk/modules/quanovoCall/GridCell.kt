/*
 * Builds one participant tile as a FrameLayout that stacks a video render view, an avatar image, a
 * dimming shade with three pulsing dots, centered status text, a bottom name label and small mute,
 * poor-network and speaking indicators. Views added later in init draw on top of earlier ones.
 * showVideo and setStatus only change the videoOn, waiting and status fields and then call
 * refresh. refresh derives the visibility of video, avatar, status text and waiting overlay from
 * those fields together. The dot animator is created in setStatus when waiting turns on, and it is
 * cancelled when waiting turns off or the view is detached.
 */
package uts.sdk.modules.quanovoCall

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import io.dcloud.uts.toString

// 单个成员格子：视频、头像、名字、状态文字、静音角标、发言角标、网络不佳标识。
internal class GridCell(context: Context, val key: String) : FrameLayout(context) {
  /**
   * Starts GONE and is shown only once showVideo(true) sets videoOn and refresh runs.
   */
  val renderView = DefaultVideoRenderView(context)
  val avatarView = ImageView(context)
  private val nameView = TextView(context)
  private val statusView = TextView(context)
  private val muteView = MicOffView(context)
  private val networkView = TextView(context)

  var tileId: Int = -1
  var avatarUrl: String = ""
  private val speakingBadge = SpeakingBadge(context) // 发言角标
  private val waitShade = View(context)
  private val waitDots = LinearLayout(context)
  private var speaking: Boolean = false
  private var videoOn: Boolean = false
  private var waiting: Boolean = false
  private var dotsAnim: ValueAnimator? = null

  init {
    setBackgroundColor(Color.rgb(42, 45, 51))

    renderView.scalingType = VideoScalingType.AspectFill // 填满不留黑边
    renderView.visibility = View.GONE
    addView(renderView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
    avatarView.setBackgroundColor(Color.BLACK)
    addView(avatarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // 等待态：一层半透黑压在头像/视频之上 + 中间跳动白点
    waitShade.setBackgroundColor(Color.argb(120, 0, 0, 0))
    waitShade.visibility = View.GONE
    addView(waitShade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    for (index in 0 until 3) {
      val dot = View(context)
      val shape = GradientDrawable()
      shape.shape = GradientDrawable.OVAL
      shape.setColor(Color.WHITE)
      dot.background = shape
      // Three 7dp white circles, each one after the first placed 10dp to the right of the previous
      // one.
      val lp = LinearLayout.LayoutParams(dpi(7f), dpi(7f))
      if (index > 0) {
        lp.leftMargin = dpi(10f)
      }
      waitDots.addView(dot, lp)
    }
    waitDots.orientation = LinearLayout.HORIZONTAL
    waitDots.visibility = View.GONE
    addView(waitDots, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

    statusView.setTextColor(Color.argb(200, 255, 255, 255))
    statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    statusView.gravity = Gravity.CENTER
    statusView.visibility = View.GONE
    addView(statusView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

    nameView.visibility = View.GONE
    nameView.setTextColor(Color.WHITE)
    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    nameView.maxLines = 1
    nameView.ellipsize = TextUtils.TruncateAt.END
    nameView.setShadowLayer(dp(2f), 0f, 0f, Color.argb(160, 0, 0, 0))
    addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
      leftMargin = dpi(6f)
      // The 26dp right margin keeps the name clear of the 16dp mute icon plus its 6dp end margin,
      // 22dp in all.
      rightMargin = dpi(26f)
      bottomMargin = dpi(4f)
    })

    muteView.visibility = View.GONE
    addView(muteView, LayoutParams(dpi(16f), dpi(16f), Gravity.BOTTOM or Gravity.END).apply {
      rightMargin = dpi(6f)
      bottomMargin = dpi(5f)
    })

    networkView.text = "网络不佳"
    networkView.setTextColor(Color.WHITE)
    networkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
    networkView.setPadding(dpi(6f), dpi(2f), dpi(6f), dpi(2f))
    val netBg = GradientDrawable()
    netBg.cornerRadius = dp(8f)
    netBg.setColor(Color.argb(150, 0, 0, 0))
    networkView.background = netBg
    networkView.visibility = View.GONE
    addView(networkView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
      topMargin = dpi(5f)
      leftMargin = dpi(5f)
    })

    // 发言角标：平时隐藏，说话时显示
    speakingBadge.visibility = View.GONE
    addView(speakingBadge, LayoutParams(dpi(25f), dpi(25f), Gravity.BOTTOM or Gravity.START).apply {
      leftMargin = dpi(7f)
      bottomMargin = dpi(7f)
    })
  }

  fun setName(text: String) {
    // The text is assigned only when it differs, so an unchanged name doesn't reset the TextView;
    // empty text hides the label.
    if (nameView.text.toString(10) != text) {
      nameView.text = text
    }
    nameView.visibility = if (text.isEmpty()) { View.GONE } else { View.VISIBLE }
  }

  // 状态文字；isWaiting=true 时显示等待遮罩+白点动画，否则只显示小字。
  fun setStatus(text: String, isWaiting: Boolean) {
    // While waiting, the status text is cleared, so refresh hides the status line and only the
    // shade and dots show.
    statusView.text = if (isWaiting) { "" } else { text }
    // The animator is replaced only when the waiting state flips, so repeated calls with the same
    // flag keep the one running animation.
    if (waiting != isWaiting) {
      waiting = isWaiting
      dotsAnim?.cancel()
      dotsAnim = null
      if (isWaiting) {
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 1200L
        anim.repeatCount = ValueAnimator.INFINITE
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener { animator ->
          val progress = animator.animatedValue as Float
          for (index in 0 until 3) {
            // Each dot lags by a sixth of the 1200ms cycle. The double modulo keeps the phase in
            // [0,1) because Kotlin's % can return negatives. For example, at progress 0.1, dot 1
            // gets -0.0667, which becomes 0.9333, so wave = (1 - 0.9333) * 2 ≈ 0.133 and alpha ≈
            // 0.35 + 0.65 * 0.133 ≈ 0.44.
            val offset = ((progress - index * 0.1667f) % 1f + 1f) % 1f
            // A triangle wave rises from 0 to 1 over the first half of the phase and falls back
            // over the second, so alpha swings between 0.35 and 1.0.
            val wave = if (offset < 0.5f) { offset * 2f } else { (1f - offset) * 2f }
            waitDots.getChildAt(index).alpha = 0.35f + 0.65f * wave
          }
        }
        anim.start()
        dotsAnim = anim
      }
    }
    refresh()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    dotsAnim?.cancel()
    dotsAnim = null
    // Resetting waiting means a later setStatus(text, true) after reattaching counts as a change
    // and starts a fresh animator.
    waiting = false
  }

  fun setMuted(on: Boolean) {
    val visibility = if (on) { View.VISIBLE } else { View.GONE }
    if (muteView.visibility != visibility) {
      muteView.visibility = visibility
    }
  }

  fun setPoorNetwork(on: Boolean) {
    val visibility = if (on) { View.VISIBLE } else { View.GONE }
    if (networkView.visibility != visibility) {
      networkView.visibility = visibility
    }
  }

  fun setSpeaking(on: Boolean) {
    if (speaking == on) {
      return
    }
    speaking = on
    speakingBadge.visibility = if (on) { View.VISIBLE } else { View.GONE } // 说话时显示角标
  }

  fun showVideo(on: Boolean) {
    // Skips only when both the stored flag and the render view's current visibility already match
    // the request.
    if (videoOn == on && renderView.visibility == (if (on) { View.VISIBLE } else { View.GONE })) {
      return
    }
    videoOn = on
    refresh()
  }

  private fun refresh() {
    renderView.visibility = if (videoOn) { View.VISIBLE } else { View.GONE }
    avatarView.visibility = if (videoOn) { View.GONE } else { View.VISIBLE }
    // Status text shows only when there is no video and the text is non-empty; the waiting overlay
    // likewise shows only without video.
    statusView.visibility = if (videoOn || statusView.text.isEmpty()) { View.GONE } else { View.VISIBLE }
    val waitVisible = if (waiting && !videoOn) { View.VISIBLE } else { View.GONE }
    waitShade.visibility = waitVisible
    waitDots.visibility = waitVisible
  }

  private fun dp(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
  }

  private fun dpi(value: Float): Int {
    // toInt truncates toward zero; for example, 7dp at density 2.75 is 19.25 pixels, giving 19.
    return dp(value).toInt()
  }

}
