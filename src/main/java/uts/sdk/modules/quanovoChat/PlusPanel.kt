/*
 * Builds the "+" panel once from a JSON array of entries: a hairline on top, a horizontal scroller
 * holding one screen-wide page per eight entries, and page dots underneath. Each entry becomes a
 * tappable rounded tile with a drawn glyph and a label, and a tap reports the entry's key through
 * onPick. Snapping happens in a touch listener, which rounds the scroll offset to the nearest page
 * on release and recolours the dots to match. Nothing is rebuilt afterwards, so changed entries
 * need a new panel.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * "+"功能面板（支持多页）。
 *
 * 每页最多 8 个入口，按 2 行 4 列排列；左右滑动松手后吸附到整页并更新指示点，
 * 默认从第一页开始。宿主只声明有序 key 和显示名称；图标由 ToolGlyph 绘制，
 * 不依赖外部图片。
 */
internal class PlusPanel(
    ctx: Context,
    theme: ChatTheme,
    items: JSONArray,
    bottomInset: Int,
    onPick: (String) -> Unit,
) : FrameLayout(ctx) {
    init {
        setBackgroundColor(if (theme.dark) theme.surface else Color.rgb(247, 247, 247))
        val top = View(ctx).apply { setBackgroundColor(theme.line) }
        // The max keeps the divider at least 1px tall so it never collapses to zero height.
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, max(1, dp(ctx, .5f))))

        // Entries that are not JSON objects are dropped rather than leaving gaps.
        val actions = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
        // There are eight entries per page, so 10 entries give pages of 8 and 2, and an empty
        // array gives no pages and no dots.
        val pages = actions.chunked(8)
        val pager = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val pagerContent = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Pages are as wide as the whole display, not the panel, and the snapping math below
        // relies on this same value.
        val pageWidth = ctx.resources.displayMetrics.widthPixels
        pages.forEach { page ->
            val column = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 16f), dp(ctx, 47f), dp(ctx, 16f), 0)
            }
            page.chunked(4).forEach { rowItems ->
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                // Each row always has four cells, and missing entries become empty equal-weight
                // cells, so a short last row keeps its items in the left columns at normal width.
                repeat(4) { columnIndex ->
                    val item = rowItems.getOrNull(columnIndex)
                    row.addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        item?.let { json ->
                            val iconWrap = FrameLayout(ctx).apply {
                                background = StateListDrawable().apply {
                                    addState(intArrayOf(android.R.attr.state_pressed),
                                        rounded(if (theme.dark) Color.argb(40, 255, 255, 255) else Color.rgb(230, 230, 230), dp(ctx, 12f)))
                                    addState(intArrayOf(), rounded(if (theme.dark) theme.bg else Color.WHITE, dp(ctx, 12f)))
                                }
                                // A tap reports the entry's key, or an empty string when it has
                                // none, and the label doubles as the accessibility description.
                                setOnClickListener { onPick(json.optString("key")) }
                                contentDescription = json.optString("label")
                            }
                            val glyph = ToolGlyph(ctx, json.optString("key"), if (theme.dark) theme.ink else Color.rgb(25, 25, 25))
                            iconWrap.addView(glyph, LayoutParams(dp(ctx, 26f), dp(ctx, 26f), Gravity.CENTER))
                            addView(iconWrap, LinearLayout.LayoutParams(dp(ctx, 50f), dp(ctx, 50f)))
                            addView(TextView(ctx).apply {
                                text = json.optString("label")
                                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                                setTextColor(theme.ink2)
                                gravity = Gravity.CENTER
                                maxLines = 1
                            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                                topMargin = dp(ctx, 8f)
                            })
                        }
                    }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
                column.addView(row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(ctx, 29f)
                })
            }
            pagerContent.addView(column, LinearLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT))
        }
        pager.addView(pagerContent)
        // The bottom margin lifts the grid clear of the given inset.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { bottomMargin = bottomInset })

        val dots = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val dotViews = pages.indices.map { index ->
            View(ctx).apply {
                background = rounded(if (index == 0) Color.rgb(150, 150, 150) else Color.rgb(210, 210, 210), dp(ctx, 3f))
            }.also { dots.addView(it, LinearLayout.LayoutParams(dp(ctx, 6f), dp(ctx, 6f)).apply { leftMargin = dp(ctx, 4f); rightMargin = dp(ctx, 4f) }) }
        }
        // Dots are always created but are only attached when there are at least two pages.
        if (pages.size > 1) {
            addView(dots, LayoutParams(LayoutParams.MATCH_PARENT, dp(ctx, 16f), Gravity.BOTTOM).apply {
                bottomMargin = bottomInset + dp(ctx, 14f)
            })
        }
        pager.setOnTouchListener { view, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP || event.action == android.view.MotionEvent.ACTION_CANCEL) {
                // This picks the nearest page on release: with scrollX at 1.6 pages it snaps to
                // page 2. Clamping keeps the result in range, and maxOf covers an empty pager
                // whose lastIndex is -1.
                val target = Math.round(pager.scrollX / pageWidth.toFloat()).coerceIn(0, maxOf(0, pages.lastIndex))
                // The snap is posted so the smooth scroll starts after the scroll view has handled
                // this same event.
                view.post { pager.smoothScrollTo(target * pageWidth, 0) }
                dotViews.forEachIndexed { index, dot ->
                    dot.background = rounded(if (index == target) Color.rgb(150, 150, 150) else Color.rgb(210, 210, 210), dp(ctx, 3f))
                }
            }
            // Returning false lets HorizontalScrollView still process the touch, so dragging works
            // normally.
            false
        }
    }
}
