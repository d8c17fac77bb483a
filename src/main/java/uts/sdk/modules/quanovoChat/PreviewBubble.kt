/*
 * Hosts the sticker preview card and paints only the triangular tail that points at the pressed
 * sticker. The card child is offset by tri, so the tail sits above it when below is true and under
 * it otherwise.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min

/** 长按预览气泡容器：子视图为圆角卡片，自身只绘制指向表情的尖角。 */
class PreviewBubble(
  ctx: Context, color: Int, private val tri: Int, private val bubbleWidth: Int,
  private val anchorX: Float, private val bubbleX: Int, private val below: Boolean
) : FrameLayout(ctx) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
  /**
   * FrameLayout skips onDraw unless willNotDraw is cleared.
   */
  init { setWillNotDraw(false); clipChildren = false }
  override fun onDraw(c: Canvas) {
    // The tip sits at the anchor, relative to the bubble, but at least 2·tri from either edge.
    // With tri 7 and the anchor 5 past the left edge, tx is 14.
    val tx = max(tri * 2f, min(bubbleWidth - tri * 2f, anchorX - bubbleX))
    val p = Path()
    if (below) { p.moveTo(tx - tri, tri.toFloat()); p.lineTo(tx, 0f); p.lineTo(tx + tri, tri.toFloat()) }
    else { p.moveTo(tx - tri, (height - tri).toFloat()); p.lineTo(tx, height.toFloat()); p.lineTo(tx + tri, (height - tri).toFloat()) }
    p.close()
    c.drawPath(p, paint)
  }
}
