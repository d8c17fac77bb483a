/*
 * Lays out call participant views as a grid of equal square cells, sized by how many views are in
 * the order list, or lets one focused view fill the whole box. setOrder and the focused setter
 * only store state and request layout. onMeasure and onLayout then read order and focusedView and
 * derive the same cell size through geometry. Children missing from the order list are measured
 * and laid out at zero size. While focus is set, every child except the focused one is too.
 */
package uts.sdk.modules.quanovoCall

import android.content.Context
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import kotlin.math.max
import kotlin.math.min

// 网格容器：按人数自适应的固定网格，聚焦成员全屏。
internal class GridBox(context: Context) : ViewGroup(context) {
  /**
   * Display sequence of the cells; setOrder replaces it with a new list, so later edits to the
   * caller's list don't change the layout.
   */
  private var order: MutableList<View> = mutableListOf()
  private var gap: Int = 0
  private var focusedView: View? = null
  var focused: View?
    get() = focusedView
    set(value) {
      if (value === focusedView) {
        return
      }
      // 焦点切换（收拢 / 聚焦）时自动给尺寸变化加过渡动画
      val transition = ChangeBounds()
      transition.duration = 300
      transition.interpolator = DecelerateInterpolator(1.6f)
      TransitionManager.beginDelayedTransition(this, transition)
      // A view not in order counts as no focus, so focusing an unknown view still collapses back
      // to the grid, with the animation.
      focusedView = if (value != null && order.contains(value)) value else null
      requestLayout()
    }

  fun setOrder(views: List<View>) {
    order = views.toMutableList()
    val current = focusedView
    // Focus is dropped only when the focused view has left the new order, and it is dropped
    // without the transition.
    if (current != null && !order.contains(current)) {
      // 直接清掉焦点，不走过渡动画
      focusedView = null
    }
    requestLayout()
  }

  // 按人数算 (列数, 行数, 每格宽, 每格高)：<=1 人一格；<=4 人 2 列；>4 人 3 列。
  private fun geometry(count: Int, w: Int, h: Int): IntArray {
    if (count <= 1) {
      return intArrayOf(1, 1, min(w, h), min(w, h))
    }
    // For example, 5 views in 1080x1920 give 3 columns and 2 rows of 360x960, squared down to
    // 360x360.
    val columns = if (count <= 4) 2 else 3
    val rows = (count + columns - 1) / columns
    val cellW = w / columns
    val cellH = h / rows
    return intArrayOf(columns, rows, min(cellW, cellH), min(cellW, cellH))
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
    val focus = focused
    if (focus != null) {
      for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child === focus) {
          child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        } else {
          child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY))
        }
      }
    } else {
      val geom = geometry(order.size, w, h)
      // Each cell is inset by gap on every side, so the measured child is the square minus twice
      // the gap, floored at 0.
      val cellW = max(0, geom[2] - gap * 2)
      val cellH = max(0, geom[3] - gap * 2)
      for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (order.contains(child)) {
          child.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY))
        } else {
          child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY))
        }
      }
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val w = r - l
    val h = b - t
    val focus = focused
    if (focus != null) {
      for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child === focus) {
          child.layout(0, 0, w, h)
        } else {
          child.layout(0, 0, 0, 0)
        }
      }
      return
    }
    val geom = geometry(order.size, w, h)
    val columns = geom[0]
    val rows = geom[1]
    val cellW = geom[2]
    val cellH = geom[3]
    // 单行时整体下移 1/4 格高，但不超出容器底边
    val topPad = if (rows == 1) { min(cellH / 4, h - cellH) } else { 0 }
    for (i in order.indices) {
      val child = order[i]
      val row = i / columns
      val col = i % columns
      // 每行居中（末行不满也居中）
      val itemsInRow = min(columns, order.size - row * columns)
      // For example, with 5 views in 3 columns of 360 across 1080, the second row holds 2, so its
      // offset is (1080 - 720) / 2 = 180.
      val rowOffset = (w - itemsInRow * cellW) / 2
      val x = rowOffset + col * cellW
      val y = row * cellH + topPad
      child.layout(x + gap, y + gap, x + cellW - gap, y + cellH - gap)
    }
    // 不在 order 里的子视图收成 0 大小
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      if (!order.contains(child)) {
        child.layout(0, 0, 0, 0)
      }
    }
  }
}
