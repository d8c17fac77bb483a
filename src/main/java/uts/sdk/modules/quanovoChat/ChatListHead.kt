/*
 * Renders a chat-list header as native views and reports taps, long presses and menu picks as JSON
 * strings through `emit`. A snapshot reaches `applyHead`, which applies colors through `setTheme`,
 * sizes and pins every child with absolute margins via `put`, then updates the receiving
 * indicator, the `+` items, the tag chips and visibility, in that order. `tags` and `tagLabels`
 * together decide whether `setTags` rebuilds the chips or only recolors them. `pop` tracks the one
 * open popup, which the `+` menu and each tag menu share. `close` dismisses that popup and stops
 * the spinner.
 */
package uts.sdk.modules.quanovoChat

import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import org.json.JSONObject

/**
 * Native chat list header: brand, receiving indicator, search and `+` buttons,
 * and a horizontally scrolling tag bar. User actions are reported through `emit`.
 */
@SuppressLint("ViewConstructor")
class ChatListHead(context: Context, private val emit: (String) -> Unit) : FrameLayout(context) {
  /** View whose top offsets this header's translationY. */
  var host: View? = null
  /**
   * One scale unit is 1/750 of the screen width, so on a 1080 px wide screen scale is 1.44 and the
   * 40-unit brand text is 57.6 px; snapshot values use `density` instead.
   */
  private val scale = context.resources.displayMetrics.widthPixels / 750f
  private val density = context.resources.displayMetrics.density
  private var theme: ChatTheme = ChatTheme(null)
  private var fill = Color.rgb(232, 232, 234) // themed soft fill (inactive chips, pressed rows)
  private var fillStrong = Color.rgb(218, 218, 221) // spinner track
  /**
   * Placeholder until `applyHead` replaces it with the snapshot's `headerH` times density.
   */
  private var headerH = 100f * scale // header row height

