/*
 * Splits spacePx across each cell's left and right offsets so column gaps total spacePx without
 * outer margins, and adds a top gap from the second row on.
 */
package uts.sdk.modules.quanovoPicker

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** 网格等距间隔：列间与行间都是 spacePx，最外侧不留边。 */
internal class GridSpacing(private val spacePx: Int, private val span: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(out: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos < 0) return
        val col = pos % span
        // With span 3 and spacePx 12, columns 0, 1, 2 get left/right 0/8, 4/4, 8/0, so each gap
        // sums to 12.
        out.left = col * spacePx / span
        out.right = spacePx - (col + 1) * spacePx / span
        out.top = if (pos >= span) spacePx else 0
    }
}
