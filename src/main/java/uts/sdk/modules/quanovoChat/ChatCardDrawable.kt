/*
 * Draws a chat card on a Canvas: a rounded body with a triangular tail, on the right when mine and
 * on the left otherwise, then one of four layouts chosen by type. All text goes through the shared
 * layout helper, which builds ellipsized StaticLayouts. heightDp runs the same helper with the
 * same constants, so its heights follow the vertical offsets draw uses. One Paint and one RectF
 * are shared by draw and its helpers, so every helper sets what it needs and restores any
 * alignment, bold flag or shader it changes. The image and grid must be set before draw runs; only
 * invite cards read grid.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Canvas-drawn card shown inside a chat bubble (shared chats, invites,
 * people, files), including the bubble tail.
 *
 * All metrics are expressed in dp and multiplied by `dp`. Text is ellipsized
 * to the requested line count.
 */
class ChatCardDrawable(
  private val dp: Float,
  private val type: String,          // file | bundle | person | invite
  private val title: String,
  private val lines: List<String>,
  private val foot: String,
  private val initial: String,
  private val mine: Boolean,
  private val theme: ChatTheme
) : Drawable() {

  /**
   * Helpers inherit whatever state is left on this paint, which is why textAlign, isFakeBoldText
   * and shader are put back after each use.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * A scratch rectangle reused for the body, the avatar tiles and the grid cells; each use sets it
   * first.
   */
  private val rect = RectF()

  /** Bitmap drawn in the square avatar tile; without it the initial is shown. */
  var image: Bitmap? = null
  /** Up to nine bitmaps drawn as a grid avatar on invite cards. */
  var grid: Array<Bitmap?> = arrayOf()

  override fun draw(c: Canvas) {
    val cw = bounds.width().toFloat()
    val h = bounds.height().toFloat()
    val tail = TAIL * dp
    // Draw the card body and the bubble tail as one surface.
    val left = if (mine) 0f else tail
    val right = if (mine) cw - tail else cw
    paint.color = if (theme.dark) theme.bubbleOther else Color.WHITE
    rect.set(left, 0f, right, h)
    c.drawRoundRect(rect, 5f * dp, 5f * dp, paint)
    // The apex sits on the bounds edge at ty, and the base sits 1px inside the body so the two
    // shapes overlap with no seam. It uses the body colour still set on paint.
    val path = Path()
    val ty = 14f * dp          // tail sits near the top
    if (mine) {
      path.moveTo(right - 1f, ty - tail)
      path.lineTo(cw, ty)
      path.lineTo(right - 1f, ty + tail)
    } else {
      path.moveTo(left + 1f, ty - tail)
      path.lineTo(0f, ty)
      path.lineTo(left + 1f, ty + tail)
    }
    path.close()
    c.drawPath(path, paint)
    val x0 = left + PAD * dp
    // The value is in dp, not pixels: 245 - 5 - 24 = 216, and layout multiplies it by dp.
    val textW = WIDTH - TAIL - 2f * PAD
    when (type) {
      "bundle" -> {
        drawText(c, layout(title, 15f, textW, 1, dp, theme.ink), x0, 11f * dp)
        var y = 37f * dp
        // At most five lines, 18dp apart; heightDp caps the count the same way.
        for (l in lines.take(5)) {
          drawText(c, layout(l, 12.5f, textW, 1, dp, theme.ink2), x0, y)
          y += 18f * dp
        }
        y += 10f * dp
        drawDivider(c, x0, right, y)
        drawFootText(c, x0, y, textW)
      }
      "invite" -> {
        // group title (big), members summary, and a smart avatar on the right.
        drawText(c, layout(title, 16.5f, textW, 1, dp, theme.ink), x0, 11f * dp)
        // The parts are joined with no separator, so any spacing must already be in lines.
        val sub = lines.joinToString("")
        // 216 - 52 - 12 = 152dp, which leaves the right side for the avatar.
        val subW = textW - INVITE_AVATAR - PAD
        drawText(c, layout(sub, 13.5f, subW, 3, dp, theme.ink2), x0, 40f * dp)
        val av = INVITE_AVATAR * dp
        val ax = right - PAD * dp - av
        val ay = 40f * dp
        // A non-empty grid wins even when image is also set.
        if (grid.isNotEmpty()) gridAvatar(c, ax, ay, av) else avatar(c, ax, ay, av)
      }
      "person" -> {
        val av = 40f * dp
        avatar(c, x0, 12f * dp, av)
        val nl = layout(title, 16f, textW - 52f, 1, dp, theme.ink)
        // Centres the name on the 40dp avatar, whose middle is at 12 + 20 = 32dp.
        drawText(c, nl, x0 + 52f * dp, 32f * dp - nl.height / 2f)
        drawDivider(c, x0, right, 64f * dp)
        drawFootText(c, x0, 64f * dp, textW)
      }
      "file" -> {
        // Reserves 50dp on the right for the 38dp file icon and its gap.
        val tw = textW - 50f
        val tl = layout(title, 15f, tw, 2, dp, theme.ink)
        drawText(c, tl, x0, 11f * dp)
        // The subtitle sits 4dp below the title, however many of its up to two lines the title
        // used.
        drawText(c, layout(lines.firstOrNull() ?: "", 12f, tw, 1, dp, theme.ink2), x0, 11f * dp + tl.height + 4f * dp)
        val ix = right - PAD * dp - 38f * dp
        val iy = 12f * dp
        val iw = 38f * dp
        val ih = 46f * dp
        val fold = 11f * dp
        val r = 3f * dp
        // initial is treated as an extension here; it picks the colour and also supplies the
        // label.
        val col = fileColor(initial)
        // Reuses the tail path; reset clears the tail contour. The outline rounds three corners
        // and cuts the top-right corner diagonally by fold.
        path.reset()
        path.moveTo(ix, iy + r)
        path.quadTo(ix, iy, ix + r, iy)
        path.lineTo(ix + iw - fold, iy)
        path.lineTo(ix + iw, iy + fold)
        path.lineTo(ix + iw, iy + ih - r)
        path.quadTo(ix + iw, iy + ih, ix + iw - r, iy + ih)
        path.lineTo(ix + r, iy + ih)
        path.quadTo(ix, iy + ih, ix, iy + ih - r)
        path.close()
        paint.color = col
        c.drawPath(path, paint)
        // A translucent white triangle marks the folded corner.
        paint.color = Color.argb(70, 255, 255, 255)
        path.reset()
        path.moveTo(ix + iw - fold, iy)
        path.lineTo(ix + iw - fold, iy + fold)
        path.lineTo(ix + iw, iy + fold)
        path.close()
        c.drawPath(path, paint)
        // "docx" becomes "DOCX" and is drawn at 9 * dp, while "pdf" is drawn at 10.5 * dp;
        // anything longer is cut to four characters.
        val label = initial.uppercase(Locale.ROOT).take(4)
        if (label.isNotEmpty()) {
          paint.color = Color.WHITE
          paint.textAlign = Paint.Align.CENTER
          paint.isFakeBoldText = true
          paint.textSize = (if (label.length > 3) 9f else 10.5f) * dp
          c.drawText(label, ix + iw / 2f, iy + ih * 0.7f, paint)
          paint.textAlign = Paint.Align.LEFT
          paint.isFakeBoldText = false
        }
      }
    }
  }

  /**
   * StaticLayout draws at the origin, so the canvas is translated; save and restore keep the shift
   * from reaching later drawing.
   */
  private fun drawText(c: Canvas, layout: StaticLayout, x: Float, y: Float) {
    c.save()
    c.translate(x, y)
    layout.draw(c)
    c.restore()
  }

  private fun drawDivider(c: Canvas, x0: Float, right: Float, y: Float) {
    paint.color = theme.line
    // A hairline 0.5dp thick but never under 1px, inset by PAD on the right.
    c.drawRect(x0, y, right - PAD * dp, y + max(1f, 0.5f * dp), paint)
  }

  private fun drawFootText(c: Canvas, x0: Float, y: Float, textW: Float) {
    // Starts 6dp below the divider; heightDp allows 1dp for the divider and 25dp after it.
    drawText(c, layout(foot, 11f, textW, 1, dp, theme.ink2), x0, y + 6f * dp)
  }

  /** Square avatar tile: the image, or the initial on a plain tile. */
  private fun avatar(c: Canvas, x: Float, y: Float, size: Float) {
    rect.set(x, y, x + size, y + size)
    val bmp = image
    if (bmp != null) {
      // Centre-crop: the larger scale ratio makes the bitmap cover the square, and the rounded
      // rect clips the rest. A 100x50 bitmap in a 40px tile gives s = 0.8, so it is drawn 80x40
      // and shifted 20px left.
      val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      val s = max(size / bmp.width, size / bmp.height)
      val m = Matrix()
      m.setScale(s, s)
      m.postTranslate(x + (size - bmp.width * s) / 2f, y + (size - bmp.height * s) / 2f)
      shader.setLocalMatrix(m)
      paint.shader = shader
      c.drawRoundRect(rect, 4f * dp, 4f * dp, paint)
      paint.shader = null
    } else {
      paint.color = theme.line
      c.drawRoundRect(rect, 4f * dp, 4f * dp, paint)
      if (initial.isNotEmpty()) {
        paint.color = theme.ink2
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size * 0.42f
        // Subtracting (descent+ascent)/2 from the centre puts the glyphs in the middle vertically;
        // only the first character is drawn.
        c.drawText(initial.take(1), x + size / 2f, y + size / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
        paint.textAlign = Paint.Align.LEFT
      }
    }
  }

  /** Composite avatar of up to 3x3 cells inside a rounded tile. */
  private fun gridAvatar(c: Canvas, x: Float, y: Float, size: Float) {
    rect.set(x, y, x + size, y + size)
    // Solid neutral backing.
    paint.color = if (theme.dark) theme.line else Color.rgb(221, 222, 224)
    c.drawRoundRect(rect, 4f * dp, 4f * dp, paint)
    // Bitmaps past the ninth are ignored.
    val count = min(9, grid.size)
    if (count == 0) return
    // One image uses 1 column, 2–4 use 2, and 5–9 use 3; rows is the ceiling, so 5 images give 3
    // columns and 2 rows.
    val cols = if (count == 1) 1 else if (count <= 4) 2 else 3
    val rows = (count + cols - 1) / cols
    // 2dp grid padding + 2dp gaps between cells.
    val pad = 2f * dp
    val gap = 2f * dp
    // The cell size comes from the full column count, and oy centres the block of rows vertically.
    val cell = (size - pad * 2 - (cols - 1) * gap) / cols
    val oy = y + (size - rows * cell - (rows - 1) * gap) / 2f
    var idx = 0
    for (r in 0 until rows) {
      // the first row takes the remainder
      val thisCols = if (r == 0) count - (rows - 1) * cols else cols
      val ox = x + (size - thisCols * cell - (thisCols - 1) * gap) / 2f
      for (ci in 0 until thisCols) {
        val cx = ox + ci * (cell + gap)
        val cy = oy + r * (cell + gap)
        rect.set(cx, cy, cx + cell, cy + cell)
        // A null entry gets a plain placeholder cell but still uses up its slot.
        val bmp = grid[idx]
        if (bmp != null) {
          val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
          val s = max(cell / bmp.width, cell / bmp.height)
          val m = Matrix()
          m.setScale(s, s)
          m.postTranslate(cx + (cell - bmp.width * s) / 2f, cy + (cell - bmp.height * s) / 2f)
          shader.setLocalMatrix(m)
          paint.shader = shader
          c.drawRoundRect(rect, 1.5f * dp, 1.5f * dp, paint)
          paint.shader = null
        } else {
          paint.color = if (theme.dark) theme.surface else Color.rgb(240, 240, 240)
          c.drawRoundRect(rect, 1.5f * dp, 1.5f * dp, paint)
        }
        idx++
      }
    }
  }

  /**
   * Alpha and colour filters are ignored; opacity is reported as translucent because the corners
   * and the area around the tail are left undrawn.
   */
  override fun setAlpha(alpha: Int) {}
  override fun setColorFilter(cf: ColorFilter?) {}
  @Deprecated("Drawable API")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  companion object {
    const val WIDTH = 245f
    /** Width of the bubble tail. */
    const val TAIL = 5f
    /** Inner content inset of the card. */
    private const val PAD = 12f
    const val INVITE_AVATAR = 52f

    /** Card height in dp for the given content. */
    fun heightDp(type: String, title: String, lines: List<String>, dp: Float): Float {
      val textW = WIDTH - TAIL - 2f * PAD
      return when (type) {
        "file" -> {
          val tw = textW - 50f
          // The colour does not matter because only the height is used; dividing by dp turns
          // pixels back into dp.
          val tl = layout(title, 15f, tw, 2, dp, Color.BLACK).height / dp
          // Title height plus 11 top, 4 gap, 16 subtitle and 12 bottom, and never less than 72.
          // The icon alone reaches 12 + 46 = 58.
          max(72f, tl + 11f + 4f + 16f + 12f)
        }
        "bundle" -> 37f + min(5, lines.size) * 18f + 10f + 1f + 25f
        "person" -> 90f
        "invite" -> {
          val aw = textW - INVITE_AVATAR - PAD
          val subH = layout(lines.joinToString(""), 13.5f, aw, 3, dp, Color.BLACK).height / dp
          // Subtitle and avatar both start at 40dp, so the taller of the two plus a 13dp bottom
          // margin sets the height.
          40f + max(INVITE_AVATAR, subH) + 13f
        }
        else -> 60f
      }
    }

    fun layout(text: String, sizeSp: Float, widthDp: Float, max: Int, dp: Float, color: Int, bold: Boolean = false): StaticLayout {
      val p = TextPaint(Paint.ANTI_ALIAS_FLAG)
      p.textSize = sizeSp * dp
      p.color = color
      p.isFakeBoldText = bold
      // A floor of 1px keeps StaticLayout from getting a zero or negative width.
      val width = kotlin.math.max(1, (widthDp * dp).toInt())
      return StaticLayout.Builder.obtain(text, 0, text.length, p, width)
        .setMaxLines(max)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(0f, 1.05f)
        .build()
    }

    /** Color of the file icon for an extension. */
    fun fileColor(ext: String): Int {
      // The match ignores case; empty or unknown extensions get the neutral grey.
      return when (ext.lowercase(Locale.ROOT)) {
        "pdf" -> Color.rgb(230, 67, 64)
        "doc", "docx", "pages" -> Color.rgb(43, 121, 236)
        "xls", "xlsx", "csv", "numbers" -> Color.rgb(32, 160, 98)
        "ppt", "pptx", "key" -> Color.rgb(240, 120, 48)
        "zip", "rar", "7z", "tar", "gz" -> Color.rgb(236, 170, 40)
        "txt", "md" -> Color.rgb(120, 130, 145)
        else -> Color.rgb(150, 158, 170)
      }
    }
  }
}
