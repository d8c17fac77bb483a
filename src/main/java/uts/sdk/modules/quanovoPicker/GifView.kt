package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View

/**
 * Draws an animated image fitted into the view: either a self-animating
 * [Drawable], or a [Movie] rendered in software and advanced on every frame.
 */
internal class GifView(ctx: Context) : View(ctx) {
    private var movie: Movie? = null
    private var drawable: Drawable? = null
    private var startAt = 0L
    private var running = false

    /** Sets the source to animate; a non-null Drawable takes precedence over the Movie. */
    fun setSource(d: Drawable?, m: Movie?) {
        // A Drawable animates itself; the Movie is only used when no Drawable is given
        // and needs a software layer to be drawn.
        drawable = d
        movie = if (d != null) null else m
        if (d != null) {
            // The callback lets the Drawable's invalidations and frame scheduling reach this view;
            // verifyDrawable must accept it too.
            d.callback = this
            if (d is Animatable) d.start()
        } else if (m != null) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
        // The Movie clock restarts at zero for each new source.
        startAt = SystemClock.uptimeMillis()
        running = true
        invalidate()
    }

    /** Stop animating and drop whatever was set. */
    fun stop() {
        running = false
        val dr = drawable
        // Detach the callback so a still-running Drawable stops scheduling redraws on this view.
        // Failures are ignored so stop() always finishes clearing.
        if (dr is Animatable) try { dr.stop() } catch (_: Throwable) {}
        if (dr != null) try { dr.callback = null } catch (_: Throwable) {}
        drawable = null
        movie = null
    }

    // Required so the View schedules redraws for an animated Drawable.
    override fun verifyDrawable(who: Drawable): Boolean = who === drawable || super.verifyDrawable(who)

    override fun onDraw(c: Canvas) {
        try {
            val d = drawable
            val mv = movie
            val mw: Int
            val mh: Int
            if (d != null) {
                mw = d.intrinsicWidth; mh = d.intrinsicHeight
            } else if (mv != null) {
                mw = mv.width(); mh = mv.height()
            } else return
            // Drawables without a size report -1. Skipping zero or negative sizes here also keeps
            // the scale below from dividing by zero.
            if (mw <= 0 || mh <= 0 || width <= 0 || height <= 0) return
            val dst = RectF()
            ZoomTransitionView.fitRect(mw.toFloat(), mh.toFloat(), width.toFloat(), height.toFloat(), dst)
            if (d != null) {
                d.setBounds(dst.left.toInt(), dst.top.toInt(), dst.right.toInt(), dst.bottom.toInt())
                d.draw(c)
            } else if (mv != null) {
                val dur = mv.duration()
                // Loop the elapsed time over the duration, e.g. duration 1000 ms and 2350 ms
                // elapsed gives frame time 350. A zero duration shows the first frame.
                mv.setTime(if (dur > 0) ((SystemClock.uptimeMillis() - startAt) % dur).toInt() else 0)
                // save/restore keeps this translate and scale off the rest of the canvas.
                c.save()
                c.translate(dst.left, dst.top)
                c.scale(dst.width() / mw, dst.height() / mh)
                mv.draw(c, 0f, 0f)
                c.restore()
                // Only the Movie path re-posts itself each frame; stop() clears running to end the
                // loop.
                if (running) postInvalidateOnAnimation()
            }
        } catch (_: Throwable) {}
    }
}
