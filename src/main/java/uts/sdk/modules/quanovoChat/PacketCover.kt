/*
 * Shows a full-screen red-packet overlay on the activity's decor view, with a card sized from the
 * screen width and a coin, flap and close button placed on it. Taps become JSON events through
 * emit; the caller then drives the coin through spin(), then either opened() followed by
 * fadeAway(), or fail(). The leaving flag ends all tap handling once an exit starts, and handing
 * marks the stretch between opened() and fadeAway(). dismiss() and fadeAway() each remove the view
 * at the end of their own animation. Call show() once, before any other method.
 */
package uts.sdk.modules.quanovoChat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// 全屏拆红包遮罩：半透明浅色底，正中一张红包封面；
// 点「開」发 packetOpen，点空白处或 × 发 packetClose，点"看看大家的手气"发 packetDetails。
class PacketCover constructor(
  private val activity: Activity,
  avatarUrl: String,
  sender: String,
  title: String,
  private val emit: (String) -> Unit
) : FrameLayout(activity) {
  /**
   * Pixel density and screen size in pixels; every size below is derived from these once, at
   * construction.
   */
  private val dp = activity.resources.displayMetrics.density
  private val sw = activity.resources.displayMetrics.widthPixels.toFloat()
  private val sh = activity.resources.displayMetrics.heightPixels.toFloat()
  /**
   * With a 1080 px wide screen, cardW = 820.8 and cardH = 820.8 × 526 / 316 ≈ 1366.3 px.
   */
  private val cardW = sw * 0.76f        // 封面宽
  private val cardH = cardW * 526f / 316f  // 封面高（宽高比 316:526）
  private val card = FrameLayout(activity)
  private val flap = PacketFlap(this, activity)
  private val coin = TextView(activity)
  private val message = TextView(activity)
  private val more = TextView(activity)
  private val close = TextView(activity)
  /**
   * Set by opened() or dismiss() and never cleared, so each of those runs at most once and taps
   * are ignored from then on.
   */
  private var leaving = false
  /**
   * Non-null only while the coin rotates; the tap handlers check it so a tap during opening does
   * nothing.
   */
  private var spin: ObjectAnimator? = null
  // opened() 后为 true，直到 fadeAway() 收场
  var handing = false
    private set
  /**
   * True only while the overlay is attached and no exit has begun.
   */
  val open: Boolean
    get() = parent != null && !leaving

  // 红包封盖：上部填充 + 弧形封口线
  private class PacketFlap constructor(private val cover: PacketCover, activity: Activity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
      val w = width.toFloat()
      val h = height.toFloat()
      val seam = h * 0.70f  // 封口位置
      val path = Path()
      path.moveTo(0f, 0f)
      path.lineTo(w, 0f)
      path.lineTo(w, seam - h * 0.05f)
      // The edges sit at 0.65h and the control point at 0.75h, so the curve's lowest point is
      // (0.65 + 2·0.75 + 0.65) / 4 = 0.70h, exactly on seam.
      path.quadTo(w / 2f, seam + h * 0.05f, 0f, seam - h * 0.05f)
      path.close()
      // 封口线下移并模糊，作为阴影；MaskFilter 需软件绘制，flap 已设 LAYER_TYPE_SOFTWARE
      val seamPath = Path()
      seamPath.moveTo(0f, seam - h * 0.05f)
      seamPath.quadTo(w / 2f, seam + h * 0.05f, w, seam - h * 0.05f)
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 10 * cover.dp
      paint.color = Color.argb(46, 120, 10, 10)
      paint.maskFilter = BlurMaskFilter(8 * cover.dp, BlurMaskFilter.Blur.NORMAL)
      c.save()
      c.translate(0f, 5 * cover.dp)
      c.drawPath(seamPath, paint)
      c.restore()
      // Cleared here so the body fill and the gold line are drawn sharp.
      paint.maskFilter = null
      // 封盖主体；不透明色，免得阴影的低透明度压淡渐变
      paint.color = Color.BLACK
      paint.style = Paint.Style.FILL
      paint.shader = LinearGradient(
        0f, 0f, 0f, seam,
        Color.rgb(255, 102, 78), Color.rgb(240, 66, 52), Shader.TileMode.CLAMP
      )
      c.drawPath(path, paint)
      paint.shader = null
      // 顶部高光层
      paint.shader = LinearGradient(
        0f, 0f, 0f, h * 0.12f,
        Color.argb(60, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP
      )
      c.drawRect(0f, 0f, w, h * 0.12f, paint)
      paint.shader = null
      // 封口描金线
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 1.5f * cover.dp
      paint.color = Color.rgb(246, 200, 128)
      c.drawPath(seamPath, paint)
      paint.style = Paint.Style.FILL
    }
  }

  init {
    setBackgroundColor(Color.argb(200, 246, 246, 246))
    // 点空白处关闭
    isClickable = true
    // Runs only for taps that land outside the card, because card is clickable and takes its own
    // taps.
    setOnClickListener {
      if (spin == null && !leaving) {
        dismiss()
        emit(RNChat.json("event" to "packetClose"))
      }
    }
    // 红包整卡：上下渐变红底、圆角
    card.background = GradientDrawable(
      GradientDrawable.Orientation.TOP_BOTTOM,
      intArrayOf(Color.rgb(238, 62, 50), Color.rgb(214, 40, 36))
    ).apply { cornerRadius = 12 * dp }
    // Clips the flap to the rounded corners, and also hides it once opened() slides it above the
    // card top.
    card.clipToOutline = true
    card.isClickable = true
    card.elevation = 24 * dp
    flap.setLayerType(LAYER_TYPE_SOFTWARE, null)
    card.addView(flap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // 封面顶部：圆角方头像 + "{name}发出的红包" 一行
    val senderRow = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    val avatar = ImageView(activity).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      foreground = GradientDrawable().apply {
        cornerRadius = 6 * dp
        setStroke((1.5f * dp).toInt(), Color.argb(220, 255, 236, 205))
      }
      setBackgroundColor(Color.argb(60, 255, 255, 255))
      // The outline provider gives the rounded-rect clip, so the loaded bitmap gets the same 6 dp
      // corners as the stroke drawn in front of it.
      clipToOutline = true
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, o: Outline) {
          o.setRoundRect(0, 0, v.width, v.height, 6 * dp)
        }
      }
    }
    senderRow.addView(avatar, LinearLayout.LayoutParams((26 * dp).toInt(), (26 * dp).toInt()).apply { rightMargin = (8 * dp).toInt() })
    senderRow.addView(TextView(activity).apply {
      // Localizes first, then substitutes the sender, so translated strings must keep the {name}
      // placeholder.
      text = L("{name}发出的红包").replace("{name}", sender)
      setTextColor(Color.rgb(255, 228, 190))
      textSize = 15f
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    })
    card.addView(senderRow, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
      topMargin = (cardH * 0.17f).toInt()
      leftMargin = (16 * dp).toInt()
      rightMargin = (16 * dp).toInt()
    })

    card.addView(TextView(activity).apply {
      text = title
      setTextColor(Color.rgb(255, 232, 196))
      textSize = 24f
      gravity = Gravity.CENTER
      maxLines = 2
      ellipsize = TextUtils.TruncateAt.END
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      setShadowLayer(3 * dp, 0f, 1 * dp, Color.argb(70, 120, 0, 0))
    }, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
      // Sits 40 dp below the sender row, which shares the 17% top offset.
      topMargin = (cardH * 0.17f + 40 * dp).toInt()
      leftMargin = (20 * dp).toInt()
      rightMargin = (20 * dp).toInt()
    })

    card.addView(TextView(activity).apply {
      text = L("ReNote红包")
      setTextColor(Color.argb(150, 246, 200, 128))
      textSize = 11f
      gravity = Gravity.CENTER
      letterSpacing = 0.15f
    }, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
      bottomMargin = (14 * dp).toInt()
    })

    // 失败提示区，默认隐藏
    message.setTextColor(Color.rgb(255, 230, 200))
    message.textSize = 20f
    message.gravity = Gravity.CENTER
    message.visibility = View.GONE
    card.addView(message, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
      // Shown by fail() at 42% of the card height, above where the coin was.
      topMargin = (cardH * 0.42f).toInt()
    })
    more.text = L("看看大家的手气") + " >"
    more.setTextColor(Color.rgb(255, 214, 160))
    more.textSize = 14f
    more.gravity = Gravity.CENTER
    more.visibility = View.GONE
    more.setOnClickListener { if (!leaving) emit(RNChat.json("event" to "packetDetails")) }
    card.addView(more, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (40 * dp).toInt(), Gravity.BOTTOM).apply {
      bottomMargin = (36 * dp).toInt()
    })

    // Scales with the card: for cardW = 820.8, the coin is about 233.8 px across, and its top margin
    // is 1366.3 × 0.79 − 116.9 ≈ 962 px.
    val coinSize = cardW * 90f / 316f  // 「開」币直径
    coin.text = "開"
    coin.gravity = Gravity.CENTER
    coin.textSize = 32f
    coin.setTextColor(Color.rgb(163, 51, 31))
    coin.typeface = Typeface.DEFAULT_BOLD
    coin.setShadowLayer(1 * dp, 0f, 1 * dp, Color.argb(90, 255, 240, 200))
    coin.background = LayerDrawable(arrayOf(
      GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        gradientType = GradientDrawable.RADIAL_GRADIENT
        setColors(intArrayOf(Color.rgb(255, 236, 178), Color.rgb(242, 201, 120), Color.rgb(214, 160, 76)))
        gradientRadius = coinSize * 0.62f
        setGradientCenter(0.42f, 0.36f)
      },
      GradientDrawable().apply {  // 内圈描边，向内缩进
        shape = GradientDrawable.OVAL
        setStroke((2 * dp).toInt(), Color.argb(150, 176, 112, 40))
      }
    )).apply { setLayerInset(1, (5 * dp).toInt(), (5 * dp).toInt(), (5 * dp).toInt(), (5 * dp).toInt()) }
    coin.elevation = 10 * dp
    // A large camera distance keeps the Y-axis rotation from looking strongly stretched in
    // perspective.
    coin.cameraDistance = 8000 * dp
    coin.outlineProvider = OvalOutlineProvider()
    coin.setOnClickListener {
      // Only emits the event; the caller answers with spin(true), then with opened() or fail().
      if (spin == null && !leaving) emit(RNChat.json("event" to "packetOpen"))
    }
    card.addView(coin, FrameLayout.LayoutParams(coinSize.toInt(), coinSize.toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
      topMargin = (cardH * 0.79f - coinSize / 2f).toInt()  // 圆心落在封面高 79% 处
    })

    // 卡片水平居中，距顶 17% 屏高
    addView(card, FrameLayout.LayoutParams(cardW.toInt(), cardH.toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
      topMargin = (sh * 0.17f).toInt()
    })

    // 关闭 ×，位于封面下方
    close.text = "×"
    close.gravity = Gravity.CENTER
    close.textSize = 24f
    close.setTextColor(Color.rgb(235, 205, 154))
    close.background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setStroke((1.5f * dp).toInt(), Color.rgb(235, 205, 154))
    }
    close.setOnClickListener {
      if (leaving || spin != null) return@setOnClickListener
      dismiss()
      emit(RNChat.json("event" to "packetClose"))
    }
    addView(close, FrameLayout.LayoutParams((39 * dp).toInt(), (39 * dp).toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
      // The button's top edge sits 42 dp below the bottom of the card.
      topMargin = (sh * 0.17f + cardH + 42 * dp).toInt()
    })
    // If the load gives null, the translucent placeholder background stays.
    if (avatarUrl.isNotEmpty()) ChatImages.load(avatarUrl, (22 * dp).toInt()) { bmp -> if (bmp != null) avatar.setImageBitmap(bmp) }
  }

  /**
   * Attaches to the decor view, so the overlay covers the whole window, then fades in while the
   * card scales from 30% to full size.
   */
  fun show() {
    (activity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    // Raised elevation keeps the overlay drawn above other children of the decor view.
    elevation = 80 * dp
    alpha = 0f
    animate().alpha(1f).setDuration(200).start()
    card.scaleX = 0.3f
    card.scaleY = 0.3f
    card.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(ChatScreen.EASE_OUT).start()
    close.alpha = 0f
    close.animate().alpha(1f).setStartDelay(150).setDuration(200).start()
  }

  // 「開」币开始/停止绕 Y 轴无限旋转
  fun spin(on: Boolean) {
    // Always cancels and resets first, so spin(true) twice leaves only one animator and any call
    // returns the coin to face front.
    spin?.cancel()
    spin = null
    coin.rotationY = 0f
    // Removes the coin's shadow while it rotates and restores the 10 dp shadow when it stops.
    coin.elevation = if (on) 0f else 10 * dp
    if (!on) return
    spin = ObjectAnimator.ofFloat(coin, "rotationY", 0f, 360f).apply {
      duration = 600
      repeatCount = ObjectAnimator.INFINITE
      interpolator = LinearInterpolator()
      start()
    }
  }

  // 封盖上飞、「開」与 × 淡出；200ms 后回调 then，遮罩留着等 fadeAway() 收场
  fun opened(then: () -> Unit) {
    if (leaving) return
    leaving = true
    handing = true
    spin(false)
    coin.animate().alpha(0f).setDuration(150).start()
    close.animate().alpha(0f).setDuration(150).start()
    // The flap is as tall as the card, so moving it up by 0.7 × cardH lifts its seam to the card top,
    // where the clip hides it.
    flap.animate().translationY(-cardH * 0.7f).setDuration(320).setInterpolator(ChatScreen.EASE_OUT).start()
    // then runs while the flap is still moving, since that animation lasts 320 ms.
    postDelayed(then, 200)
    // 3 秒兜底：仍在 handing 就自行淡出
    postDelayed({ if (handing) fadeAway {} }, 3000)
  }

  // 整层淡出后移除，再回调 done
  fun fadeAway(done: () -> Unit) {
    // The handing check makes this run once, whether it is called by the caller or by the 3-second
    // fallback.
    if (!handing) return
    handing = false
    // Cancels any fade still running from show(), so the fade to 0 starts from the current alpha.
    animate().cancel()
    animate().alpha(0f).setStartDelay(0).setDuration(240).withEndAction {
      (parent as? ViewGroup)?.removeView(this)
      done()
    }.start()
  }

  /**
   * Does not set leaving, so the close button and background taps still work; only the details
   * link is added.
   */
  fun fail(text: String) {
    spin(false)
    coin.visibility = View.GONE
    message.text = text
    message.visibility = View.VISIBLE
    more.visibility = View.VISIBLE
  }

  /**
   * Ignored once opened() or an earlier dismiss() has set leaving.
   */
  fun dismiss() {
    if (leaving) return
    leaving = true
    spin(false)
    // 卡片 ease-in 缩小淡出，遮罩随后渐隐并移除
    val easeIn = PathInterpolator(0.4f, 0f, 1f, 1f)
    close.animate().alpha(0f).setDuration(120).start()
    card.animate().scaleX(0.15f).scaleY(0.15f).alpha(0f).setDuration(260).setInterpolator(easeIn).start()
    // The backdrop fades out from 200 to 360 ms, after the 260 ms card shrink is nearly over; the
    // view is removed only when this fade ends.
    ValueAnimator.ofInt(200, 0).apply {
      startDelay = 200
      duration = 160
      addUpdateListener { setBackgroundColor(Color.argb(it.animatedValue as Int, 246, 246, 246)) }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(a: Animator) {
          (this@PacketCover.parent as? ViewGroup)?.removeView(this@PacketCover)
        }
      })
      start()
    }
  }
}
