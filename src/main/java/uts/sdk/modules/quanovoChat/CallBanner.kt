/*
 * A collapsible banner view: tapping the header row shows or hides a rounded panel below it, which
 * holds a centered row of avatar thumbnails and a join action. Callers push the label text and
 * avatar URLs through update, which rebuilds the avatars only when the URL list changes, and each
 * thumbnail fills in when ChatImages returns a non-null bitmap. setExpanded keeps the panel
 * visibility and the chevron direction in step. Colors depend on the theme's dark flag, and all
 * sizes are converted from dp with the activity's display metrics.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// Call banner: a bar with call icon, label and chevron that expands a panel
// showing participant avatars and a 加入 (join) button.
class CallBanner(private val activity: Activity, private val theme: ChatTheme, private val onJoin: () -> Unit) : LinearLayout(activity) {
  private val head = LinearLayout(activity)
  private val label = TextView(activity)
  private val chevron = Chevron(activity)
  private val body = LinearLayout(activity)
  private val faces = LinearLayout(activity)
  /**
   * Mirrors the body visibility, which starts as GONE, and is changed only through setExpanded so
   * the panel and chevron cannot drift apart.
   */
  private var expanded = false
  /**
   * Holds the URL list last rendered, compared by list equality in update.
   */
  private var faceUrls: List<String> = emptyList()

  init {
    orientation = VERTICAL
    background = GradientDrawable().also { it.setColor(if (theme.dark) theme.surface else Color.WHITE); it.cornerRadius = dp(8f) }

    head.orientation = HORIZONTAL; head.gravity = Gravity.CENTER_VERTICAL; head.setPadding(dpi(16f), 0, dpi(12f), 0)
    head.addView(CallIcon(activity), LayoutParams(dpi(20f), dpi(20f)))
    label.setTextColor(theme.ink); label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    head.addView(label, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.leftMargin = dpi(12f) })
    head.addView(chevron, LayoutParams(dpi(20f), dpi(20f)))
    head.setOnClickListener { setExpanded(!expanded) }
    addView(head, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpi(39f)))

    body.orientation = VERTICAL
    body.background = GradientDrawable().also { it.setColor(if (theme.dark) Color.argb(18, 255, 255, 255) else Color.rgb(0xF6, 0xF6, 0xF6)); it.cornerRadius = dp(6f) }
    faces.orientation = HORIZONTAL; faces.gravity = Gravity.CENTER
    body.addView(faces, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpi(72f)))
    val sep = View(activity); sep.setBackgroundColor(if (theme.dark) Color.argb(30, 255, 255, 255) else Color.rgb(0xE5, 0xE5, 0xE5))
    // maxOf keeps the separator at least one pixel tall; at density 1.5, 0.5dp is 0.75px, which
    // dpi truncates to 0.
    body.addView(sep, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, dpi(0.5f))))
    val join = TextView(activity); join.text = L("加入"); join.gravity = Gravity.CENTER
    join.paint.isFakeBoldText = true; join.setTextColor(if (theme.dark) Color.rgb(0x7D, 0x90, 0xA9) else Color.rgb(0x57, 0x6B, 0x95))
    join.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    // Collapses the panel before running the callback, so the banner is already closed when onJoin
    // acts.
    join.setOnClickListener { setExpanded(false); onJoin() }
    body.addView(join, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpi(50f)))
    body.visibility = GONE
    val bp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    bp.leftMargin = dpi(10f); bp.rightMargin = dpi(10f); bp.bottomMargin = dpi(14f)
    addView(body, bp)
  }

  fun update(text: String, urls: List<String>) {
    label.text = text
    // The label is refreshed on every call, but an equal URL list returns here, keeping the
    // existing image views and any bitmaps they have already loaded.
    if (urls == faceUrls) return
    faceUrls = urls
    faces.removeAllViews()
    val size = dpi(36f)
    // Participant avatar images, loaded asynchronously.
    for ((i, u) in urls.withIndex()) {
      val iv = ImageView(activity)
      iv.scaleType = ImageView.ScaleType.CENTER_CROP
      iv.background = GradientDrawable().also { it.setColor(Color.rgb(220, 220, 220)); it.cornerRadius = dp(4f) }
      // Clipping to the background outline gives the loaded bitmap the same 4dp rounded corners as
      // the gray placeholder.
      iv.clipToOutline = true
      iv.outlineProvider = ViewOutlineProvider.BACKGROUND
      val p = LayoutParams(size, size)
      // Only avatars after the first get a left gap, so the centered row has no leading space.
      if (i > 0) p.leftMargin = dpi(7f)
      faces.addView(iv, p)
      // A null result leaves the gray placeholder showing.
      ChatImages.load(u, size) { bmp -> if (bmp != null) iv.setImageBitmap(bmp) }
    }
  }

  fun setExpanded(on: Boolean) {
    // Returns early when the state is unchanged, so no visibility change or chevron redraw
    // happens.
    if (expanded == on) return
    expanded = on
    body.visibility = if (on) View.VISIBLE else View.GONE
    chevron.up = on
  }

  private fun dp(v: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
  /**
   * Truncates toward zero; for example, 39dp at density 2.75 is 107.25px, which becomes 107.
   */
  private fun dpi(v: Float): Int = dp(v).toInt()

  // Video-call glyph in green, drawn on a 24-unit grid.
  private class CallIcon(ctx: Activity) : android.view.View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.rgb(0x07, 0xC1, 0x60) }
    override fun onDraw(c: android.graphics.Canvas) {
      // Uses the shorter side so the glyph stays square inside a non-square view.
      val s = minOf(width, height).toFloat()
      // Maps the 24-unit grid onto the view; with s = 40px, sc(12f) gives 20px, the center.
      fun sc(v: Float) = s * v / 24f
      // handset
      val pth = Path()
      pth.moveTo(sc(6.6f), sc(10.8f)); pth.cubicTo(sc(8f), sc(13.6f), sc(10.4f), sc(16f), sc(13.2f), sc(17.4f))
      pth.lineTo(sc(15.4f), sc(15.2f)); pth.cubicTo(sc(15.7f), sc(14.9f), sc(16.1f), sc(14.8f), sc(16.4f), sc(14.95f))
      pth.cubicTo(sc(17.5f), sc(15.3f), sc(18.7f), sc(15.5f), sc(20f), sc(15.5f)); pth.cubicTo(sc(20.55f), sc(15.5f), sc(21f), sc(15.95f), sc(21f), sc(16.5f))
      pth.lineTo(sc(21f), sc(20f)); pth.cubicTo(sc(21f), sc(20.55f), sc(20.55f), sc(21f), sc(20f), sc(21f))
      pth.cubicTo(sc(10.6f), sc(21f), sc(3f), sc(13.4f), sc(3f), sc(4f)); pth.cubicTo(sc(3f), sc(3.45f), sc(3.45f), sc(3f), sc(4f), sc(3f))
      pth.lineTo(sc(7.5f), sc(3f)); pth.cubicTo(sc(8.05f), sc(3f), sc(8.5f), sc(3.45f), sc(8.5f), sc(4f))
      pth.cubicTo(sc(8.5f), sc(5.25f), sc(8.7f), sc(6.45f), sc(9.07f), sc(7.57f)); pth.cubicTo(sc(9.18f), sc(7.92f), sc(9.1f), sc(8.31f), sc(8.82f), sc(8.59f))
      pth.close(); c.drawPath(pth, paint)
      // camera body
      c.drawRoundRect(RectF(sc(13f), sc(2f), sc(19.5f), sc(8.5f)), sc(1.2f), sc(1.2f), paint)
      // camera lens (right triangle)
      val tri = Path(); tri.moveTo(sc(19.5f), sc(4.4f)); tri.lineTo(sc(23f), sc(2.6f)); tri.lineTo(sc(23f), sc(7.9f)); tri.lineTo(sc(19.5f), sc(6.1f)); tri.close()
      c.drawPath(tri, paint)
    }
  }

  private inner class Chevron(ctx: Activity) : android.view.View(ctx) {
    /**
     * The setter invalidates, so assigning the value alone triggers a redraw in the new direction.
     */
    var up = false
      set(v) { field = v; invalidate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(0xB2, 0xB2, 0xB2); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    override fun onDraw(c: android.graphics.Canvas) {
      // The stroke width scales with the view, at 7% of the shorter side.
      val s = minOf(width, height).toFloat(); p.strokeWidth = s * 0.07f
      val pth = Path()
      // When up, the middle point sits above the two ends, giving a caret; otherwise it sits below
      // them, giving a downward chevron.
      if (up) { pth.moveTo(s * 0.2f, s * 0.62f); pth.lineTo(s * 0.5f, s * 0.36f); pth.lineTo(s * 0.8f, s * 0.62f) }
      else { pth.moveTo(s * 0.2f, s * 0.38f); pth.lineTo(s * 0.5f, s * 0.64f); pth.lineTo(s * 0.8f, s * 0.38f) }
      c.drawPath(pth, p)
    }
  }
}