  private val brand = TextView(context).apply {
    includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL
    setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * scale)
    typeface = Typeface.DEFAULT_BOLD; letterSpacing = -0.0375f
    setOnClickListener { emit(RNChat.json("event" to "brand")) }
  }
  private val spinner = HeadSpinner(context)
  private val receivingText = TextView(context).apply { text = L("收取中…"); includeFontPadding = false; setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * scale); gravity = Gravity.CENTER_VERTICAL }
  private val search = HeadButton(context, "search")
  private val plusButton = HeadButton(context, "plus")
  // Tag bar below the header row.
  private val tagScroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER }
  private val tagTrack = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding((28f * scale).toInt(), 0, (28f * scale).toInt(), 0) }
  private var tags: List<HeadTag> = emptyList()
  private var tagLabels = ""
  /**
   * Holds the single open popup; the dismiss listener in `open` resets it to null.
   */
  private var pop: PopupWindow? = null
  private var plusItems: List<Pair<String, String>> = emptyList()
  /**
   * Starts true to match the view's initial visibility, so the first snapshot changes visibility
   * only when it says `shown` is false.
   */
  private var shownNow = true

  init {
    clipChildren = false
    addView(brand)
    addView(spinner)
    addView(receivingText)
    // Hides the spinner and its label until a snapshot turns receiving on.
    setReceiving(false)
    search.setOnClickListener { emit(RNChat.json("event" to "search")) }
    // `plusOpen` is emitted on every tap, even when `showPlus` then returns early because there
    // are no items or a popup is already showing.
    plusButton.setOnClickListener { emit(RNChat.json("event" to "plusOpen")); showPlus() }
    addView(search); addView(plusButton)
    tagScroll.addView(tagTrack, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    addView(tagScroll)
  }

  /** Apply theme: chip fills, ink and brand accent. `refresh` (default on) rebuilds
   *  the tag chips with the new colors; `applyHead` skips it. */
  fun setTheme(t: ChatTheme, raw: JSONObject?, refresh: Boolean = true) {
    theme = t
    // `fill` and `fillStrong` come from the raw JSON when it holds a valid color, otherwise from a
    // dark or light default.
    fill = pick(raw, "fill", if (t.dark) Color.rgb(0x24, 0x2e, 0x2a) else Color.rgb(0xe6, 0xe6, 0xe9))
    fillStrong = pick(raw, "fillStrong", if (t.dark) Color.rgb(0x2e, 0x38, 0x34) else Color.rgb(0xd8, 0xd8, 0xdb))
    setBackgroundColor(t.bg)
    // Span [2, 6) colors "anoV" in the accent; the rest keeps the brand's ink color.
    val label = SpannableString("QuanoVo").apply { setSpan(ForegroundColorSpan(t.accent), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
    brand.setTextColor(t.ink)
    brand.text = label
    receivingText.setTextColor(t.ink2)
    spinner.colors(fillStrong, t.accent)
    search.color = t.ink; plusButton.color = t.ink
    if (refresh) {
      // Re-serializing the current tags and blanking `tagLabels` makes `setTags` take its rebuild
      // path, so every chip is repainted with the new colors.
      tagLabels = ""; val a = org.json.JSONArray()
      for (g in tags) a.put(JSONObject().put("label", g.label).put("active", g.active).put("menu", org.json.JSONArray(g.menu)))
      setTags(a)
    }
  }

  // Uses the `#rrggbb` value under `key` when present, else the fallback.
  private fun pick(raw: JSONObject?, key: String, fb: Int): Int {
    // A null `raw` or a missing key yields an empty string, which fails the pattern and selects
    // the fallback.
    val v = raw?.optString(key, "") ?: ""
    // Only the six-digit `#rrggbb` form is accepted, so values such as `#fff` or an eight-digit
    // ARGB string fall back.
    return if (Regex("^#[0-9a-fA-F]{6}$").matches(v)) Color.parseColor(v) else fb
  }

  private fun setReceiving(on: Boolean) {
    spinner.visibility = if (on) View.VISIBLE else View.GONE
    receivingText.visibility = spinner.visibility
    spinner.spin(on)
  }

  private fun setTags(arr: org.json.JSONArray) {
    // Non-object entries are dropped, so chip indexes follow this filtered list rather than the
    // raw array positions.
    val next = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { HeadTag(it) }
    val labels = next.joinToString("\u0001") { it.label }
    val previous = tags
    tags = next
    // An empty list hides the bar, but the rebuild below still runs and clears any old chips.
    tagScroll.visibility = if (next.isEmpty()) GONE else VISIBLE
    if (labels != tagLabels) {
      tagLabels = labels
      tagTrack.removeAllViews()
      next.forEachIndexed { i, g ->
        val chip = chip(i, g)
        tagTrack.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (60f * scale).toInt()).apply { if (i > 0) leftMargin = (14f * scale).toInt() })
      }
      // Freshly built chips take their colors at once, with no transition.
      next.forEachIndexed { i, g -> paint(tagTrack.getChildAt(i) as TextView, g.active, animate = false) }
    } else {
      // Same labels: keep the chips and only recolor those whose active state changed.
      next.forEachIndexed { i, g -> val old = previous.getOrNull(i); if (old?.active != g.active) paint(tagTrack.getChildAt(i) as TextView, g.active, animate = true) }
    }
    // Only the first active chip is scrolled into view, and the call is posted so chip positions
    // exist after layout.
    next.indexOfFirst { it.active }.takeIf { it >= 0 } ?. let { index -> tagTrack.post { reveal(index) } }
  }

  private fun chip(index: Int, tag: HeadTag): TextView = TextView(context).apply {
    text = tag.label; includeFontPadding = false; maxLines = 1; gravity = Gravity.CENTER
    setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f * scale); setPadding((28f * scale).toInt(), 0, (28f * scale).toInt(), 0)
    background = GradientDrawable().apply { cornerRadius = 30f * scale }
    // Dims to 0.72 on press and fades back over 120 ms; returning false lets the click and
    // long-click listeners still fire.
    setOnTouchListener { v, ev -> if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) v.alpha = 0.72f else if (ev.actionMasked == android.view.MotionEvent.ACTION_UP || ev.actionMasked == android.view.MotionEvent.ACTION_CANCEL) v.animate().alpha(1f).setDuration(120).start(); false }
    // The captured index stays valid because chips are rebuilt whenever the label list changes.
    setOnClickListener { emit(RNChat.json("event" to "tag", "index" to index)) }
    // The tag is looked up at press time from the current `tags`, and the menu is centered on the
    // chip's midpoint in window coordinates.
    setOnLongClickListener { v -> v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); val p = IntArray(2); v.getLocationInWindow(p); tags.getOrNull(index)?.let { showTagMenu(index, it, p[0] + v.width / 2) }; true }
  }

  /**
   * Active chips use the accent fill with white bold text; inactive ones use `fill` with `ink2`.
   * The typeface switches immediately, while colors may fade over 150 ms.
   */
  private fun paint(v: TextView, active: Boolean, animate: Boolean) {
    val targetFill = if (active) theme.accent else fill
    val targetInk = if (active) Color.WHITE else theme.ink2
    v.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    // Relies on `chip` having given every chip a GradientDrawable background.
    val paintBg = v.background as GradientDrawable
    if (!animate) { paintBg.setColor(targetFill); v.setTextColor(targetInk); return }
    // The fade starts from the opposite state's colors, since it runs only when the active flag
    // has flipped.
    val fromFill = if (active) fill else theme.accent
    val fromInk = if (active) theme.ink2 else Color.WHITE
    ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 150
      val eval = ArgbEvaluator()
      addUpdateListener { val p = it.animatedFraction; paintBg.setColor(eval.evaluate(p, fromFill, targetFill) as Int); v.setTextColor(eval.evaluate(p, fromInk, targetInk) as Int) }
    }.start()
  }

  private fun reveal(index: Int) {
    // Returns quietly when no chip exists at that index.
    val v = tagTrack.getChildAt(index) ?: return
    val pad = (28f * scale).toInt(); val left = tagScroll.scrollX; val width = tagScroll.width
    // Scrolls only when the chip plus padding is clipped. For example, with pad 40, a 1080 px
    // viewport at scrollX 0 and chip right at 1100, it scrolls to 1100 + 40 - 1080 = 60.
    if (v.left - pad < left) tagScroll.smoothScrollTo(maxOf(0, v.left - pad), 0) else if (v.right + pad > left + width) tagScroll.smoothScrollTo(v.right + pad - width, 0)
  }

  // Applies a data snapshot: theme, sizes, position, receiving state, `+` items, tags and visibility.
  fun applyHead(data: JSONObject, t: ChatTheme, raw: JSONObject?) {
    // Chip colors are left to the `setTags` call further down.
    setTheme(t, raw, refresh = false)
    headerH = data.optDouble("headerH", 50.0).toFloat() * density
    // Reassigning the params requests a relayout; nothing happens before the view has params.
    layoutParams?.let { it.height = (data.optDouble("height", 50.0) * density).toInt(); layoutParams = it }
    val parentTop = host?.top ?: 0
    // With host top 0, a `top` of 24 and density 3, the header sits 72 px down.
    translationY = parentTop + data.optDouble("top", 0.0).toFloat() * density
    val dw = resources.displayMetrics.widthPixels.toFloat()
    put(brand, 36f * scale, 0f, 300f * scale, headerH)
    // Centers the 22-unit spinner vertically within the header row.
    put(spinner, 230f * scale, (headerH - 22f * scale) / 2, 22f * scale, 22f * scale)
    put(receivingText, 262f * scale, 0f, 200f * scale, headerH)
    // `+` sits 8 units from the right edge and `search` sits immediately to its left, each 104
    // units wide. At 1080 px and scale 1.44, `+` starts at 918 px.
    put(plusButton, dw - 8f * scale - 104f * scale, 0f, 104f * scale, headerH)
    put(search, dw - 8f * scale - 208f * scale, 0f, 104f * scale, headerH)
    val tagTop = data.optDouble("tagTop", 0.0).toFloat() * density
    put(tagScroll, 0f, tagTop + 4f * scale, dw, 60f * scale)
    setReceiving(data.optBoolean("receiving"))
    // Missing fields become empty strings; a missing `plus` array yields no items, and then
    // `showPlus` does nothing.
    plusItems = data.optJSONArray("plus")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { it.optString("label") to it.optString("icon") } } ?: emptyList()
    setTags(data.optJSONArray("tags") ?: org.json.JSONArray())

    val shown = data.optBoolean("shown", true)
    // Visibility changes only on a transition, and hiding the header also dismisses any open
    // popup.
    if (shown != shownNow) {
      shownNow = shown
      visibility = if (shown) View.VISIBLE else View.GONE
      if (!shown) pop?.dismiss()
    }
  }

  private fun put(v: View, l: Float, t: Float, w: Float, h: Float) {
    // Float positions are truncated to whole pixels as FrameLayout margins.
    v.layoutParams = LayoutParams(w.toInt(), h.toInt()).apply { leftMargin = l.toInt(); topMargin = t.toInt() }
  }

  /** Drop-down menu for the `+` button, anchored below the header's right edge. */
  private fun showPlus() {
    if (plusItems.isEmpty() || pop?.isShowing == true) return
    val dark = theme.dark
    val cardFill = if (dark) Color.rgb(0x2c, 0x2c, 0x2c) else Color.rgb(0x4c, 0x4c, 0x4c)
    val card = PopCard(context, cardFill, 8f * scale, 8f * scale, 40f * scale + scale * 8f, Color.argb(31, 255, 255, 255), scale * 82f).apply {
      setPadding(0, (8f * scale).toInt(), 0, 0)
    }
    plusItems.forEachIndexed { i, (label, icon) ->
      card.addView(menuRow(label, icon, Color.WHITE, 34f * scale, 28f * scale, 90f * scale, 30f * scale, 34f * scale, 18f * scale, Color.argb(20, 255, 255, 255)) { dismissPop(); emit(RNChat.json("event" to "plus", "index" to i)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (90f * scale).toInt()))
    }
    card.dividerFrom = 1
    val at = IntArray(2); getLocationInWindow(at)
    card.minimumWidth = (226f * scale).toInt()
    // Measured with no constraints to get its natural width for right alignment.
    card.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    // Right-aligns the card 13 units from the screen's right edge.
    val x = resources.displayMetrics.widthPixels - (13f * scale).toInt() - card.measuredWidth
    // A pivot of 0.92 makes the pop-in grow from near the card's right side, under the `+` button.
    open(card, x, (96f * scale - 8f * scale).toInt() + at[1], 0.92f)
  }

  /** Long-press menu of a tag: label+icon rows (danger in `theme.danger`), hairline
   *  dividers from `item.divider`, 92-high rows, centered on the chip. */
  private fun showTagMenu(index: Int, tag: HeadTag, cx: Int) {
    // A tag without menu entries opens nothing and leaves any current popup alone.
    if (tag.menu.isEmpty()) return
    pop?.dismiss()
    val dw = resources.displayMetrics.widthPixels
    // 260 dp wide, shrunk to the screen width minus 32 dp on narrow screens.
    val width = minOf((260 * density).toInt(), dw - (32 * density).toInt())
    val menuFill = if (theme.dark) theme.bubbleOther else Color.WHITE
    val menu = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = GradientDrawable().apply { setColor(menuFill); cornerRadius = 28f * scale }
      elevation = 12 * density
      setPadding(0, (8f * scale).toInt(), 0, (8f * scale).toInt())
    }
    tag.menu.forEachIndexed { i, entry ->
      val danger = entry.optBoolean("danger")
      // A divider goes above the entry that carries the `divider` flag, not below it.
      if (entry.optBoolean("divider")) menu.addView(View(context).apply { setBackgroundColor(theme.line) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, (1 * scale).toInt())).apply { topMargin = (8f * scale).toInt() })
      // The emitted `index` counts menu entries only; dividers do not shift it.
      menu.addView(menuRow(entry.optString("label"), entry.optString("icon"), if (danger) theme.danger else theme.ink, 38f * scale, 30f * scale, 92f * scale, 34f * scale, 34f * scale, 24f * scale, fill) { dismissPop(); emit(RNChat.json("event" to "tagMenu", "tag" to index, "index" to i)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (92f * scale).toInt()))
    }
    // Fixed width, then centered on the chip and kept inside the screen edges.
    menu.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val edge = (16 * density).toInt()
    // Clamps the centered position into the edges. With dw 1080, density 3 and cx 100, the width
    // is 780 and the edge is 48, so max(48, min(252, -290)) gives 48.
    val x = maxOf(edge, minOf(dw - width - edge, cx - width / 2))
    val wp = IntArray(2); getLocationInWindow(wp)
    open(menu, x, (190f * scale).toInt() + wp[1], 0.5f, width)
  }

  /**
   * The press color shows only while the row is pressed, because the StateListDrawable has just a
   * pressed state; tapping runs `onGo`.
   */
  private fun menuRow(label: String, icon: String, inkColor: Int, iconSize: Float, textSize: Float, minH: Float, padLeft: Float, padRight: Float, gap: Float, press: Int, onGo: () -> Unit): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(padLeft.toInt(), 0, padRight.toInt(), 0); minimumHeight = minH.toInt()
    background = StateListDrawable().apply { addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(press)) }
    addView(View(context).apply { background = HeadGlyph(icon, inkColor) }, LinearLayout.LayoutParams(iconSize.toInt(), iconSize.toInt()))
    addView(TextView(context).apply { text = label; includeFontPadding = false; maxLines = 1; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); setTextColor(inkColor) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = gap.toInt() })
    setOnClickListener { onGo() }
  }

  /** Opens a popup at (x, y): the card scales up from 0.88 and fades in. */
  private fun open(v: View, x: Int, y: Int, pivotX: Float, width: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
    // Leave room inside the window for the floated card's own shadow; Android
    // PopupWindows draw elevation outside their bounds. The card stays anchored.
    val inset = if (v.elevation > 0) (16f * density).toInt() else 0
    // The padding gives the elevation shadow room inside the popup window; `width` sizes the card
    // itself.
    val box = FrameLayout(context).apply { setPadding(inset, inset, inset, inset); clipToPadding = false; clipChildren = false; addView(v, LayoutParams(width, LayoutParams.WRAP_CONTENT)) }
    // A focusable window together with outside touches dismisses the popup when the user taps
    // elsewhere.
    val window = PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window.elevation = 0f
    window.isOutsideTouchable = true
    // Suppress the framework popup transition.
    window.animationStyle = 0
    // The identity check keeps an older popup's late dismissal from clearing a newer popup's
    // reference.
    window.setOnDismissListener { if (pop === window) pop = null }
    pop = window
    // Shifting by the inset lands the card's top-left corner exactly at (x, y).
    window.showAtLocation(this, Gravity.NO_GRAVITY, x - inset, y - inset)
    // Posted so the measured width is known before the pivot is set.
    v.post { v.pivotX = v.width * pivotX; v.pivotY = 0f; v.scaleX = 0.88f; v.scaleY = 0.88f; v.alpha = 0f
      v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260).setInterpolator(android.view.animation.OvershootInterpolator(1.1f)).start()
    }
  }

  private fun dismissPop() { pop?.dismiss(); pop = null }
  /**
   * Leaves visibility and tags untouched; it only tears down the popup and the spinner animation.
   */
  fun close() { dismissPop(); spinner.spin(false) }
}
