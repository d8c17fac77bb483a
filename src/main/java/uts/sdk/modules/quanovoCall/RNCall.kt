package uts.sdk.modules.quanovoCall

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * 通话入口：同一时间只有一个通话浮层。join 在主线程创建并启动 CallOverlay，新的 join 以 replaced 结束旧通话。
 */
object RNCall {
  private val main = Handler(Looper.getMainLooper())
  private var live: CallOverlay? = null

  private fun onMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
  }

  fun join(activity: Activity, input: String, cb: (String) -> Unit) {
    onMain {
      val json = try { JSONObject(input) } catch (_: Throwable) { null }
      if (json == null) {
        cb("{\"event\":\"error\",\"message\":\"通话参数错误\"}")
        return@onMain
      }
      live?.finish("replaced", false)
      val host = RNCallSystem.topActivity() ?: activity
      // 1:1 通话等待对方时播放回铃音，接通或结束即停。
      val emit: (String) -> Unit = { event ->
        if (try { JSONObject(event).optString("event") == "connected" } catch (_: Throwable) { false }) RNCallRing.stop()
        cb(event)
      }
      val overlay = CallOverlay(host, json, emit)
      live = overlay
      if (!json.optBoolean("group", false)) RNCallRing.ringback(host)
      overlay.start()
    }
  }

  fun leave() {
    onMain { live?.finish("leave", false) }
  }

  fun command(input: String) {
    val json = try { JSONObject(input) } catch (_: Throwable) { return }
    onMain {
      when (json.optString("cmd")) {
        "card" -> RNCallCard.show(json)
        "card_hide" -> RNCallCard.dismiss()
        else -> live?.command(json)
      }
    }
  }

  fun isActive(): Boolean = live != null

  fun hostResumed(activity: Activity) {
    live?.moveTo(activity)
  }

  internal fun released(overlay: CallOverlay) {
    if (live === overlay) live = null
  }
}
