/*
 * Draws one of a fixed set of stroked line icons, picked by the kind string, in a 24-unit viewport
 * that is scaled to the drawable's bounds. One Paint is set up once with the color, round caps and
 * joins and the stroke width. setAlpha and setColorFilter change that same paint, so every later
 * draw uses them. draw saves the canvas, translates and scales it, emits the shapes for the chosen
 * kind, then restores it. Any kind not listed falls through to three horizontal lines.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/*
 * 头部图标：代码绘制的 24×24 描边矢量（stroke 取 1.8、随绘制色，直接 Canvas 绘制）。
 * 线端圆、拐角圆；绘制前按宽度等比缩放到 24 视口。
 */
class HeadGlyph(private val kind: String, color: Int) : Drawable() {

    /**
     * The 1.8 width is in viewport units and is scaled with the shapes, so at 48 px bounds width
     * (s = 2) the stroke is 3.6 px.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(color)
        setStyle(Paint.Style.STROKE)
        setStrokeCap(Paint.Cap.ROUND)
        setStrokeJoin(Paint.Join.ROUND)
        setStrokeWidth(1.8f)
    }

    override fun draw(canvas: Canvas) {
        // Only the width sets the scale, for both axes, so the icon keeps its square shape and its
        // drawn height equals the bounds width; e.g. 72 px wide gives s = 3 and the point (12, 12)
        // lands at left+36, top+36.
        val s = bounds.width().toFloat() / 24f
        // Paired with restore at the end, so the translate and scale do not carry into whatever
        // the caller draws next on this canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(s, s)
        // Each branch uses this one path; branches that need a second separate stroke create their
        // own extra Path instead.
        val p = Path()
        when (kind) {
            "group" -> {
                // 两颗人头 + 肩
                canvas.drawCircle(9f, 8f, 3.6f, line)
                canvas.drawCircle(16.5f, 9f, 3f, line)
                // The shoulder arc spans x 2 to 16 and peaks at y 14, just below the head circle,
                // whose lowest point is y 11.6.
                p.moveTo(2f, 20.5f)
                p.cubicTo(2f, 16f, 5f, 14f, 9f, 14f)
                p.cubicTo(13f, 14f, 16f, 16f, 16f, 20.5f)
                canvas.drawPath(p, line)
                val p2 = Path()
                // The second figure shows only its right shoulder, starting at x 17 so it clears
                // the first figure's curve, which ends at x 16.
                p2.moveTo(17f, 14.2f)
                p2.cubicTo(20f, 14.4f, 22f, 16.4f, 22f, 20f)
                canvas.drawPath(p2, line)
            }
            "check" -> {
                // 圆内勾
                canvas.drawCircle(12f, 12f, 9f, line)
                p.moveTo(7.5f, 12.2f)
                p.lineTo(10.8f, 15.3f)
                p.lineTo(16.5f, 9f)
                canvas.drawPath(p, line)
            }
            "scan" -> {
                // 四角取景框 + 贯穿线
                p.moveTo(3f, 8f); p.lineTo(3f, 3f); p.lineTo(8f, 3f)
                // Each moveTo starts a new subpath, so the four corner brackets stay unjoined
                // within a single drawPath call.
                p.moveTo(16f, 3f); p.lineTo(21f, 3f); p.lineTo(21f, 8f)
                p.moveTo(21f, 16f); p.lineTo(21f, 21f); p.lineTo(16f, 21f)
                p.moveTo(8f, 21f); p.lineTo(3f, 21f); p.lineTo(3f, 16f)
                canvas.drawPath(p, line)
                // The scan bar runs across the middle, 6 units in from each side.
                canvas.drawLine(6f, 12f, 18f, 12f, line)
            }
            "plus" -> {
                // 加号
                canvas.drawLine(12f, 4f, 12f, 20f, line)
                canvas.drawLine(4f, 12f, 20f, 12f, line)
            }
            "edit" -> {
                // 钢笔
                p.moveTo(15.5f, 3.5f); p.lineTo(20.5f, 8.5f); p.lineTo(9f, 20f)
                // close() joins back to (15.5, 3.5) to finish the pen outline; the line drawn next
                // runs parallel to the top edge, inside it.
                p.lineTo(3.5f, 20.5f); p.lineTo(4f, 15f); p.close()
                canvas.drawPath(p, line)
                canvas.drawLine(13f, 6f, 18f, 11f, line)
            }
            "chat" -> {
                // 聊天气泡
                p.addRoundRect(
                    RectF(2.5f, 4f, 21.5f, 17f), 3f, 3f, Path.Direction.CW,
                ) // 气泡主体
                canvas.drawPath(p, line)
                val p2 = Path() // 气泡小尾
                p2.moveTo(7f, 17f); p2.lineTo(6.5f, 21f); p2.lineTo(11.5f, 17f)
                canvas.drawPath(p2, line)
            }
            "mute", "bell" -> {
                // 铃铛体 + 铃舌 + 提手；mute 额外斜划
                p.moveTo(6f, 17f); p.lineTo(6f, 11f)
                p.cubicTo(6f, 7.2f, 8.6f, 4.5f, 12f, 4.5f)
                p.cubicTo(15.4f, 4.5f, 18f, 7.2f, 18f, 11f)
                // The moveTo breaks off a separate base line from x 4 to 20, wider than the bell
                // body at 6 to 18.
                p.lineTo(18f, 17f); p.moveTo(4f, 17f); p.lineTo(20f, 17f)
                canvas.drawPath(p, line)
                canvas.drawLine(10f, 20.5f, 14f, 20.5f, line)
                canvas.drawLine(12f, 2.5f, 12f, 4.5f, line)
                // Only this slash tells mute apart from bell; all other strokes are shared.
                if (kind == "mute") canvas.drawLine(3.5f, 3.5f, 20.5f, 20.5f, line)
            }
            "wallet" -> {
                // 钱包体 + 右侧钱口袋
                p.addRoundRect(
                    RectF(2.5f, 5f, 21.5f, 19.5f), 2.5f, 2.5f, Path.Direction.CW,
                )
                canvas.drawPath(p, line)
                val p2 = Path()
                // The inner pocket shares the body's right edge at x 21.5 and is centred
                // vertically between y 10 and 14.5.
                p2.addRoundRect(
                    RectF(15f, 10f, 21.5f, 14.5f), 1.5f, 1.5f, Path.Direction.CW,
                )
                canvas.drawPath(p2, line)
            }
            "friend" -> {
                // 添加好友：单人头肩 + 右下角 + 号
                canvas.drawCircle(10f, 8f, 4f, line)
                p.moveTo(2.5f, 21f)
                p.cubicTo(2.5f, 16f, 6f, 14f, 10f, 14f)
                p.cubicTo(12f, 14f, 13.5f, 14.4f, 14.8f, 15.2f)
                canvas.drawPath(p, line)
                // These two lines form a 7-unit plus centred at (19, 17.5), in the corner beside
                // the figure.
                canvas.drawLine(19f, 14f, 19f, 21f, line)
                canvas.drawLine(15.5f, 17.5f, 22.5f, 17.5f, line)
            }
            "delete" -> {
                // 废纸桶（横盖 + 提手 + 桶身 + 两道内线）
                canvas.drawLine(3.5f, 6f, 20.5f, 6f, line)
                // The first subpath is the handle above the lid; the second is the tapered bin
                // body, left open at the top where the lid line sits.
                p.moveTo(9f, 6f); p.lineTo(9.5f, 3.5f); p.lineTo(14.5f, 3.5f); p.lineTo(15f, 6f)
                p.moveTo(5.5f, 6f); p.lineTo(6.5f, 20.5f); p.lineTo(17.5f, 20.5f); p.lineTo(18.5f, 6f)
                canvas.drawPath(p, line)
                canvas.drawLine(10f, 10f, 10f, 16.5f, line)
                canvas.drawLine(14f, 10f, 14f, 16.5f, line)
            }
            else -> {
                // 默认：三横线
                canvas.drawLine(4f, 7f, 20f, 7f, line)
                canvas.drawLine(4f, 12f, 20f, 12f, line)
                canvas.drawLine(4f, 17f, 20f, 17f, line)
            }
        }
        canvas.restore()
    }

    /**
     * Alpha is stored on the shared paint, so it applies to every stroke of whichever kind is
     * drawn.
     */
    override fun setAlpha(alpha: Int) {
        line.setAlpha(alpha)
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        line.setColorFilter(colorFilter)
    }

    /**
     * Reports TRANSLUCENT whatever color or alpha is set.
     */
    @Deprecated("Drawable API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
