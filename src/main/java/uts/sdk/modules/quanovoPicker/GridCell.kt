/*
 * Shows one PMedia as a square thumbnail with a check circle in the top-right corner, and hands
 * taps, thumbnail loading and selection state to the host PickerOverlay. bind is called whenever
 * the cell is reused for another item: it cancels the previous item's pending load, paints a
 * cached thumbnail or a low-resolution placeholder, then loads the real one asynchronously.
 * refreshState reads host.selected to set the check number and the selected or full masks.
 */
package uts.sdk.modules.quanovoPicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.widget.FrameLayout

/**
 * One square thumbnail cell in the picker grid, with a selection check circle.
 */
@SuppressLint("ViewConstructor")
internal class GridCell(ctx: Context, private val host: PickerOverlay) : FrameLayout(ctx) {
    val image = CellImage(ctx)
    val check = CheckCircle(ctx)
    var media: PMedia? = null
        private set
    /**
     * Kept so the next bind can cancel this cell's pending load for the previous media.
     */
    private var loadCb: ((Bitmap?) -> Unit)? = null

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val size = dpi(ctx, 44f)
        val lp = LayoutParams(size, size, Gravity.END or Gravity.TOP)
        addView(check, lp)
        if (host.opts.single) check.visibility = GONE
        check.setOnClickListener { host.guard { media?.let { host.onCheckTap(it) } } }
        setOnClickListener { host.guard { media?.let { host.openPreviewFromGrid(it) } } }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is passed as the height spec, so the cell is always as tall as it is
        // wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec) // square
    }

    fun bind(m: PMedia) {
        media?.let { old -> loadCb?.let { host.thumbs.cancel(old, it) } }
        media = m
        loadCb = null
        image.media = m
        val mem = host.thumbs.cached(m)
        if (mem != null) {
            image.setBitmap(mem)
        } else {
            // Paint the cached low-resolution placeholder before the real thumbnail (async).
            image.setBitmap(host.thumbs.cachedLow(m))
            // The media === m check drops a late result for an item the cell no longer shows.
            val cb: (Bitmap?) -> Unit = { bm -> if (media === m && bm != null) image.setBitmap(bm) }
            loadCb = cb
            host.thumbs.load(m, host.thumbPx, cb)
            // The low-resolution load runs only when no cached placeholder was painted, and its
            // result is skipped if the full thumbnail has reached the cache by then.
            if (!image.hasBitmap()) {
                host.thumbs.loadLow(m, host.thumbPx) { lo ->
                    if (media === m && lo != null && host.thumbs.cached(m) == null) image.setBitmap(lo)
                }
            }
        }
        refreshState(false)
    }

    fun refreshState(animate: Boolean) {
        val m = media ?: return
        val idx = host.selected.indexOf(m)
        // indexOf gives -1 for unselected items, so num is 0 for them; the third selected item
        // shows 3.
        val num = idx + 1
        check.setNumber(num, animate)
        // Marks an unselected cell as unavailable in multi-select once the selection is full, e.g.
        // with max 9 and 9 items selected.
        val full = num == 0 && !host.opts.single && host.selected.size >= host.opts.max
        // Redraws only when a mask actually changes.
        if (image.selectedMask != (num > 0) || image.fullMask != full) {
            image.selectedMask = num > 0
            image.fullMask = full
            image.invalidate()
        }
    }
}
