/*
 * Turns a list of chat items into three kinds of RecyclerView rows: a centered notice line, a
 * message from someone else, and the user's own message. onCreateViewHolder builds each row's view
 * tree in code once and attaches every listener. A listener never stores an item; when it fires,
 * it looks up the row's current item through bindingAdapterPosition in items, and it checks multi
 * to choose between its normal callback and a selection toggle. onBindViewHolder restyles a reused
 * holder on every bind. It cancels animators left over from the previous item and sets key fields
 * (quote tag, mediaUrl, mediaId, avatarUrl) that late image callbacks compare against, so a result
 * for an old item is dropped. The mutable fields items, selected, multi, heldId and playingId are
 * only read at bind or event time, so changes to them show only after the affected rows are bound
 * again.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

// 聊天消息列表适配器：通知行 / 对方消息 / 己方消息三种视图类型。
class ChatAdapter(
  private val ctx: Context,
  var theme: ChatTheme,
  private val group: Boolean,
  private val onTap: (String) -> Unit       // 气泡点击（媒体/语音播放）
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Read by getItemViewType, onBindViewHolder and, when an event fires, by every listener through
   * bindingAdapterPosition. Each listener checks pos in items.indices, so an event for a position
   * that no longer exists does nothing instead of throwing.
   */
  var items: List<ChatItem> = emptyList()
  /**
   * Message ids whose check mark is drawn as checked. It is only read when a row is bound, so
   * replacing the set shows only on rebound rows.
   */
  var selected = emptySet<String>()
  /**
   * Multi-select mode. While true, taps on the bubble, media, failed mark, quote, transcript,
   * pill, avatar or row call onMultiToggle instead of their normal callbacks. Message long presses
   * toggle, avatar long presses are swallowed, and notice rows ignore taps and long presses.
   */
  var multi = false
  /** 长按回调：(消息 id, 屏幕锚点矩形)。 */
  var onLongPress: (String, Rect) -> Unit = { _, _ -> }
  /** 引用区点击。 */
  var onQuoteTap: (String) -> Unit = { _ -> }
  /** 引用区长按：(消息 id, 引用 View)。 */
  var onQuoteLong: (String, View) -> Unit = { _, _ -> }
  /**
   * Event sink taking (event name, message id). The names raised in this adapter are noteTap,
   * transcribe, transcriptTap, avatarTap and avatarLong.
   */
  var onEvent: (String, String) -> Unit = { _, _ -> }
  /**
   * Called with the row's message id whenever a tap or long press toggles selection in multi mode.
   * The adapter does not change selected itself, so the caller has to update it and rebind.
   */
  var onMultiToggle: (String) -> Unit = {}
  /**
   * The index is the position of the hit range inside item.links, not a character offset into the
   * text.
   */
  var onLink: (String, Int) -> Unit = { _, _ -> }   // (消息 id, 链接下标)
  /**
   * Receives the item's text, not its id.
   */
  var onReader: (String) -> Unit = {}              // 文本气泡双击：打开阅读器
  // 双击判定：上次单击的消息 id 与时间
  private var lastTapId = ""
  private var lastTapAt = 0L
  /**
   * Compared with each item id at bind and passed to applyHeld. It can also be set and then
   * applied straight to a visible holder through applyHeld, without waiting for a rebind.
   */
  var heldId = ""   // 长按按压反馈：命中的气泡显示按下态
  /**
   * With on = true, the bubble's activated state selects the pressed-colour layer of the
   * StateListDrawable built in onBindViewHolder. The media box gets a foreground overlay instead,
   * because the image has no state-aware background. With on = false the overlay is removed and
   * the activated state is cleared.
   */
  fun applyHeld(h: MessageHolder, on: Boolean) {
    h.bubble.isActivated = on            // 气泡背景的 activated 态 = 按下色
    h.mediaBox.foreground = if (on)      // 图片/视频本身没背景，叠一层透明度
      // Alpha 26 out of 255 is about a 10% veil: white on a dark theme, black on a light one.
      ColorDrawable((if (theme.dark) 255 else 0).let { Color.argb(26, it, it, it) })
    else null
  }
  /**
   * Compared with the id of each voice item at bind. The matching row starts the pulse animator;
   * any other voice row shows a static icon. Changing this value takes effect only on rebind.
   */
  var playingId = ""   // 正在播放的语音消息 id，驱动波纹动画

  /**
   * One row per item; there are no headers or footers.
   */
  override fun getItemCount() = items.size
  /**
   * note is checked before mine, so an item with both flags set (note=true, mine=true) still gets
   * view type 2, the notice row.
   */
  override fun getItemViewType(position: Int) =
    if (items[position].note) 2 else if (items[position].mine) 1 else 0

  /**
   * Builds the full view tree and the listeners for one view type, with no item data. Everything
   * item-specific is applied in onBindViewHolder, and the listeners resolve their item only when
   * they fire.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    if (viewType == 2) {
      val label = TextView(ctx).apply {
        // 系统通知行
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
        // The wide horizontal padding keeps long notices away from the screen edges; the text
        // wraps inside it.
        setPadding(dp(ctx, 40f), dp(ctx, 10f), dp(ctx, 40f), dp(ctx, 10f))
        // -1/-2 are MATCH_PARENT and WRAP_CONTENT. The same shorthand is used for layout params
        // throughout this file.
        layoutParams = RecyclerView.LayoutParams(-1, -2)
      }
      val h = NoteHolder(label)
      // The spin pauses while the row is off the window and goes on when it comes back.
      label.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        // h.spin is null unless the bound item is a spinning notice, so the safe calls skip rows
        // without an animation.
        override fun onViewAttachedToWindow(v: View) { h.spin?.resume() }
        override fun onViewDetachedFromWindow(v: View) { h.spin?.pause() }
      })
      // 可点击的通知 → noteTap
      label.setOnClickListener {
        // In multi mode notice rows neither raise events nor toggle selection.
        if (multi) return@setOnClickListener
        val pos = h.bindingAdapterPosition
        // Only items flagged tap raise noteTap; other notices swallow the click.
        if (pos in items.indices && items[pos].tap) onEvent("noteTap", items[pos].id)
      }
      // 可长按的通知 → 长按菜单
      label.setOnLongClickListener { v ->
        val pos = h.bindingAdapterPosition
        // Returns false when the notice is not pressable or multi mode is on, leaving the long
        // click unconsumed.
        if (!multi && pos in items.indices && items[pos].press) {
          v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
          val loc = IntArray(2); v.getLocationOnScreen(loc)
          // The anchor rectangle is in screen coordinates. For example, a view at (40, 300) that
          // is 200×30 gives Rect(40, 300, 240, 330).
          onLongPress(items[pos].id, Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)); true
        } else false
      }
      return h
    }
    // Everything below builds a message row; view types 0 and 1 share this code and differ only in
    // how the children are arranged.
    val isMine = viewType == 1
    // Avatar edge length, used for both width and height.
    val av = dp(ctx, 36f)
    val root = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = (if (isMine) Gravity.END else Gravity.START) or Gravity.TOP
      setPadding(dp(ctx, 10f), dp(ctx, 8f), dp(ctx, 10f), dp(ctx, 8f))
      layoutParams = RecyclerView.LayoutParams(-1, -2)
    }
    val avatar = ImageView(ctx).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      // The outline is recomputed from the view's current size, so the 4dp rounded clip follows
      // any resize.
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) =
          outline.setRoundRect(0, 0, view.width, view.height, dp(ctx, 4f).toFloat())
      }
      clipToOutline = true
      layoutParams = LinearLayout.LayoutParams(av, av)
    }
    val name = TextView(ctx).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); setPadding(dp(ctx, 2f), 0, 0, dp(ctx, 4f))
      maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    // One TextView serves every text-like kind (text, voice, call, thinking, markdown). Bind
    // resets its text, compound drawables, gravity and minWidth each time, because a reused holder
    // may still carry the previous kind's values.
    val bubble = TextView(ctx).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
      setLineSpacing(dp(ctx, 5f).toFloat(), 1f)
      setPadding(dp(ctx, 12f), dp(ctx, 8f), dp(ctx, 12f), dp(ctx, 8f))
      minHeight = dp(ctx, 36f); gravity = Gravity.CENTER_VERTICAL   // 单行气泡最小高 36dp
      // Bubble width is capped at 69% of the screen width in pixels; on a 1080 px screen that is
      // 745 px.
      maxWidth = (ctx.resources.displayMetrics.widthPixels * 0.69f).toInt()
      setTextIsSelectable(false)   // 不要系统选区
    }
    // The spinner and the failed mark are created for both row types, but only the own-message
    // layout attaches them. Bind sets their visibility for every row.
    val spinner = ProgressBar(ctx).apply {
      layoutParams = LinearLayout.LayoutParams(dp(ctx, 18f), dp(ctx, 18f)).apply {
        gravity = Gravity.CENTER_VERTICAL; rightMargin = dp(ctx, 8f)
      }
    }
    val failed = TextView(ctx).apply {
      // 发送失败标记 !
      text = "!"; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); paint.isFakeBoldText = true
      layoutParams = LinearLayout.LayoutParams(dp(ctx, 18f), dp(ctx, 18f)).apply {
        gravity = Gravity.CENTER_VERTICAL; rightMargin = dp(ctx, 8f)
      }
    }
    val media = ImageView(ctx).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) =
          outline.setRoundRect(0, 0, view.width, view.height, dp(ctx, 8f).toFloat())
      }
      clipToOutline = true
    }
    val play = PlayBadge(ctx)
    // Children are stacked in the order added (image, play badge, progress ring, duration label),
    // so later children draw over the image.
    val mediaBox = FrameLayout(ctx).apply {
      addView(media, FrameLayout.LayoutParams(-1, -1))
      addView(play, FrameLayout.LayoutParams(dp(ctx, 38f), dp(ctx, 38f), Gravity.CENTER))
      // 上传/下载圈与视频时长：bind 里按 tag "progress"/"duration" 取回
      val ring = UploadRing(ctx).apply {
        tag = "progress"; visibility = View.GONE
      }
      addView(ring, FrameLayout.LayoutParams(dp(ctx, 36f), dp(ctx, 36f), Gravity.CENTER))
      val dur = TextView(ctx).apply {
        tag = "duration"; setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // 浅色图上靠阴影分界
        setShadowLayer(dp(ctx, 2f).toFloat(), 0f, 0f, Color.argb(110, 0, 0, 0)); visibility = View.GONE
      }
      addView(dur, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM).apply {
        rightMargin = dp(ctx, 7f); bottomMargin = dp(ctx, 5f)
      })
      // Hidden until bind finds an image, card or red-packet item.
      visibility = View.GONE
    }
    // Quote strip under the message. Bind hides it when item.quote is empty and may add a
    // thumbnail as the right-hand compound drawable.
    val quote = TextView(ctx).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f); maxLines = 2
      ellipsize = TextUtils.TruncateAt.END
      setPadding(dp(ctx, 9f), dp(ctx, 6f), dp(ctx, 9f), dp(ctx, 6f))
      maxWidth = (ctx.resources.displayMetrics.widthPixels * 0.69f).toInt()
      layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 4f) }
      visibility = View.GONE
    }
    // 多选复选框：固定在行首
    val check = ImageView(ctx).apply { visibility = View.GONE }
    root.gravity = Gravity.START or Gravity.TOP
    // The negative left margin pulls the box 2.5dp into the row's 10dp padding; the top margin
    // roughly lines it up with the first bubble line.
    root.addView(check, LinearLayout.LayoutParams(dp(ctx, 21f), dp(ctx, 21f)).apply {
      leftMargin = -dp(ctx, 2.5f); rightMargin = dp(ctx, 12f); topMargin = dp(ctx, 7.5f)
    })
    // This weight-1 spacer takes all the free width, which pushes the message column and the
    // avatar to the end of own rows.
    if (isMine) root.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
    // 主列：名字 / 气泡行 / 转写 / 媒体 / 引用
    val main = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
      gravity = if (isMine) Gravity.END else Gravity.START }
    // 语音转写气泡：bind 时按 transcriptState 显示
    val transcript = TextView(ctx).apply { tag = "transcript"; visibility = View.GONE
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f); setTextColor(theme.ink)
      setLineSpacing(0f, 1.1f)
      setPadding(dp(ctx, 11f), dp(ctx, 8f), dp(ctx, 11f), dp(ctx, 8f))
      maxWidth = (ctx.resources.displayMetrics.widthPixels * 0.69f).toInt()
      background = rounded(theme.bubbleOther, dp(ctx, 4f))
    }
    // A separate 6dp-top params object for the transcript, used by both branches.
    val transcriptParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(ctx, 6f) }
    if (isMine) {
      // 己方：[spinner][!][bubble][mediaBox] 一行，靠右
      val sendRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL }
      sendRow.addView(spinner); sendRow.addView(failed); sendRow.addView(bubble); sendRow.addView(mediaBox)
      // The lambda returns a new LayoutParams on every call, so no two children share one object.
      val fill = { LinearLayout.LayoutParams(-2, -2) }
      main.addView(sendRow, fill())
      main.addView(transcript, transcriptParams); main.addView(quote)
      root.addView(main, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(ctx, 10f) })
      // The avatar is added after the column, so it is the rightmost child.
      root.addView(avatar)   // 己方头像贴右
    } else {
      // 对方：名字在上，气泡行带未读点与转文字胶囊
      val labelRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL }
      // For other people's messages the bubble is followed in the same row by the unread dot and
      // the transcribe pill.
      labelRow.addView(bubble)
      // 8dp 未读红点
      val unread = View(ctx).apply {
        tag = "unread"; visibility = View.GONE
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL
          setColor(Color.rgb(250, 81, 81)) }
      }
      labelRow.addView(unread, LinearLayout.LayoutParams(dp(ctx, 8f), dp(ctx, 8f)).apply {
        leftMargin = dp(ctx, 8f) })
      // 转文字胶囊：高 20、水平 8、圆角 10
      val trPill = TextView(ctx).apply { tag = "trPill"; visibility = View.GONE
        text = L("转文字"); gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        setTextColor(Color.rgb(100, 100, 100))
        background = rounded(if (theme.dark) Color.argb(40, 255, 255, 255)
          else Color.rgb(227, 227, 227), dp(ctx, 10f))
        setPadding(dp(ctx, 8f), 0, dp(ctx, 8f), 0)
      }
      labelRow.addView(trPill, LinearLayout.LayoutParams(-2, dp(ctx, 20f)).apply {
        leftMargin = dp(ctx, 9f) })
      val fill = { LinearLayout.LayoutParams(-2, -2) }
      main.addView(name, fill()); main.addView(labelRow, fill())
      main.addView(transcript, transcriptParams); main.addView(mediaBox); main.addView(quote)
      root.addView(avatar)           // 对方头像贴左
      root.addView(main, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 10f) })
    }
    // Only views the bind code needs directly go into the holder; the tagged extras (unread,
    // trPill, transcript, progress, duration) are found by tag.
    val h = MessageHolder(root, avatar, name, bubble, spinner, failed, mediaBox, media, play, quote, check)
    // Dots and pulse pause while the row is off the window (the list closed or the row scrolled
    // away) and go on when it comes back.
    root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      // dots and pulse are null when the bound item has no animation, so these calls do nothing
      // for those rows.
      override fun onViewAttachedToWindow(v: View) { h.dots?.resume(); h.pulse?.resume() }
      override fun onViewDetachedFromWindow(v: View) { h.dots?.pause(); h.pulse?.pause() }
    })
    // Shared by every handler that toggles selection in multi mode; it does nothing if the
    // position is no longer valid.
    val toggle = { val pos = h.bindingAdapterPosition
      if (pos in items.indices) onMultiToggle(items[pos].id) }
    // Outside multi mode, clicks on the row's empty space are consumed and do nothing.
    root.setOnClickListener { if (multi) toggle() }   // 多选时点行即勾选
    quote.setOnClickListener {
      if (multi) { toggle(); return@setOnClickListener }
      val pos = h.bindingAdapterPosition
      if (pos in items.indices) onQuoteTap(items[pos].id)
    }
    // 引用区长按 → onQuoteLong
    quote.setOnLongClickListener {
      // Returns false in multi mode so the long press is not consumed; otherwise it is consumed
      // even when the position is invalid.
      if (multi) return@setOnLongClickListener false
      val pos = h.bindingAdapterPosition
      if (pos in items.indices) onQuoteLong(items[pos].id, quote); true
    }
    // 转文字胶囊点击 → transcribe（只有对方布局有胶囊）
    root.findViewWithTag<View?>("trPill")?.setOnClickListener {
      if (multi) { toggle(); return@setOnClickListener }
      val pos = h.bindingAdapterPosition
      if (pos in items.indices) onEvent("transcribe", items[pos].id)
    }
    // 转写气泡点击：仅失败态上报 transcriptTap
    transcript.setOnClickListener {
      if (multi) { toggle(); return@setOnClickListener }
      val pos = h.bindingAdapterPosition
      if (pos in items.indices && items[pos].transcriptState == "failed")
        onEvent("transcriptTap", items[pos].id)
    }
    // 普通点击 → onTap（多选时为勾选）
    val click = View.OnClickListener {
      if (multi) { toggle(); return@OnClickListener }
      val pos = h.bindingAdapterPosition
      if (pos in items.indices) onTap(items[pos].id)
    }
    // 记录按下/抬起位置，用于链接命中
    var downX = 0f; var downY = 0f
    bubble.setOnTouchListener { _, e ->
      if (e.actionMasked == MotionEvent.ACTION_DOWN
        || e.actionMasked == MotionEvent.ACTION_UP) { downX = e.x; downY = e.y }; false
    }
    // 命中链接走 onLink；否则文本气泡双击开阅读器，单击走 onTap
    bubble.setOnClickListener {
      val pos = h.bindingAdapterPosition
      val item = if (pos in items.indices) items[pos] else null
      val layout = bubble.layout
      if (!multi && item != null && item.links.isNotEmpty() && layout != null) {
        // Converts view coordinates to text-layout coordinates: subtract the total padding (which
        // includes compound drawable space) and add the scroll offset.
        val x = downX - bubble.totalPaddingLeft + bubble.scrollX
        val line = layout.getLineForVertical((downY - bubble.totalPaddingTop + bubble.scrollY).toInt())
        // The tap counts only if x falls inside the drawn extent of that line. A tap in the empty
        // space right of a short line therefore does not snap to the line's last character.
        if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
          val off = layout.getOffsetForHorizontal(line, x)
          // Link ranges are half-open [start, end). With a range [6, 12], offset 11 hits and
          // offset 12 does not. The first matching range's index is reported.
          val idx = item.links.indexOfFirst { l -> off in l[0] until l[1] }
          if (idx >= 0) { onLink(item.id, idx); return@setOnClickListener }
        }
      }
      // uptimeMillis does not jump when the wall clock changes, so the 300 ms window stays
      // reliable.
      val now = SystemClock.uptimeMillis()
      if (!multi && item != null && item.kind == "text"
        && lastTapId == item.id && now - lastTapAt < 300) {
        lastTapId = ""
        onReader(item.text)
      } else {
        // If the item cannot be resolved, the recorded id becomes empty, so the next tap cannot
        // complete a double tap.
        lastTapId = item?.id ?: ""
        lastTapAt = now; click.onClick(bubble)
      }
    }
    mediaBox.setOnClickListener(click)
    failed.setOnClickListener(click)
    // Shared by the bubble and the media box. It is consumed in every case; the menu anchor is the
    // screen rectangle of whichever view was long-pressed.
    val lp = View.OnLongClickListener { v ->
      if (multi) { toggle(); return@OnLongClickListener true }   // 多选：长按=勾选
      val pos = h.bindingAdapterPosition
      if (pos in items.indices) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        val loc = IntArray(2); v.getLocationOnScreen(loc)   // 菜单锚点：气泡在屏幕上的矩形
        onLongPress(items[pos].id, Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height))
      }
      true
    }
    bubble.setOnLongClickListener(lp); mediaBox.setOnLongClickListener(lp)
    // 头像点击 → avatarTap；群聊中长按对方头像 → avatarLong
    avatar.setOnClickListener {
      if (multi) { toggle(); return@setOnClickListener }
      val pos = h.bindingAdapterPosition
      if (pos in items.indices) onEvent("avatarTap", items[pos].id)
    }
    // Raises avatarLong only in group chats, only for other people's messages, and only outside
    // multi mode. In multi mode it returns true and swallows the press; in all other cases it
    // returns false.
    avatar.setOnLongClickListener { v ->
      val pos = h.bindingAdapterPosition
      if (!multi && group && pos in items.indices && !items[pos].mine) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onEvent("avatarLong", items[pos].id); true
      } else multi   // 多选时吞掉长按
    }
    return h
  }

  /**
   * Applies one item to a reused holder. Notice rows are handled first and return early; message
   * rows reset every property that a previous item might have set before applying this item's
   * kind.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = items[position]
    if (holder is NoteHolder) {   // 通知：无头像/气泡，样式由 icon/kind 定
      // Cancelling the old animator first is needed because it holds a reference to the label and
      // would keep redrawing it.
      holder.spin?.cancel(); holder.spin = null   // 复用槽位：停旧刷新圈动画
      val label = holder.label
      label.text = item.text; label.setTextColor(theme.ink2)
      when {
        item.spin -> {          // 加载中：行内旋转圈
          // The notice's text is replaced by a single object-replacement character carrying an
          // ImageSpan, so the row shows only the spinner drawable.
          val drawable = SpinDrawable(theme.ink2, dp(ctx, 16f), dp(ctx, 1.6f).toFloat())
          drawable.setBounds(0, 0, dp(ctx, 16f), dp(ctx, 16f))
          label.text = SpannableString("\uFFFC").apply {
            setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, 0)
          }
          label.setCompoundDrawables(null, null, null, null)
          // This spinner path returns before the general movementMethod reset further down, so it
          // has to do the same reset here.
          if (label.movementMethod != null) { label.movementMethod = null; label.isClickable = true; label.isLongClickable = true }   // 可能从链接分支复用而来；置空也会取消可点/可长按
          // Rotates 0→360 degrees every 800 ms, linear and without end. Each frame sets the
          // drawable angle and invalidates the label, because the label's content does not change.
          holder.spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 800; interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
              drawable.angle = it.animatedValue as Float
              label.invalidate()
            }
          }.also { it.start() }
          // The early return also skips the system-link handling below; a spinning notice never
          // gets clickable links.
          return
        }
        item.kind == "divider" -> {   // 分割线：文字两侧短细线
          // Builds a new drawable on each call, so the left and right lines are separate objects.
          // Each is 90dp wide and at least 1 px tall, even where 0.5dp rounds to zero.
          fun line() = ShapeDrawable(RectShape()).apply {
            paint.color = theme.line
            intrinsicWidth = dp(ctx, 90f)
            intrinsicHeight = max(1, dp(ctx, 0.5f))
            setBounds(0, 0, dp(ctx, 90f), max(1, dp(ctx, 0.5f)))
          }
          label.setCompoundDrawables(line(), null, line(), null)
          label.compoundDrawablePadding = dp(ctx, 10f)
        }
        item.icon == "verify" -> {   // 验证通知：✓ 前缀，整行强调色
          label.text = SpannableString("✓ " + item.text).apply {
            setSpan(ForegroundColorSpan(theme.accent), 0, length, 0)
          }
          label.setCompoundDrawables(null, null, null, null)
        }
        // The index is searched in the string that already carries the two-character prefix, so it
        // can be used directly as a span offset. Only the last occurrence of the two-character
        // keyword is coloured, and the colouring is skipped if the keyword is absent.
        item.icon == "packet" -> {
          val s = SpannableString("\uFFFC " + item.text)
          val idx = s.toString().lastIndexOf("红包")
          if (idx >= 0) s.setSpan(ForegroundColorSpan(Color.rgb(250, 157, 59)), idx, idx + 2, 0)
          // 小信封图标：橙色圆角底 + 浅黄圆
          val envelope = object : Drawable() {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun draw(c: Canvas) {
              val b = bounds; val r = dp(ctx, 1.5f).toFloat()
              p.color = Color.rgb(250, 157, 59)
              c.drawRoundRect(RectF(b), r, r, p)
              p.color = Color.rgb(253, 222, 160)
              c.drawCircle(b.exactCenterX(), b.top + b.height() * 0.42f, b.width() * 0.2f, p)
            }
            // Alpha and colour filters are ignored, so the icon always draws in its fixed colours.
            override fun setAlpha(a: Int) {}
            override fun setColorFilter(f: ColorFilter?) {}
            @Deprecated("")
            override fun getOpacity() = PixelFormat.TRANSLUCENT
          }
          envelope.setBounds(0, 0, dp(ctx, 11f), dp(ctx, 14f))
          s.setSpan(ImageSpan(envelope, ImageSpan.ALIGN_BOTTOM), 0, 1, 0)
          label.text = s
          label.setCompoundDrawables(null, null, null, null)
        }
        else -> label.setCompoundDrawables(null, null, null, null)
      }
      // 系统通知里的链接 → 可点击 span，回调 onLink
      if (item.kind == "system" && item.links.isNotEmpty()) {
        // Link ranges index into item.text. Ranges that are negative, reversed, empty or past the
        // end are skipped without error.
        label.text = SpannableString(item.text).apply {
          // idx is the range's position in item.links, which is what onLink receives. Skipping an
          // invalid range does not shift the indices of the later ones.
          item.links.forEachIndexed { idx, r ->
            if (r[0] >= 0 && r[1] <= item.text.length && r[0] < r[1])
              setSpan(object : ClickableSpan() {
                override fun onClick(v: View) = onLink(item.id, idx)
                override fun updateDrawState(ds: TextPaint) {
                  val ln = if (theme.dark) Color.rgb(125, 144, 169) else Color.rgb(87, 107, 149)   // #7D90A9 / #576B95
                  ds.color = ln; ds.isUnderlineText = false
                }
              }, r[0], r[1], 0)
          }
        }
        // LinkMovementMethod routes touches to the ClickableSpans. A highlight colour of 0 hides
        // the selection tint while a link is pressed.
        label.movementMethod = LinkMovementMethod.getInstance()
        label.highlightColor = 0
      } else if (label.movementMethod != null) { label.movementMethod = null; label.isClickable = true; label.isLongClickable = true }
      return
    }
    // Any holder that is not a NoteHolder is a MessageHolder, because onCreateViewHolder only
    // creates these two.
    holder as MessageHolder
    // 多选勾选列
    holder.check.visibility = when {
      multi -> View.VISIBLE
      item.mine -> View.INVISIBLE   // 己方占位不显示
      else -> View.GONE
    }
    // A new check drawable is set on every bind, so checked state always follows the current
    // selected set.
    holder.check.setImageDrawable(CheckMark(item.id in selected, dp(ctx, 21f)))
    // Items flagged noSelect still show their check, dimmed to 35% opacity.
    holder.check.alpha = if (item.noSelect) 0.35f else 1f   // 不可选的消息半透明
    holder.name.visibility = if (group && !item.mine && item.name.isNotEmpty()) View.VISIBLE else View.GONE
    holder.name.setTextColor(theme.ink2)
    // 群昵称 + 身份徽章（主题色预混底）
    if (group && !item.mine && item.name.isNotEmpty() && (item.alias.isNotEmpty() || item.role.isNotEmpty())) {
      holder.name.text = SpannableStringBuilder(item.name).apply {
        if (item.alias.isNotEmpty()) {
          val s = length; append("  ").append(item.alias)
          setSpan(ForegroundColorSpan(ColorUtils.setAlphaComponent(theme.ink2, 150)), s, length, 0)
          setSpan(AbsoluteSizeSpan(11, true), s, length, 0)
        }
        if (item.role.isNotEmpty()) {
          val s = length; append(item.role)
          // The badge fill is the accent colour at alpha 56 on a dark theme and 36 on a light one,
          // with the solid accent colour passed alongside.
          setSpan(RoleBadgeSpan(ColorUtils.setAlphaComponent(theme.accent, if (theme.dark) 56 else 36), theme.accent, ctx.resources.displayMetrics.density), s, length, 0)
        }
      }
    } else holder.name.text = item.name
    holder.quote.visibility = if (item.quote.isEmpty()) View.GONE else View.VISIBLE
    // 未读红点：对方未读语音
    holder.root.findViewWithTag<View?>("unread")?.let { v ->
      v.visibility = if (item.unread && item.kind == "voice") View.VISIBLE else View.GONE
    }
    // 转文字胶囊：对方未读语音且未转写 → 显示
    holder.root.findViewWithTag<View?>("trPill")?.let { v ->
      v.visibility = if (item.unread && item.kind == "voice" && item.transcriptState.isEmpty()) View.VISIBLE else View.GONE
    }
    // 上一个 bind 的动画停掉——ViewHolder 复用，不 cancel 会让旧动画画在新 item 上
    holder.dots?.cancel(); holder.dots = null
    // 转写气泡
    val tx = holder.root.findViewWithTag<TextView?>("transcript")
    if (tx != null) {
      // Shown only for voice items with a non-empty transcriptState. "loading" animates dots,
      // "failed" uses the secondary ink, and any other state shows item.transcript.
      val show = item.kind == "voice" && item.transcriptState.isNotEmpty()
      tx.visibility = if (show) View.VISIBLE else View.GONE
      if (show) {
        tx.setTextColor(if (item.transcriptState == "failed") theme.ink2 else theme.ink)
        if (item.transcriptState == "loading") {
          // 三点加载动画
          val s = SpannableString("\u2022 \u2022 \u2022")
          val ink = theme.ink
          var last = -1
          // Maps the fraction to brightness 0–3 (f × 4), then to a count of lit dots. f = 0.3
          // gives brightness 1 and 2 lit dots; f = 0.8 gives brightness 3 and 0 lit dots. Over 800
          // ms the count cycles 1, 2, 3, 0 in 200 ms steps, and frames with no change are skipped
          // through last.
          fun step(f: Float) {
            val bright = (f * 4).toInt().coerceIn(0, 3)
            if (bright == last) return
            last = bright
            val lit = if (bright == 3) 0 else bright + 1   // 亮点数循环 1,2,3,0
            // 字符样式局部刷新（只改三段前景色）
            repeat(3) { i ->
              for (old in s.getSpans(i * 2, i * 2 + 1, ForegroundColorSpan::class.java))
                s.removeSpan(old)
              s.setSpan(
                ForegroundColorSpan(if (i < lit) ink else Color.TRANSPARENT),
                i * 2, i * 2 + 1, 0
              )
            }
            tx.text = s
          }
          step(0f)
          holder.dots = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800; interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { step(it.animatedValue as Float) }
          }.also { it.start() }
        } else tx.text = item.transcript
      }
    }
    holder.quote.text = ChatExpressions.render(ctx, item.quote, holder.quote.textSize)
    holder.quote.setTextColor(theme.ink2)
    // 引用图：右侧 32dp 缩略图，异步加载时按 tag 校验
    val emojiPx = dp(ctx, 32f)
    // The quote's tag holds the URL of the thumbnail shown. A rebind with the same URL keeps the
    // current drawable and loads nothing.
    if (item.quoteImage.isEmpty()) {
      holder.quote.tag = null
      holder.quote.setCompoundDrawables(null, null, null, null)
    } else if (holder.quote.tag != item.quoteImage) {
      holder.quote.tag = item.quoteImage   // 乐观标记，防异步回来时引用已换
      holder.quote.compoundDrawablePadding = dp(ctx, 8f)
      // On a cache hit the thumbnail is shown in this same bind; on a miss a line-coloured square
      // is shown until the load returns.
      val cached = ChatImages.cached(item.quoteImage)
      fun put(bitmap: Bitmap?) {     // 无图时用 line 色块占位
        val dr: Drawable = if (bitmap != null)
          RoundedBitmapDrawableFactory.create(ctx.resources, bitmap).also { d -> d.cornerRadius = dp(ctx, 2f).toFloat() }
        else ColorDrawable(theme.line)
        dr.setBounds(0, 0, emojiPx, emojiPx)
        holder.quote.setCompoundDrawables(null, null, dr, null)
      }
      put(cached)
      if (cached == null) {
        val url = item.quoteImage
        // Decoded at twice the 32dp display size. The result is applied only if the tag still
        // equals this URL and the bitmap is not null; otherwise the placeholder square stays.
        ChatImages.load(url, emojiPx * 2) { b ->
          if (holder.quote.tag == url && b != null) put(b)
        }
      }
    }
    // A faint tint over the bubble colour: white at alpha 20 on dark themes, black at alpha 13 on
    // light ones.
    holder.quote.background = rounded(
      if (theme.dark) Color.argb(20, 255, 255, 255) else Color.argb(13, 0, 0, 0), dp(ctx, 4f)
    )
    // 气泡底色：按下/长按态为气泡色混入 10% 黑（深色主题为白）
    val base = if (item.mine) theme.bubbleMine else theme.bubbleOther
    // Mixes 10% black (white on dark themes) into the bubble colour. A white bubble becomes about
    // rgb(229, 229, 229).
    val pressed = ColorUtils.blendARGB(base, if (theme.dark) Color.WHITE else Color.BLACK, 0.10f)
    // StateListDrawable uses the first state set that matches, so the empty default set has to
    // come last or it would hide the pressed and activated layers.
    holder.bubble.background = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_pressed), rounded(pressed, dp(ctx, 5f)))
      addState(intArrayOf(android.R.attr.state_activated), rounded(pressed, dp(ctx, 5f)))   // = heldId 命中
      addState(intArrayOf(), rounded(base, dp(ctx, 5f)))
    }
    applyHeld(holder, item.id == heldId)
    // Items of kind other use the secondary ink; all other kinds use the main ink.
    holder.bubble.setTextColor(if (item.kind == "other") theme.ink2 else theme.ink)
    holder.pulse?.cancel(); holder.pulse = null   // 同 dots：复用槽位别带着旧波纹
    val packet = item.kind == "packet"      // 红包消息：RedPacketDrawable 自绘卡片
    val card = item.kind == "card"          // 分享卡：ChatCardDrawable 自绘
    val cardShot = packet || card         // 自绘卡片共用 mediaBox 画布路径
    // Images, cards and red packets are all drawn in the media box; a video is an image item with
    // the video flag set.
    val isMedia = item.kind == "image" || cardShot
    holder.bubble.visibility = if (isMedia) View.GONE else View.VISIBLE   // 图片系无气泡框
    holder.mediaBox.visibility = if (isMedia) View.VISIBLE else View.GONE
    // 气泡内线条图标（语音波纹/通话）
    fun line(name: String) = LineIcon(name, theme.ink, dp(ctx, 18f), dp(ctx, 1.6f).toFloat())
    // Resets what the voice and call branches change, so a reused holder does not keep the
    // previous item's icon, width or alignment.
    holder.bubble.setCompoundDrawables(null, null, null, null)
    holder.bubble.minWidth = 0
    holder.bubble.gravity = Gravity.START or Gravity.CENTER_VERTICAL
    holder.bubble.compoundDrawablePadding = dp(ctx, 6f)
    when (item.kind) {
      "voice" -> {   // 语音：秒数 + 波纹图标
        // A duration of zero or less is shown as 1″.
        val secs = max(1, item.seconds)
        holder.bubble.text = "${secs}″"
        val screenW = ctx.resources.displayMetrics.widthPixels
        holder.bubble.minWidth = voiceWidthPx(secs, screenW)
        val wave = line(if (item.mine) "wave-left" else "wave-right")
        if (item.mine) {   // 己方波纹在右、对方在左
          holder.bubble.gravity = Gravity.END or Gravity.CENTER_VERTICAL
          holder.bubble.setCompoundDrawables(null, null, wave, null)
        } else holder.bubble.setCompoundDrawables(wave, null, null, null)
        // While this item is playing, the animator runs 0→3 over 900 ms and each value is capped
        // at 2. The wave count shows 0, 1, 2 for about 300 ms each, and the bubble is only
        // invalidated when the count changes.
        if (playingId == item.id) {
          wave.waves = 0
          // 周期 900ms
          holder.pulse = ValueAnimator.ofInt(0, 3).apply {
            duration = 900; interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
              val n = min(2, it.animatedValue as Int)   // 最多 2 道波
              if (wave.waves != n) {
                wave.waves = n; holder.bubble.invalidate()
              }
            }
          }.also { it.start() }
        }
      }
      "call" -> {   // 通话：电话/视频小图标贴气泡内边（己方右、对方左）
        holder.bubble.text = item.text
        val icon = line(if (item.icon == "video") "video" else "phone")
        if (item.mine) holder.bubble.setCompoundDrawables(null, null, icon, null)
        else holder.bubble.setCompoundDrawables(icon, null, null, null)
      }
      else -> if (item.thinking.isNotEmpty()) {
        // 思考中：三点呼吸动画 + 小一号灰字
        val s = SpannableString("\u2022 \u2022 \u2022  " + item.thinking).apply {
          val c = theme.ink2
          setSpan(ForegroundColorSpan(c), 7, length, 0)
          setSpan(AbsoluteSizeSpan(13, true), 7, length, 0)
        }
        val ink = theme.ink2
        // Each dot is delayed by 0.2 of the cycle; the double modulo keeps t in [0, 1) even when f
        // − i × 0.2 is negative. Example: f = 0.1, i = 1 gives t = 0.9, tri = 0.2, opacity 0.4,
        // alpha 102.
        fun step(f: Float) {
          // dots 动画 1s 循环 × 错峰 .2s
          repeat(3) { i ->
            val t = ((f - i * 0.2f) % 1f + 1f) % 1f
            val tri = if (t < 0.5f) t * 2f else (1f - t) * 2f   // 0→1→0 三角波
            val alpha = 0.25f + tri * 0.75f                      // 0.25 低谷/1 峰
            for (old in s.getSpans(i * 2, i * 2 + 1, ForegroundColorSpan::class.java))
              s.removeSpan(old)
            s.setSpan(ForegroundColorSpan(ColorUtils.setAlphaComponent(ink, (alpha * 255).toInt())),
              i * 2, i * 2 + 1, 0)
          }
          holder.bubble.text = s
        }
        step(0f)
        holder.dots = ValueAnimator.ofFloat(0f, 1f).apply {
          duration = 1000; interpolator = LinearInterpolator()   // 周期 1s（dots 动画）
          repeatCount = ValueAnimator.INFINITE
          addUpdateListener { step(it.animatedValue as Float) }
        }.also { it.start() }
      } else if (item.md.isEmpty() && !item.cursor) {
        val spannable = ChatExpressions.render(ctx, item.text, holder.bubble.textSize)
        // 链接高亮；点击命中在气泡点击里判定
        val lb = SpannableStringBuilder(spannable)
        for (r in item.links) {
          // Link ranges are checked against the length of the rendered text, and invalid ones are
          // skipped. The same bubble click logic later reports hits by each range's index in
          // item.links.
          if (r[0] < 0 || r[1] > lb.length || r[0] >= r[1]) continue
          val ln = if (theme.dark) Color.rgb(125, 144, 169) else Color.rgb(87, 107, 149)   // #7D90A9 / #576B95
          lb.setSpan(ForegroundColorSpan(ln), r[0], r[1], 0)
          lb.setSpan(UnderlineSpan(), r[0], r[1], 0)
        }
        // 已编辑尾标
        if (item.edited) {
          val s = lb.length
          // The edited marker is appended after the link spans, so it cannot fall inside a link
          // range.
          lb.append("  " + L("已编辑"))
          lb.setSpan(AbsoluteSizeSpan(12, true), s, lb.length, 0)
          lb.setSpan(ForegroundColorSpan(theme.ink2), s, lb.length, 0)
        }
        holder.bubble.text = lb
      } else {
        // Markdown：按 md 区间直接给原文加 span
        val sb = SpannableStringBuilder(item.text)
        val codeBg = if (theme.dark) Color.argb(36, 255, 255, 255) else Color.argb(18, 0, 0, 0)
        val quoteInk = ColorUtils.setAlphaComponent(theme.ink2, 170)
        for ((start, end, type) in item.md) {
          // Markdown ranges are half-open offsets into item.text. Invalid ones are dropped without
          // error.
          if (start < 0 || end > sb.length || start >= end) continue
          // An unknown type yields no spans, and overlapping ranges simply stack their spans.
          val extras: List<Any> = when (type) {
            "b" -> listOf(StyleSpan(Typeface.BOLD))
            "i" -> listOf(StyleSpan(Typeface.ITALIC))
            "s" -> listOf(StrikethroughSpan(), ForegroundColorSpan(quoteInk))   // 删除线+灰
            "c" -> listOf(TypefaceSpan("monospace"), BackgroundColorSpan(codeBg), RelativeSizeSpan(0.87f))
            "pre" -> listOf(TypefaceSpan("monospace"), BackgroundColorSpan(codeBg), RelativeSizeSpan(0.80f))
            "q" -> listOf(ForegroundColorSpan(theme.ink2))
            "a" -> listOf(ForegroundColorSpan(theme.accent))
            "h1" -> listOf(RelativeSizeSpan(1.1333333f))
            "h2" -> listOf(RelativeSizeSpan(1.0666667f))
            "m" -> listOf(ForegroundColorSpan(theme.ink2))        // 提及
            else -> emptyList()
          }
          for (extra in extras) sb.setSpan(extra, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // 流式光标 ▍：1s 周期闪烁
        if (item.cursor) {
          val at = sb.length
          sb.append("▍")
          sb.setSpan(ForegroundColorSpan(theme.accent), at, at + 1, 0)
          var lastVisible = true
          fun step(f: Float) {
            val visible = f < 0.5f
            if (visible != lastVisible) {
              lastVisible = visible
              for (old in sb.getSpans(at, at + 1, ForegroundColorSpan::class.java))
                sb.removeSpan(old)
              sb.setSpan(ForegroundColorSpan(if (visible) theme.accent else Color.TRANSPARENT), at, at + 1, 0)
              holder.bubble.text = sb
            }
          }
          // Stored in the same dots slot, so the next bind or a detach from the window stops the
          // blink.
          holder.dots = ValueAnimator.ofInt(0, 1).apply {
            duration = 1000; interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { step(it.animatedFraction) }
          }.also { it.start() }
        }
        // Sets the initial text, cursor visible, before the first animation frame.
        holder.bubble.text = sb
      }
    }
    // 普通图片/视频按圆角裁剪；卡片、红包、表情包不裁剪
    holder.media.clipToOutline = !cardShot && !item.sticker
    if (card) {
      // 卡片：ChatCardDrawable 自绘，宽 245dp
      val d = ctx.resources.displayMetrics.density
      holder.mediaBox.layoutParams = holder.mediaBox.layoutParams.apply {
        // The card's height depends on its type, text, line data and display density, so it is
        // recomputed on every bind.
        width = dp(ctx, ChatCardDrawable.WIDTH); height = dp(ctx, ChatCardDrawable.heightDp(item.cardType, item.text, item.cardLines, d))
      }
      holder.media.setBackgroundColor(Color.TRANSPARENT)
      holder.media.scaleType = ImageView.ScaleType.FIT_XY   // drawable 已画好边距，按 tile 拉伸
      val cd = ChatCardDrawable(d, item.cardType, item.text, item.cardLines, item.cardFoot, item.cardMark, item.mine, theme)
      holder.media.setImageDrawable(cd)
      // 邀请卡：多个头像异步填入网格
      val avatarUrls = if (item.cardType == "invite") item.cardImage.split("\n").filter { it.isNotEmpty() }.take(9) else emptyList()
      if (avatarUrls.size > 1) {   // 多头像→网格；单头像走下面单图路径
        cd.grid = arrayOfNulls(avatarUrls.size)
        val px = dp(ctx, 26f)          // 单元格 26dp 解码
        avatarUrls.forEachIndexed { i, url ->
          val b = ChatImages.cached(url)
          // Cached bitmaps are placed straight into the grid. A late load is accepted only if
          // mediaId still equals this item's id, which is assigned further down in this bind
          // before any callback can run.
          if (b != null) cd.grid!![i] = b else ChatImages.load(url, px) { bmp ->
            if (bmp != null && holder.mediaId == item.id) { cd.grid!![i] = bmp; cd.invalidateSelf(); holder.media.invalidate() }
          }
        }
      } else if (item.cardImage.length > 0) {
        val px = dp(ctx, 52f)      // 单图 52dp 解码
        val cached = ChatImages.cached(item.cardImage)
        if (cached != null) cd.image = cached
        else ChatImages.load(item.cardImage, px) { b ->
          if (b != null && holder.mediaId == item.id) { cd.image = b; cd.invalidateSelf(); holder.media.invalidate() }
        }
      }
      holder.play.visibility = View.GONE
      holder.mediaBox.findViewWithTag<View?>("progress")?.visibility = View.GONE
      holder.mediaBox.findViewWithTag<View?>("duration")?.visibility = View.GONE
      // Clearing mediaUrl ensures a later bind of a real image into this holder sees a changed key
      // and reloads.
      holder.mediaUrl = ""; holder.mediaId = item.id
    } else if (packet) {
      // 红包：226x88dp 自绘画布
      holder.mediaBox.layoutParams = holder.mediaBox.layoutParams.apply {
        width = dp(ctx, 226f); height = dp(ctx, 88f)
      }
      holder.media.setBackgroundColor(Color.TRANSPARENT)
      holder.media.scaleType = ImageView.ScaleType.FIT_XY   // drawable 已按画布比例绘制
      holder.media.setImageDrawable(
        RedPacketDrawable(
          ctx.resources.displayMetrics.density, item.text, item.packetState, item.packetMuted, item.mine
        )
      )
      holder.play.visibility = View.GONE
      holder.mediaBox.findViewWithTag<View?>("progress")?.visibility = View.GONE
      holder.mediaBox.findViewWithTag<View?>("duration")?.visibility = View.GONE
      // Same reset as for cards, because the red-packet drawable also replaces the image.
      holder.mediaUrl = ""; holder.mediaId = item.id
    } else if (isMedia) {
      // 表情包 FIT_CENTER 无底；其余 CENTER_CROP + line 底
      holder.media.scaleType = if (item.sticker) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
      val (pw, ph) = item.mediaSizeDp()
      holder.mediaBox.layoutParams = holder.mediaBox.layoutParams.apply {
        width = dp(ctx, pw); height = dp(ctx, ph)
      }
      holder.media.setBackgroundColor(if (item.sticker) Color.TRANSPARENT else theme.line)
      // A negative progress means no transfer in progress; the play badge is shown only then, and
      // only for videos.
      holder.play.visibility = if (item.video && item.progress < 0) View.VISIBLE else View.GONE
      // 上传/下载进度圈
      holder.mediaBox.findViewWithTag<UploadRing?>("progress")?.let { ring ->
        val already = ring.visibility == View.VISIBLE && holder.mediaUrl == item.imageKey
        ring.visibility = if (item.progress >= 0) View.VISIBLE else View.GONE
        ring.video = item.video
        ring.paused = item.paused
        ring.bars = !item.downloading       // 下载只转圈；上传/压缩画条
        if (item.progress >= 0) ring.setProgress(item.progress, !already)
      }
      holder.mediaBox.findViewWithTag<TextView?>("duration")?.let { d ->
        d.visibility = if (item.video && item.duration >= 0) View.VISIBLE else View.GONE
        // Formats seconds as m:ss; for example, 125 gives "2:05".
        d.text = String.format("%d:%02d", item.duration / 60, item.duration % 60)
      }
      // The image is reloaded only when imageKey changes, while the ring, badge and duration above
      // refresh on every bind.
      if (holder.mediaUrl != item.imageKey) {
        holder.mediaUrl = item.imageKey
        // 缓存命中即刻上屏
        val cached = ChatImages.cached(item.imageKey)
        // 无原图缓存时先用占位图，原图回来直接覆盖；有占位时不做渐显
        val shown = cached ?: ChatImages.cached(item.placeholder)
        if (shown != null) {
          // 表情包原图走 ChatGifs；占位与普通图片直接设位图
          if (item.sticker && cached != null) ChatGifs.show(holder.media, item.imageKey, shown)
          else holder.media.setImageBitmap(shown)
        } else if (holder.mediaId != item.id) holder.media.setImageDrawable(null)   // 复用防串图
        holder.mediaId = item.id
        if (cached == null && item.image.length > 0) {
          // The fade is allowed only if nothing at all was shown at bind time.
          val want = item.imageKey; val t0 = SystemClock.uptimeMillis(); val fade = shown == null
          // 解码尺寸：媒体长边 px
          val px = dp(ctx, max(pw, ph))
          // The result is applied only if mediaUrl still equals the key requested, so a row
          // rebound to other media ignores it.
          ChatImages.load(item.image, px, want) { bmp ->
            if (holder.mediaUrl == want && bmp != null) {
              if (item.sticker) ChatGifs.show(holder.media, want, bmp)
              else holder.media.setImageBitmap(bmp)
              // 渐显：仅无占位且慢回(>120ms)，且系统动画未关闭
              if (fade && SystemClock.uptimeMillis() - t0 > 120 &&
                Settings.Global.getFloat(ctx.contentResolver,
                  Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
              ) {
                holder.media.alpha = 0f
                holder.media.animate().alpha(1f).setDuration(180).start()
              }
            }
          }
        }
      }
    } else {
      holder.mediaUrl = ""
    }
    holder.failed.background = rounded(theme.danger, dp(ctx, 9f))
    holder.failed.visibility = if (item.mine && item.state == "failed") View.VISIBLE else View.GONE
    // sending 态：媒体类显示菊花只在"无进度环"时（有圈即进度态替代）
    holder.spinner.visibility = if (item.mine && item.state == "sending" && (!isMedia || item.progress < 0)) View.VISIBLE else View.GONE
    // 字母头像用强调色底，其余用 line 色
    val letter = item.avatar.isEmpty() && item.initial.isNotEmpty()
    holder.avatar.setBackgroundColor(if (letter) theme.accent else theme.line)
    // The key is "#" plus the initial for letter avatars and the URL otherwise; initial "Z" gives
    // "#Z".
    val want = if (item.avatar.isEmpty()) "#${item.initial}" else item.avatar
    // The avatar is redrawn only when the key changes. The load callback checks avatarUrl again,
    // so a bitmap for an item the row no longer shows is dropped.
    if (holder.avatarUrl != want) {     // 带 key：异步回来先比对
      holder.avatarUrl = want
      holder.avatar.setImageDrawable(
        if (letter) LetterDrawable(item.initial, dp(ctx, 15f).toFloat()) else null
      )
      if (item.avatar.isNotEmpty()) {
        val url = item.avatar
        ChatImages.load(url, dp(ctx, 36f)) { b ->
          if (holder.avatarUrl == url) holder.avatar.setImageBitmap(b)
        }
      }
    }
  }
}
