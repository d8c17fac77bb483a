/*
 * Holds process-wide launch-screen state. start hooks activity lifecycles once. The first created
 * activity not named PandoraEntry gets a LaunchStage added over its decor view, themed from
 * preferences that config writes beforehand. ready and devListen post to the main thread to reach
 * the stage or listener. Stopping the host activity finishes the stage, and onFinish then removes
 * the view.
 */
package uts.sdk.modules.quanovoLaunch

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * RNLaunch — 启动屏单例容器，全进程 Activity 生命周期钩子。
 * ApplicationOnCreate 时挂钩生命周期，首次非 PandoraEntry 的 Activity 创建即 attach 启动屏，
 * Activity Stopped 时强制结束启动屏（切后台也能收掉）。
 */
internal object RNLaunch {
  private val main = Handler(Looper.getMainLooper())
  private var started = false
  private var stage: LaunchStage? = null
  private var host: Activity? = null
  private const val PREFS = "quanovo_launch"

  /**
   * URLs that arrive before any listener exists are buffered in devQueue and replayed in order
   * once devListen runs. Both fields are only touched on the main thread.
   */
  private var devListener: ((String) -> Unit)? = null
  private val devQueue = mutableListOf<String>()

  fun config(ctx: Context, input: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("config", input).apply()
  }

  fun ready() { main.post { stage?.ready() } }

  fun devListen(cb: (String) -> Unit) {
    // A later call replaces the listener. The queue was already drained, so only new URLs reach
    // it.
    main.post { devListener = cb; devQueue.forEach(cb); devQueue.clear() }
  }

  private fun registerDev(app: Application) {
    val flags = app.applicationInfo.flags
    // Only debuggable builds register, so release builds never receive quanovo.dev.CMD.
    if ((flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return   // 生产包不注册
    val rcv = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        val url = i.getStringExtra("url") ?: return
        main.post { val l = devListener; if (l != null) l(url) else devQueue.add(url) }
      }
    }
    val filter = IntentFilter("quanovo.dev.CMD")
    if (Build.VERSION.SDK_INT >= 33) {
      app.registerReceiver(rcv, filter, Context.RECEIVER_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      app.registerReceiver(rcv, filter)
    }
  }

  fun start(app: Application) {
    // Prevents repeated hook calls from registering the receiver and lifecycle callbacks twice.
    if (started) return
    started = true
    try { registerDev(app) } catch (e: Throwable) {}
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      // Per-callback flag, so only one activity ever receives the stage.
      var done = false
      override fun onActivityCreated(a: Activity, b: Bundle?) {
        if (done) return
        if (a.javaClass.name.endsWith(".PandoraEntry")) return
        done = true
        attach(app, a)
      }
      override fun onActivityStopped(a: Activity) {
        // Only the activity that received the stage finishes it. Other activities stopping leave
        // it untouched.
        if (a === host) stage?.finishNow()
      }
      override fun onActivityStarted(a: Activity) {}
      override fun onActivityResumed(a: Activity) {}
      override fun onActivityPaused(a: Activity) {}
      override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
      override fun onActivityDestroyed(a: Activity) {}
    })
  }

  private fun attach(app: Application, a: Activity) {
    if (a.isFinishing) return
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val cfg = prefs.getString("config", "") ?: ""
    var theme = ""; var style = "a"
    // Each key is parsed on its own. A missing or unparsable config keeps theme empty and style
    // "a".
    try { theme = JSONObject(cfg).optString("theme", "") } catch (e: Exception) {}
    try { style = JSONObject(cfg).optString("style", "a") } catch (e: Exception) {}
    // An unknown theme falls back to system night mode, giving "ink" at night and "light"
    // otherwise. For example, "blue" in day mode becomes "light".
    if (theme !in listOf("light", "ink", "black")) {
      val night = (a.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
        android.content.res.Configuration.UI_MODE_NIGHT_YES
      theme = if (night) "ink" else "light"
    }
    val root = a.window.decorView as ViewGroup
    val stg = LaunchStage(a, theme, style)
    root.addView(stg, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    stage = stg
    host = a
    // The singleton fields are cleared only while they still refer to this stage.
    stg.onFinish = {
      stg.visibility = View.GONE
      root.removeView(stg)
      root.invalidate()
      if (stage === stg) { stage = null; host = null }
    }
  }
}
