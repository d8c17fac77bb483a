/*
 * Draws a vertical list card whose background is a rounded rectangle with a small upward tail,
 * then paints horizontal dividers over its children. The rectangle starts arrow pixels down, which
 * leaves that band for the tail, and the dividers follow child tops after layout.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.LinearLayout

/**
 * 长按弹出 / "更多"面板的圆角卡片：圆角矩形 + 顶部气泡尾巴。
 *
 * 底板（圆角矩形 + 尾巴）自绘（[onDraw]）：矩形顶边下移 [arrow]，圆角 [radius]；
 * 尾巴位于距右边缘 [arrowRight] 处，向上突出 [arrow]。从 [dividerFrom] 起的
 * child 顶部画分隔线。
 */
internal class PopCard(
    context: Context,
    private val bg: Int,
    private val radius: Float,
    private val arrow: Float,
    private val arrowRight: Float,
    private val line: Int,
    private val lineFrom: Float,
) : LinearLayout(context) {
    /** 从该 child index 起，每个 child 顶部画一条横向分隔线。 */
    var dividerFrom = 1

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
    private val linePaint = Paint().apply { color = line }

    init {
        orientation = VERTICAL
        setWillNotDraw(false) // 触发 onDraw
    }

    override fun onDraw(canvas: Canvas) {
        val rect = RectF(0f, arrow, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        // 气泡尾巴：底边略压入矩形顶边，峰点在卡片顶部。
        val cx = width - arrowRight
        // The tail base is 2×arrow wide and centred arrowRight from the right edge. For example,
        // width 300, arrowRight 30 and arrow 8 give the points (262,8.5), (270,0) and (278,8.5).
        val path = Path().apply {
            moveTo(cx - arrow, arrow + 0.5f)
            lineTo(cx, 0f)
            lineTo(cx + arrow, arrow + 0.5f)
            close()
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Dividers are drawn after super.dispatchDraw so they sit above the children. At a 1080px
     * screen width a line is 1.44px thick.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The default dividerFrom of 1 leaves the first child without a line, and values at or
        // past childCount draw none.
        for (i in dividerFrom until childCount) {
            val v = getChildAt(i)
            // 分隔线从 lineFrom 画到右边缘，粗细按屏幕宽度 / 750 计算，至少 1px。
            canvas.drawRect(
                lineFrom,
                v.top.toFloat(),
                width.toFloat(),
                v.top + maxOf(1f, resources.displayMetrics.widthPixels / 750f),
                linePaint,
            )
        }
    }
}
