/*
 * Bottom sheet listing albums over a dimmed mask inside a PickerOverlay. rebuild creates one row
 * per album and sizes the panel. open slides the panel up and pushes a back handler onto the
 * host's back stack. close runs on a mask tap, a row tap or back; it reverses the animation and
 * removes the sheet from its parent.
 */
package uts.sdk.modules.quanovoPicker

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class AlbumSheet(private val host: PickerOverlay) : FrameLayout(host.context) {
  private val mask = View(host.context)
  private val panel = ScrollView(host.context)
  private val list = LinearLayout(host.context)
  private var panelH = 0
  /**
   * Makes close run once, so the host is not notified twice when several close triggers fire.
   */
  private var closing = false
  /**
   * A single lambda instance lets close remove exactly what open added to backStack.
   */
  private val backFn: () -> Unit = { close() }

  init {
    val ctx = host.context
    mask.setBackgroundColor(Color.argb(150, 0, 0, 0))
    mask.setOnClickListener { host.guard { close() } }
    addView(mask, LayoutParams(MATCH_PARENT, MATCH_PARENT))

    panel.background = topRoundBg(PK.BAR_SOLID, dpx(ctx, 12f))
    panel.isVerticalScrollBarEnabled = false
    panel.overScrollMode = OVER_SCROLL_NEVER
    list.orientation = LinearLayout.VERTICAL
    list.setPadding(0, dpi(ctx, 8f), 0, host.navH + dpi(ctx, 8f))
    panel.addView(list, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    addView(panel, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
  }

  fun rebuild(albums: ArrayList<PAlbum>, currentId: String) {
    val ctx = host.context
    list.removeAllViews()
    val rowH = dpi(ctx, 72f)
    for (a in albums) {
      // Empty albums are skipped, except the ALL album, which always gets a row.
      if (a.items.isEmpty() && a.id != MediaRepo.ALL) continue
      val row = LinearLayout(ctx)
      row.orientation = LinearLayout.HORIZONTAL
      row.gravity = Gravity.CENTER_VERTICAL
      row.setPadding(dpi(ctx, 16f), 0, dpi(ctx, 16f), 0)
      val thumb = ImageView(ctx)
      thumb.scaleType = ImageView.ScaleType.CENTER_CROP
      thumb.background = roundBg(PK.PLACEHOLDER, dpx(ctx, 4f))
      thumb.clipToOutline = true
      row.addView(thumb, LinearLayout.LayoutParams(dpi(ctx, 56f), dpi(ctx, 56f)))
      if (a.items.isNotEmpty()) {
        val first = a.items[0]
        val bm = host.thumbs.cached(first)
        // Uses the cached thumbnail when present; otherwise it loads asynchronously and sets the
        // image only on a non-null result.
        if (bm != null) thumb.setImageBitmap(bm) else host.thumbs.load(first, host.thumbPx) { if (it != null) thumb.setImageBitmap(it) }
      }
      val info = LinearLayout(ctx)
      info.orientation = LinearLayout.VERTICAL
      val name = makeText(ctx, a.name, 16f, Color.WHITE, false)
      name.gravity = Gravity.START
      name.maxLines = 1
      name.ellipsize = TextUtils.TruncateAt.END
      info.addView(name, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
      val count = makeText(ctx, a.items.size.toString(), 13f, PK.TEXT2, false)
      count.gravity = Gravity.START
      info.addView(count, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpi(ctx, 6f) })
      // Zero width with weight 1 gives the text column the space between thumbnail and check, so
      // long names ellipsize.
      val infoLp = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
      infoLp.leftMargin = dpi(ctx, 14f)
      row.addView(info, infoLp)
      if (a.id == currentId) {
        val check = PIcon(ctx, PIcon.CHECK)
        check.color = PK.GREEN
        row.addView(check, LinearLayout.LayoutParams(dpi(ctx, 24f), dpi(ctx, 24f)))
      }
      val id = a.id
      row.setOnClickListener { host.guard { host.selectAlbum(id); close() } }
      list.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, rowH))
    }
    // Falls back to screen height before the host has been laid out.
    val hostH = host.height.takeIf { it > 0 } ?: ctx.resources.displayMetrics.heightPixels
    val maxH = (hostH * 0.7f)
    // Height is the row count times 72dp, plus 16dp padding and navH, capped at 70% of host
    // height. For example, with navH 0, 10 rows give 736dp, which a 1000dp host caps at 700dp.
    panelH = min(list.childCount * rowH + dpi(ctx, 16f) + host.navH, maxH.toInt())
    val lp = panel.layoutParams as LayoutParams
    lp.height = panelH
    panel.layoutParams = lp
  }

  fun open() {
    host.backStack.add(backFn)
    mask.alpha = 0f
    mask.animate().alpha(1f).setDuration(220).start()
    // The panel starts one panel height below its resting place. rebuild must run first, or panelH
    // is 0 and nothing slides.
    panel.translationY = panelH.toFloat()
    panel.animate().translationY(0f).setDuration(280).setInterpolator(DecelerateInterpolator(1.6f)).start()
  }

  fun close() {
    if (closing) return
    closing = true
    host.backStack.remove(backFn)
    host.onSheetClosed()
    mask.animate().alpha(0f).setDuration(200).start()
    // Slides by the larger of panelH and the measured height, so the panel leaves fully even if
    // layout changed its size.
    panel.animate().translationY(max(panelH, panel.height).toFloat()).setDuration(220)
      .setInterpolator(AccelerateInterpolator()).withEndAction {
        // Any error while removing the sheet after the animation is swallowed.
        try {
          (parent as? ViewGroup)?.removeView(this)
        } catch (e: Throwable) {
        }
      }.start()
  }
}
