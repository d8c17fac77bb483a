package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject

/*
 * 会话列表：头部 ChatListHead + 列表 ChatListView 叠在宿主内容之上（host = 内容视图），
 * 手势事件原样回传 JS，command 驱动两者已有的方法。
 */
internal object RNChatList {
  private var head: ChatListHead? = null
  private var list: ChatListView? = null
  private var theme = ChatTheme(null)
  private var themeRaw: JSONObject? = null

  fun open(activity: Activity, input: String, cb: (String) -> Unit) {
    activity.runOnUiThread {
      val o = RNChat.parse(input) ?: return@runOnUiThread cb(RNChat.json("event" to "error", "message" to "bad input"))
      remove()
      ChatI18n.set(o.optJSONObject("i18n"))
      themeRaw = o.optJSONObject("theme"); theme = ChatTheme(themeRaw)
      val content = activity.findViewById<View>(android.R.id.content)
      val deco = activity.window.decorView as ViewGroup
      val h = ChatListHead(activity, cb).apply { host = content }
      val l = ChatListView(activity, o, cb).apply { host = content }
      deco.addView(l, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      deco.addView(h, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
      head = h; list = l
      h.applyHead(o.optJSONObject("head") ?: JSONObject(), theme, themeRaw)
      l.place(o.optDouble("top", 0.0).toFloat(), o.optDouble("height", 600.0).toFloat())
    }
  }

  fun command(activity: Activity?, input: String) {
    val o = RNChat.parse(input) ?: return
    val run = Runnable {
      val h = head ?: return@Runnable; val l = list ?: return@Runnable
      when (o.optString("cmd")) {
        "rows" -> l.update(o.optJSONArray("rows") ?: JSONArray(), o.optString("footer"))
        "tip" -> l.setTip(o.optString("text"))
        "theme" -> { themeRaw = o.optJSONObject("theme"); theme = ChatTheme(themeRaw); l.applyTheme(theme); h.setTheme(theme, themeRaw) }
        "head" -> h.applyHead(o.optJSONObject("head") ?: JSONObject(), theme, themeRaw)
        "place" -> l.place(o.optDouble("top", 0.0).toFloat(), o.optDouble("height", 600.0).toFloat())
        "shown" -> l.setShown(o.optBoolean("shown", true))
        "tagMode" -> l.tagMode = o.optBoolean("on")
        "closeOpen" -> l.closeOpen()
        "close" -> remove()
      }
    }
    activity?.runOnUiThread(run) ?: Handler(Looper.getMainLooper()).post(run)
  }

  private fun remove() {
    head?.let { it.close(); (it.parent as? ViewGroup)?.removeView(it) }
    list?.let { (it.parent as? ViewGroup)?.removeView(it) }
    head = null; list = null
  }
}
