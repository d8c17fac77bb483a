/*
 * Shows a dark popup grid of tappable icons next to an anchor rectangle, as an overlay added
 * straight onto the activity's decor view. The constructor builds everything in one pass: it
 * converts the anchor into decor coordinates, lays out items five per row with one-pixel dividers,
 * and places the panel above, below or centred. It also adds a small triangle that points at the
 * anchor and fades the overlay in. Tapping a cell or the dimmed area calls dismiss(), which fires
 * onDismiss once and removes the view after fading out.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

/** 앵커 위(또는 아래)에 뜨는 어두운 아이콘 그리드 메뉴 팝업 */
class ChatMenu(
  private val activity: Activity,
  anchor: Rect,
  items: JSONArray,
  private val onPick: (String) -> Unit
) : FrameLayout(activity) {

  companion object { val BG = Color.rgb(76, 76, 76) }

  var onDismiss: (() -> Unit)? = null

  private val panel = LinearLayout(activity)
  /**
   * Triangle whose tip sits at the horizontal centre: the tip is at the top edge when up is true
   * and at the bottom edge otherwise.
   */
  private val arrow = object : View(activity) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BG }
    var up = false
    override fun onDraw(c: Canvas) {
      val p = Path()
      if (up) { p.moveTo(0f, height.toFloat()); p.lineTo(width / 2f, 0f); p.lineTo(width.toFloat(), height.toFloat()) }
      else { p.moveTo(0f, 0f); p.lineTo(width / 2f, height.toFloat()); p.lineTo(width.toFloat(), 0f) }
      p.close()
      c.drawPath(p, paint)
    }
  }

  init {
    val deco = activity.window.decorView as ViewGroup
    val loc = IntArray(2)
    deco.getLocationOnScreen(loc)
    // The anchor is given in screen coordinates, so the decor view's screen offset is subtracted
    // to get the coordinates this overlay uses as margins.
    val a = Rect(anchor.left - loc[0], anchor.top - loc[1], anchor.right - loc[0], anchor.bottom - loc[1])

    // 어두운 컴팩트 말풍선 (셀 너비 ~50dp, 라벨은 아이콘 바로 아래에 붙음)
    val cell = dp(activity, 50.3f)
    val cellH = dp(activity, 64.7f)
    val hPad = dp(activity, 3.8f)
    val n = items.length()
    // Rounds up to whole rows of five; for example, 7 items give 2 rows and 5 columns.
    val rows = (n + 4) / 5
    val cols = minOf(5, n)

    panel.orientation = LinearLayout.VERTICAL
    panel.background = rounded(BG, dp(activity, 3.5f))
    panel.setPadding(hPad, 0, hPad, 0)

    for (row in 0 until rows) {
      if (row > 0) {
        val div = View(activity)
        div.setBackgroundColor(Color.rgb(94, 94, 94))
        val dlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        // The divider should sit 14dp in from the panel edge, but the panel's padding already
        // insets it by hPad, so only the remainder goes into the margins.
        dlp.leftMargin = dp(activity, 14f) - hPad; dlp.rightMargin = dp(activity, 14f) - hPad
        panel.addView(div, dlp)
      }
      val rowLayout = LinearLayout(activity)
      for (col in 0 until 5) {
        val i = row * 5 + col
        if (i >= n) break
        // An entry that is not an object still uses a grid slot but adds no cell, so later cells
        // in that row move left.
        val item = items.optJSONObject(i) ?: continue
        val key = item.optString("key")
        val cellView = FrameLayout(activity).apply {
          contentDescription = item.optString("label")
          background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.argb(26, 255, 255, 255)))
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
          }
          // Dismisses first, then reports the item's key.
          setOnClickListener { dismiss(); onPick(key) }
        }
        val icon = dp(activity, 18f)
        val glyph = ImageView(activity).apply {
          // Falls back to the key when the item has no icon name.
          setImageDrawable(MenuGlyph(item.optString("icon").ifEmpty { key }, BG))
        }
        val glyphLp = LayoutParams(icon, icon, Gravity.CENTER_HORIZONTAL)
        // Centres the glyph vertically at 23dp from the cell top.
        glyphLp.topMargin = dp(activity, 23f) - icon / 2
        cellView.addView(glyph, glyphLp)
        val label = TextView(activity).apply {
          text = item.optString("label"); setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f); gravity = Gravity.CENTER
          maxLines = 1; includeFontPadding = false
        }
        val labLp = LayoutParams(LayoutParams.MATCH_PARENT, dp(activity, 14f), Gravity.TOP)
        // Centres the 14dp label line at 43dp, so its top is at 36dp.
        labLp.topMargin = dp(activity, 43f) - dp(activity, 7f)
        cellView.addView(label, labLp)
        rowLayout.addView(cellView, LinearLayout.LayoutParams(cell, cellH))
      }
      panel.addView(rowLayout)
    }

    // 앵커 중앙에 맞춰 배치
    val panelW = cols * cell + hPad * 2
    // Adds one pixel for each divider between rows.
    val panelH = rows * cellH + (rows - 1)
    val m = dp(activity, 10f)
    // Keeps m clear of both decor edges; when both limits conflict, the right-edge limit wins
    // because minOf is applied last.
    val px = minOf(maxOf(m, a.centerX() - panelW / 2), deco.width - panelW - m)
    // 상단 여백 ~100dp, 하단 여백 120dp 안에서만 배치.
    val chrome = dp(activity, 100f)
    val gap = dp(activity, 6f)
    // 위쪽 공간이 충분하면 앵커 위에, 아니면 아래에 놓는다.
    // 아래에도 들어가지 않으면 가용 영역 중앙에 두고 화살표를 숨긴다.
    val flipUp = a.top - panelH - gap >= chrome
    val bottomLimit = deco.height - dp(activity, 120f)
    var clampDown = false
    var py: Int
    if (flipUp) {
      py = a.top - panelH - gap
    } else if (a.bottom + gap + panelH <= bottomLimit) {
      py = a.bottom + gap
    } else {
      clampDown = true
      // Centres the panel between the top band and the bottom limit, but never lets it rise into
      // the top band.
      py = maxOf(chrome, (bottomLimit + chrome) / 2 - panelH / 2)
    }
    val panelLp = LayoutParams(panelW, panelH)
    panelLp.leftMargin = px; panelLp.topMargin = py
    addView(panel, panelLp)
    // When the panel sits below the anchor, the arrow is drawn above it and points up.
    arrow.up = !flipUp
    if (clampDown) {
      arrow.visibility = View.GONE
    }
    val arrowW = dp(activity, 10f); val arrowH = dp(activity, 3.5f)
    // Follows the anchor's centre but stays at least 8dp inside both panel edges.
    val ax = minOf(maxOf(a.centerX() - arrowW / 2, px + dp(activity, 8f)), px + panelW - arrowW - dp(activity, 8f))
    val arrowLp = LayoutParams(arrowW, arrowH)
    arrowLp.leftMargin = ax
    // Placed just under the panel when the panel is above the anchor, and just over it otherwise.
    arrowLp.topMargin = if (flipUp) py + panelH else py - arrowH
    addView(arrow, arrowLp)

    setOnClickListener { dismiss() }
    deco.addView(this, ViewGroup.LayoutParams(-1, -1))
    alpha = 0f
    animate().alpha(1f).setDuration(120).setInterpolator(ChatScreen.EASE_OUT).start()
  }

  fun dismiss() {
    if (parent == null) return
    // onDismiss is cleared, so it fires at most once even if dismiss runs again during the fade.
    onDismiss?.invoke(); onDismiss = null
    animate().alpha(0f).setDuration(120).withEndAction { (parent as? ViewGroup)?.removeView(this) }.start()
  }
}
