/*
 * Fills the bounds with a solid color, then draws the bitmap scaled by the larger of the two size
 * ratios so it covers the bounds, centered, with any overflow cropped.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.max

/** 聊天页墙纸：先铺底色，再把位图等比放大铺满并居中绘制。 */
class WallpaperDrawable(
	private val bmp: Bitmap,
	private val fill: Int,
) : Drawable() {
	
	private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
	private val dst = RectF()

	override fun draw(canvas: Canvas) {
		val b = bounds
		canvas.drawColor(fill)
		// With 1080x1920 bounds and a 1000x1000 bitmap, s is 1.92, giving 1920x1920 placed at left
		// -420.
		val s = max(b.width().toFloat() / bmp.width, b.height().toFloat() / bmp.height)
		val w = bmp.width * s
		val h = bmp.height * s
		dst.set(b.exactCenterX() - w / 2f, b.exactCenterY() - h / 2f, b.exactCenterX() + w / 2f, b.exactCenterY() + h / 2f)
		canvas.drawBitmap(bmp, null, dst, paint)
	}

	/**
	 * Alpha and color filter apply only to the bitmap paint, not to the fill color.
	 */
	override fun setAlpha(a: Int) { paint.alpha = a }
	override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
	@Deprecated("Deprecated in Java")
	override fun getOpacity() = PixelFormat.OPAQUE
}
