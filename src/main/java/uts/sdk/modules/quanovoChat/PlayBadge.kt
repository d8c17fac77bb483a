/*
 * Draws a white play symbol, a ring and a triangle with soft translucent black shadows, all sized
 * from the view's smaller side so it scales with its bounds.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/** 视频播放角标：白色圆环 + 三角，带半透明黑色阴影，不使用外部 drawable/font。 */
class PlayBadge(context: Context) : View(context) {
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    /**
     * The software layer keeps setShadowLayer working on the circle and path, which hardware
     * rendering does not shade on older API levels.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onDraw(canvas: Canvas) {
        val r = min(width, height) / 2f
        val stroke = r * .085f
        val shadow = Color.argb(70, 0, 0, 0)
        ring.strokeWidth = stroke; ring.setShadowLayer(stroke * 1.5f, 0f, 0f, shadow)
        glyph.setShadowLayer(stroke * 1.5f, 0f, 0f, shadow)
        // For example, in a 100px view r is 50 and the stroke is 4.25, so the ring radius is 41.5,
        // which leaves room for the stroke and its 6.4px blur.
        canvas.drawCircle(width / 2f, height / 2f, r - stroke * 2f, ring)
        path.reset()
        path.moveTo(width / 2f - r * .22f, height / 2f - r * .34f)
        path.lineTo(width / 2f + r * .38f, height / 2f)
        path.lineTo(width / 2f - r * .22f, height / 2f + r * .34f)
        path.close()
        canvas.drawPath(path, glyph)
    }
}
