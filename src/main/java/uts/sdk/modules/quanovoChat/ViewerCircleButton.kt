/*
 * Draws a round button: a translucent dark disc of the given diameter with a white glyph chosen by
 * kind. It fades to half alpha while pressed. All sizes are multiples of viewerDp(1f) around the
 * view centre, and a kind outside 0 to 4 draws only the disc.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class ViewerCircleButton(
  context: Context,
  private val kind: Int,
  private val diameter: Float,
) : View(context) {

  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(115, 0, 0, 0) }
  private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
    strokeWidth = context.viewerDp(1.6f)
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  private val solid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

  private val path = Path()

  override fun setPressed(pressed: Boolean) {
    super.setPressed(pressed)
    // animate() replaces any running alpha animation, so quick press changes continue from the
    // current alpha.
    animate().alpha(if (pressed) 0.5f else 1f).setDuration(120).start()
  }

  override fun onDraw(c: Canvas) {
    val cx = width / 2f
    val cy = height / 2f
    val u = context.viewerDp(1f)

    // The diameter goes through viewerDp like the glyph offsets, not as raw pixels.
    c.drawCircle(cx, cy, context.viewerDp(diameter / 2f), fill)
    when (kind) {
      // Two diagonals crossing at the centre form an X that is 9 units wide.
      0 -> {
        val r = 4.5f * u
        c.drawLine(cx - r, cy - r, cx + r, cy + r, line)
        c.drawLine(cx + r, cy - r, cx - r, cy + r, line)
      }
      // A curve rises from the lower left and ends in an arrowhead at cx + 5.5 units.
      1 -> {
        path.reset()
        path.moveTo(cx - 5.5f * u, cy + 5f * u)
        path.cubicTo(cx - 5.5f * u, cy - 1f * u, cx - 2f * u, cy - 2.5f * u, cx + 5.5f * u, cy - 2.5f * u)
        path.moveTo(cx + 2f * u, cy - 6f * u)
        path.lineTo(cx + 5.5f * u, cy - 2.5f * u)
        path.lineTo(cx + 2f * u, cy + 1f * u)
        c.drawPath(path, line)
      }
      2 -> {
        path.reset()
        path.moveTo(cx, cy - 6f * u)
        path.lineTo(cx, cy + 2.5f * u)
        path.moveTo(cx - 3.5f * u, cy - 1f * u)
        path.lineTo(cx, cy + 2.5f * u)
        path.lineTo(cx + 3.5f * u, cy - 1f * u)
        path.moveTo(cx - 5.5f * u, cy + 6f * u)
        path.lineTo(cx + 5.5f * u, cy + 6f * u)
        c.drawPath(path, line)
      }
      3 -> {
        // s is half a square's side, so nine 2.5-unit squares sit on a 4.5-unit grid.
        val s = 1.25f * u
        for (dx in -1..1) {
          for (dy in -1..1) {
            val x = cx + dx * 4.5f * u
            val y = cy + dy * 4.5f * u
            c.drawRoundRect(x - s, y - s, x + s, y + s, u * 0.4f, u * 0.4f, solid)
          }
        }
      }
      4 -> {
        // Three dots of radius 1.4 units, 4.5 units apart, on the horizontal centre line.
        for (dx in -1..1) c.drawCircle(cx + dx * 4.5f * u, cy, 1.4f * u, solid)
      }
    }
  }
}
