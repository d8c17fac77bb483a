/*
 * Keeps at most one ViewerOverlay and routes every call to it on the main thread. The call runs
 * inline when already on the main thread and is posted otherwise. update, insert and close do
 * nothing unless the current overlay is attached. The overlay reports its own detachment through
 * detached so the reference can be cleared.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.animation.PathInterpolator
import org.json.JSONArray
import org.json.JSONObject

object ChatViewer {
  private var current: ViewerOverlay? = null
  var muted = false
  internal val EASE = PathInterpolator(0.32f, 0.72f, 0f, 1f)

  fun show(
    activity: Activity, items: JSONArray, index: Int,
    sourceRect: Rect?,
    sourceRectFor: ((Int) -> Rect?)? = null,
    onAction: ((String, JSONObject) -> Unit)? = null
  ) {
    val task = Runnable {
      // A second show while a viewer is open is ignored.
      if (current?.isAttachedToWindow == true) return@Runnable
      val list = ViewerItem.list(items)
      if (list.isEmpty() || activity.isFinishing) return@Runnable
      current = ViewerOverlay(
        activity, list.toMutableList(), index.coerceIn(0, list.size - 1),
        sourceRect?.let { Rect(it) }, sourceRectFor, onAction
      )
      current?.open()
    }
    if (Looper.myLooper() == Looper.getMainLooper()) task.run() else {
      activity.runOnUiThread(task)
    }
  }

  fun update(id: String, data: JSONObject) {
    val task = Runnable { current?.takeIf { it.isAttachedToWindow }?.update(id, data) }
    if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
  }

  fun insert(items: JSONArray, head: Boolean) {
    val task = Runnable { current?.takeIf { it.isAttachedToWindow }?.insert(ViewerItem.list(items), head) }
    if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
  }

  fun close() {
    val task = Runnable { current?.takeIf { it.isAttachedToWindow }?.close() }
    if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
  }

  /** 뒤로가기 키 — 뷰어가 처리하면 true */
  fun handleBack(): Boolean {
    val c = current ?: return false
    // Drops a stale reference left by an overlay that is gone, and lets the back press fall
    // through.
    if (!c.isAttachedToWindow) { current = null; return false }
    c.back()
    return true
  }

  /**
   * Clears only if it is the same instance, so a late detach from an old overlay cannot wipe out a
   * newer one.
   */
  internal fun detached(o: ViewerOverlay) { if (current === o) current = null }
}
