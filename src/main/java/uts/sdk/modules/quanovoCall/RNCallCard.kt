package uts.sdk.modules.quanovoCall

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject

/**
 * 应用内来电卡片（CallCardView）的宿主：同一时间一张，显示在顶层 Activity 上并响铃；
 * 接听 / 拒接 / 打开经 RNCallSystem.emitLive 上报（answer / decline / open，带 call_no），忽略则只隐藏。
 */
internal object RNCallCard {
  private var card: CallCardView? = null

  fun show(json: JSONObject) {
    dismiss()
    val host = RNCallSystem.topActivity() ?: UTSAndroid.uniActivity ?: return
    val callNo = json.optString("call_no")
    var view: CallCardView? = null
    view = CallCardView(host, json) { action ->
      val event = when (action) {
        "accept" -> "answer"
        "reject" -> "decline"
        "open" -> "open"
        else -> null
      }
      if (event != null) RNCallSystem.emitLive(JSONObject().put("event", event).put("call_no", callNo).toString())
      if (card === view) dismiss()
    }
    attach(view, host)
    card = view
    view.enter()
    RNCallRing.ring(host)
  }

  fun dismiss() {
    val view = card ?: return
    card = null
    RNCallRing.stopRing()
    view.leave()
  }

  fun hostResumed(activity: Activity) {
    val view = card ?: return
    if (view.host === activity) return
    (view.parent as? ViewGroup)?.removeView(view)
    view.host = activity
    attach(view, activity)
  }

  private fun attach(view: CallCardView, host: Activity) {
    (host.window.decorView as ViewGroup).addView(
      view,
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP),
    )
  }
}
