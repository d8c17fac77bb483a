/*
 * Draws one grid cell itself: the bitmap center-cropped to fill the view, or a flat PK.PLACEHOLDER
 * color when no usable bitmap is set. Media flagged as video, GIF or long gets a dark bottom
 * gradient band carrying either a play icon with a right-aligned duration or a left-aligned
 * "GIF"/"长图" label. The two masks are painted last, so they tint the image and labels alike.
 * setBitmap is the only setter that invalidates; media, selectedMask and fullMask are plain
 * fields, so a caller changing them must invalidate the view itself.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.TypedValue
import android.view.View

/** 网格单元格：自绘（无第三方图片库） —— 中心裁切填充 + 底部渐变与视频时长/类型标签 + 遮罩态。 */
internal class CellImage(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val grad = Paint()
    /**
     * Height the gradient shader was built for. The shader's coordinates are absolute, so it is
     * rebuilt when the height changes; -1 forces a build on the first draw.
     */
    private var gradFor = -1
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bmp: Bitmap? = null
    private val src = Rect()
    private val dst = RectF()
    private val r = RectF()
    private val path = Path()

    var media: PMedia? = null
    var selectedMask = false
    var fullMask = false

    init {
        text.color = Color.WHITE
        text.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, ctx.resources.displayMetrics)
        text.setShadowLayer(dpx(ctx, 1.5f), 0f, 0f, Color.argb(120, 0, 0, 0))
        icon.color = Color.WHITE
        icon.style = Paint.Style.FILL
    }

    fun setBitmap(b: Bitmap?) {
        // Identity check: handing in the same bitmap again skips the redraw.
        if (bmp === b) return
        bmp = b
        invalidate()
    }

    fun hasBitmap(): Boolean = bmp != null

    override fun onDraw(c: Canvas) {
        // 永不让宿主因绘制异常崩溃。
        try { draw0(c) } catch (_: Throwable) {}
    }

    private fun draw0(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val b = bmp
        // A recycled bitmap cannot be drawn, so it falls through to the placeholder like a null
        // one.
        if (b != null && !b.isRecycled) {
            // 中心裁切填充（centerCrop），避免拉伸。
            val bw = b.width
            val bh = b.height
            // max(1f, h) avoids dividing by zero when the view has no height yet.
            val targetRatio = w / Math.max(1f, h)
            var sw = bw
            // Take the full bitmap width and derive the height; if that is too tall, take the full
            // height instead. Example: view 100x150 (ratio 0.667), bitmap 400x300 gives
            // sh=600>300, so sh=300, sw=200, sx=100, sy=0.
            var sh = (bw / targetRatio).toInt()
            if (sh > bh) { sh = bh; sw = (bh * targetRatio).toInt() }
            val sx = (bw - sw) / 2
            val sy = (bh - sh) / 2
            src.set(sx, sy, sx + sw, sy + sh)
            dst.set(0f, 0f, w, h)
            c.drawBitmap(b, src, dst, paint)
        } else {
            c.drawColor(PK.PLACEHOLDER)
        }

        val m = media
        if (m != null && (m.isVideo || m.isGif() || m.isLong())) {
            val ctx = context
            val gh = dpx(ctx, 28f)
            if (gradFor != height) {
                grad.shader = LinearGradient(0f, h - gh, 0f, h, Color.TRANSPARENT, Color.argb(150, 0, 0, 0), Shader.TileMode.CLAMP)
                gradFor = height
            }
            c.drawRect(0f, h - gh, w, h, grad)
            val pad = dpx(ctx, 6f)
            val baseY = h - pad - dpx(ctx, 1f)
            when {
                m.isVideo -> {
                    val tw = dpx(ctx, 15f)
                    val th = dpx(ctx, 9f)
                    // The camera body takes 66% of the icon width and the triangle spans 70% to
                    // 100%, leaving a small gap.
                    val top = h - pad - th - dpx(ctx, 1.5f)
                    r.set(pad, top, pad + tw * 0.66f, top + th)
                    c.drawRoundRect(r, dpx(ctx, 1.5f), dpx(ctx, 1.5f), icon)
                    path.reset()
                    path.moveTo(pad + tw * 0.7f, top + th / 2f)
                    path.lineTo(pad + tw, top)
                    path.lineTo(pad + tw, top + th)
                    path.close()
                    c.drawPath(path, icon)
                    // The text paint is shared by both branches, so alignment is set each time
                    // before drawing.
                    text.textAlign = Paint.Align.RIGHT
                    c.drawText(fmtDuration(m.effectiveDuration()), w - pad, baseY, text)
                }
                else -> { // GIF 或长图
                    text.textAlign = Paint.Align.LEFT
                    c.drawText(if (m.isGif()) "GIF" else "长图", pad, baseY, text)
                }
            }
        }
        // The selected tint is dark; the full mask is a light wash drawn over it.
        if (selectedMask) c.drawColor(Color.argb(77, 0, 0, 0))
        if (fullMask) c.drawColor(Color.argb(128, 255, 255, 255))
    }
}
