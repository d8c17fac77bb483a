/*
 * Shows incoming-call notifications on Android, tracks the app's activities, and delivers call
 * events as JSON strings to one registered callback. Incoming options go through show(), which
 * posts a notification whose open, accept and decline intents later come back through
 * handleAction, readIntent or declined, and all three end in dispatch(). dispatch() posts to the
 * callback on the main thread, or stores the event in shared preferences when no callback is set;
 * register() later replays stored events through flushPending(). Most state is shared and
 * unsynchronized: the timeout map, the activity list, resumed and lockUntil. The public entry
 * points reach that state through onMain, so it is touched on the main thread.
 */
package uts.sdk.modules.quanovoCall

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import java.lang.ref.WeakReference
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 系统层来电：来电通知（CallStyle / 全屏 intent）、超时撤销、锁屏显示、Activity 生命周期跟踪，
 * 并把来电事件 JSON 分发给插件层（无 callback 时落盘，注册时补发）。
 */
object RNCallSystem {
  /**
   * Channel id used both when creating the channel and when building notifications on API 26+; the
   * channel's sound and vibration are fixed once it exists.
   */
  const val CHANNEL = "quanovo_call_incoming"
  /**
   * Intent extra keys written by actionPending and by the decline broadcast, and read back by
   * handleAction and readIntent.
   */
  const val EXTRA_CALL = "quanovo_call_no"
  const val EXTRA_ACTION = "quanovo_call_action"
  const val ACTION_DECLINE = "uts.sdk.modules.quanovoCall.DECLINE"

  /**
   * SharedPreferences file name and key holding a JSON array of undelivered events.
   */
  private const val PREFS = "quanovo_call_system"
  private const val PENDING = "pending"
  private const val ACTION_FULL_SCREEN_SETTINGS = "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"

  /**
   * Handler for the main looper, used for callback delivery, notification timeouts and the
   * lock-screen timeout.
   */
  private val main = Handler(Looper.getMainLooper())
  private var callback: ((String) -> Unit)? = null
  /**
   * One pending auto-cancel Runnable per call number, so a repeated or cancelled call can remove
   * its earlier timeout.
   */
  private val timeouts = HashMap<String, Runnable>()
  private var lifecycleRegistered = false
  /**
   * Weak references so tracked activities can still be garbage collected; cleared entries are
   * pruned by track and untrack.
   */
  private val activities = ArrayList<WeakReference<Activity>>()
  internal var resumed: WeakReference<Activity>? = null
  /**
   * Epoch milliseconds until which newly seen activities are allowed over the lock screen; 0 means
   * no window is active.
   */
  private var lockUntil = 0L
  // 兜底：锁屏显示到时后，若没有进行中的通话则清除。
  private val lockTimeout = Runnable {
    try { if (!RNCall.isActive()) clearLock() } catch (_: Throwable) {}
  }

  /** 当前顶层未结束的 Activity（列表中排除来电界面 Activity）；找不到时返回 null。 */
  fun topActivity(): Activity? {
    // Prefers the last resumed host activity, then scans tracked activities from newest to oldest.
    val current = resumed?.get()
    if (current != null && !current.isFinishing) return current
    for (ref in activities.toList().asReversed()) {
      val activity = ref.get() ?: continue
      if (!activity.isFinishing && activity !is RNCallActionActivity) return activity
    }
    return null
  }

  /**
   * 把事件 JSON 直接在主线程投递给已注册的 callback，不落盘。
   */
  fun emitLive(json: String) {
    // Unlike dispatch, an event sent while no callback is registered is dropped rather than
    // stored.
    val cb = callback ?: return
    main.post { try { cb(json) } catch (_: Throwable) {} }
  }

  /**
   * Runs the block inline when already on the main thread, otherwise posts it; any exception from
   * the block is swallowed.
   */
  private fun onMain(block: () -> Unit) {
    fun run() {
      try {
        block()
      } catch (_: Throwable) {
      }
    }
    if (Looper.myLooper() == Looper.getMainLooper()) run() else main.post(::run)
  }

  // ── 注册 ──
  fun register(context: Context, activity: Activity?, cb: (String) -> Unit) {
    // The callback is set before flushPending runs, because flushPending returns at once when no
    // callback exists.
    onMain {
      val appContext = context.applicationContext
      callback = cb
      registerLifecycle(appContext)
      if (activity != null) {
        track(activity)
        // Handles the case where the activity was launched from a call notification before the
        // lifecycle callbacks were registered.
        readIntent(activity)
        if (resumed?.get() == null) resumed = WeakReference(activity)
      }
      flushPending(appContext)
    }
  }

  // ── 来电：按 JSON 选项显示系统来电通知。 ──
  fun incoming(context: Context, input: String) {
    onMain {
      val appContext = context.applicationContext
      val options = JSONObject(input)
      show(appContext, options)
    }
  }

  // ── 撤销来电通知；无进行中通话时清除锁屏显示。 ──
  fun dismiss(context: Context?, callNo: String) {
    onMain {
      if (context != null) cancel(context.applicationContext, callNo)
      if (!RNCall.isActive()) clearLock()
    }
  }

  // ── 通话结束：清除锁屏显示。 ──
  fun callFinished() {
    onMain { clearLock() }
  }

  // ── Android 14 起全屏来电需单独授权：不能假设“通知允许”就等于可锁屏弹出。 ──
  private fun canUseFullScreen(manager: NotificationManager?): Boolean {
    // Below API 34 full-screen intents need no separate grant, so true is returned; the method is
    // looked up by reflection and any failure also counts as allowed.
    if (Build.VERSION.SDK_INT < 34 || manager == null) return true
    return try {
      (NotificationManager::class.java
        .getMethod("canUseFullScreenIntent")
        .invoke(manager) as? Boolean) ?: true
    } catch (_: Throwable) {
      true
    }
  }

  /**
   * Returns a JSON string such as {"supported":true,"granted":false}; on API 34+ a missing
   * NotificationManager reports not granted, unlike canUseFullScreen.
   */
  fun checkFullScreen(context: Context?): String {
    val supported = Build.VERSION.SDK_INT >= 34
    val manager = try {
      context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    } catch (_: Throwable) { null }
    val granted =
      if (!supported) true
      else if (manager == null) false
      else canUseFullScreen(manager)
    return try {
      JSONObject().put("supported", supported).put("granted", granted).toString()
    } catch (_: Throwable) {
      "{\"supported\":$supported,\"granted\":$granted}"
    }
  }

  fun openFullScreenSettings(context: Context?, activity: Activity?) {
    // An activity is preferred as the launch context; with neither an activity nor a context the
    // method does nothing.
    val launchContext = activity ?: context ?: return
    val packageName = launchContext.packageName
    val candidates = ArrayList<Intent>()
    if (Build.VERSION.SDK_INT >= 34) {
      candidates.add(Intent(ACTION_FULL_SCREEN_SETTINGS, Uri.parse("package:$packageName")))
    }
    if (Build.VERSION.SDK_INT >= 26) {
      candidates.add(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
      )
    }
    candidates.add(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
    )
    // Tries the candidates from most specific to most general: the full-screen permission page,
    // then notification settings, then app details. The first startActivity that does not throw
    // ends the loop.
    onMain {
      for (intent in candidates) {
        try {
          // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
          // context.
          if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          launchContext.startActivity(intent)
          return@onMain
        } catch (_: Throwable) {
        }
      }
    }
  }

  /**
   * Maps any call number to an id from 20000 to 119999. For example, a masked hash of 123456 gives
   * 123456 % 100000 = 23456, so the id is 43456. Different call numbers can collide.
   */
  private fun notificationId(callNo: String): Int =
    20000 + ((callNo.hashCode() and 0x7fffffff) % 100000)

  private fun immutable(): Int = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0

  private fun ensureChannel(manager: NotificationManager) {
    // Returns early if the channel already exists, so later changes to these settings do not reach
    // devices where it was already created.
    if (Build.VERSION.SDK_INT < 26 || manager.getNotificationChannel(CHANNEL) != null) return
    val channel = NotificationChannel(CHANNEL, "来电", NotificationManager.IMPORTANCE_HIGH)
    channel.description = "语音/视频通话来电提醒"
    channel.enableVibration(true)
    channel.vibrationPattern = longArrayOf(0, 800, 800, 800, 800)
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    if (ringtone != null) channel.setSound(
      ringtone,
      AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
    )
    manager.createNotificationChannel(channel)
  }

  private fun actionPending(context: Context, callNo: String, action: String, requestCode: Int): PendingIntent {
    val intent = Intent(context, RNCallActionActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra(EXTRA_CALL, callNo)
      .putExtra(EXTRA_ACTION, action)
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that has the same
    // request code.
    return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or immutable())
  }

  private fun buildAction(context: Context, title: String, pending: PendingIntent): Notification.Action {
    if (Build.VERSION.SDK_INT >= 23) {
      // 按钮图标复用应用自身 icon。
      val icon = Icon.createWithResource(context, context.applicationInfo.icon)
      return Notification.Action.Builder(icon, title, pending).build()
    }
    return legacyAction(context, title, pending)
  }

  @Suppress("DEPRECATION")
  private fun legacyAction(context: Context, title: String, pending: PendingIntent): Notification.Action =
    Notification.Action.Builder(context.applicationInfo.icon, title, pending).build()

  @Suppress("DEPRECATION")
  private fun legacyBuilder(context: Context): Notification.Builder {
    val builder = Notification.Builder(context)
    builder.setPriority(Notification.PRIORITY_MAX)
    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    if (ringtone != null) builder.setSound(
      ringtone,
      AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
    )
    builder.setVibrate(longArrayOf(0, 800, 800, 800, 800))
    return builder
  }

  private fun buildIncoming(
    context: Context, title: String, text: String, video: Boolean,
    open: PendingIntent, accept: PendingIntent, decline: PendingIntent,
    fullScreen: Boolean, callStyle: Boolean,
  ): Notification {
    val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL) else legacyBuilder(context)
    builder
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(text)
      .setCategory(Notification.CATEGORY_CALL)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(true)
      .setContentIntent(open)
    // Plain decline and accept buttons are added when CallStyle is not requested or cannot be
    // applied.
    if (!callStyle || !applyCallStyle(builder, title, video, accept, decline)) {
      builder.addAction(buildAction(context, "拒绝", decline))
        .addAction(buildAction(context, "接听", accept))
    }
    // The open intent doubles as the full-screen intent, so a locked device launches
    // RNCallActionActivity directly.
    if (fullScreen) builder.setFullScreenIntent(open, true)
    // The system timeout matches the 45-second Handler timeout in show(); below API 26 only the
    // Handler removes the notification.
    if (Build.VERSION.SDK_INT >= 26) builder.setTimeoutAfter(45_000L)
    val notification = builder.build()
    // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or opened.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT
    return notification
  }

  // Android 12+ CallStyle。构造失败时返回 false，由调用方降级为普通按钮。
  private fun applyCallStyle(
    builder: Notification.Builder,
    title: String,
    video: Boolean,
    accept: PendingIntent,
    decline: PendingIntent,
  ): Boolean {
    // Notification.CallStyle exists only from API 31.
    if (Build.VERSION.SDK_INT < 31) return false
    return try {
      val caller = Person.Builder()
        .setName(title)
        .setImportant(true)
        .build()
      // The argument order of forIncomingCall is decline first, then answer.
      val style = Notification.CallStyle.forIncomingCall(caller, decline, accept).setIsVideo(video)
      builder.setStyle(style)
      true
    } catch (_: Throwable) {
      false
    }
  }

  private fun show(context: Context, options: JSONObject) {
    val callNo = options.optString("call_no")
    // Calls without a call_no are ignored, since the number keys the notification id, the timeout
    // and every event.
    if (callNo.isEmpty()) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Nothing is shown when notification permission is missing on API 33+ or notifications are
    // disabled on API 24+; the caller gets no signal either way.
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
    if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return
    ensureChannel(manager)
    val id = notificationId(callNo)
    val video = options.optString("media") == "video"
    val group = options.optBoolean("group")
    val canFullScreen = canUseFullScreen(manager)
    val title = options.optString("title").ifEmpty { "QuanoVo" }
    val text = options.optString("body").ifEmpty {
      if (group) { if (video) "邀请你加入群视频通话" else "邀请你加入群语音通话" }
      else { if (video) "邀请你视频通话" else "邀请你语音通话" }
    }
    // Spaces the request codes four apart per notification id, so each call's open, accept and
    // decline intents stay distinct. For id 43456 they are 173825, 173826 and 173827.
    val base = id * 4
    val openPi = actionPending(context, callNo, "open", base + 1)
    val acceptPi = actionPending(context, callNo, "accept", base + 2)
    val decline = Intent(context, RNCallActionReceiver::class.java)
      .setAction(ACTION_DECLINE)
      .putExtra(EXTRA_CALL, callNo)
    val declinePi = PendingIntent.getBroadcast(context, base + 3, decline, PendingIntent.FLAG_UPDATE_CURRENT or immutable())
    // Android 12+ 且允许全屏时先试 CallStyle，失败再降级为普通来电通知。
    val fullScreen = Build.VERSION.SDK_INT >= 31 && canFullScreen
    // On API 31+ a failed CallStyle notify is retried as a plain notification. Below API 31,
    // canFullScreen is still passed, so the full-screen intent is attached whenever it is allowed.
    if (fullScreen) {
      try {
        manager.notify(id, buildIncoming(context, title, text, video, openPi, acceptPi, declinePi, canFullScreen, true))
      } catch (_: Throwable) {
        manager.notify(id, buildIncoming(context, title, text, video, openPi, acceptPi, declinePi, canFullScreen, false))
      }
    } else {
      manager.notify(id, buildIncoming(context, title, text, video, openPi, acceptPi, declinePi, canFullScreen, false))
    }
    // Any earlier timeout for the same call is removed first, so a repeated incoming call restarts
    // the 45-second window.
    timeouts.remove(callNo)?.let { main.removeCallbacks(it) }
    // The captured context is the application context passed from incoming().
    val timeout = Runnable { try { cancel(context, callNo) } catch (_: Throwable) {} }
    timeouts[callNo] = timeout
    main.postDelayed(timeout, 45_000L)
  }

  private fun cancel(context: Context, callNo: String) {
    if (callNo.isEmpty()) return
    // Removes the timeout as well as the notification, so a call that was answered or declined is
    // not cancelled again later.
    timeouts.remove(callNo)?.let { main.removeCallbacks(it) }
    try {
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notificationId(callNo))
    } catch (_: Throwable) {}
  }

  // ── 来电 Activity 的接听 / 打开动作：撤通知并分发事件。 ──
  internal fun handleAction(activity: Activity, source: Intent?) {
    val callNo = source?.getStringExtra(EXTRA_CALL) ?: return
    if (callNo.isEmpty()) { return }
    val action = source.getStringExtra(EXTRA_ACTION) ?: "open"
    val context = activity.applicationContext
    // The action activity can start in a process where register() was never called, so lifecycle
    // tracking is set up here too.
    registerLifecycle(context)
    cancel(context, callNo)
    // 打开时让宿主 Activity 临时可在锁屏上显示。
    if (action == "open") requestLock()
    // The accept action maps to the "answer" event; every other action value becomes "open".
    val event = JSONObject().put("event", if (action == "accept") "answer" else "open")
      .put("call_no", callNo)
    dispatch(context, event.toString())
  }

  // ── 拒绝：撤通知 + 分发事件；无进行中通话时清除锁屏显示。 ──
  internal fun declined(context: Context, callNo: String) {
    val appContext = context.applicationContext
    cancel(appContext, callNo)
    // Unlike handleAction, declining never opens a lock-screen window; it only closes one when no
    // call is active.
    if (!RNCall.isActive()) clearLock()
    val event = JSONObject().put("event", "decline").put("call_no", callNo)
    dispatch(appContext, event.toString())
  }

  // ── 同进程：把打开 / 接听的 intent 立刻转成事件。 ──
  private fun readIntent(activity: Activity) {
    try {
      val callNo = activity.intent?.getStringExtra(EXTRA_CALL) ?: return
      if (callNo.isEmpty()) return
      // RNCallActionActivity 不在此处分发。
      if (activity is RNCallActionActivity) return
      // 普通 Activity：消费 extras 后按 quanovo_call_action 分发 "open" / "answer"，缺省按 open。
      val action = activity.intent?.getStringExtra(EXTRA_ACTION) ?: "open"
      // Removing the extras stops the same intent from being dispatched again, because onActivity
      // runs on create, start and resume.
      activity.intent.removeExtra(EXTRA_CALL)
      activity.intent.removeExtra(EXTRA_ACTION)
      val appContext = activity.applicationContext
      cancel(appContext, callNo)
      val event = JSONObject().put("event", if (action == "accept") "answer" else "open")
        .put("call_no", callNo)
      dispatch(appContext, event.toString())
    } catch (_: Throwable) {}
  }

  // ── 事件分发：callback 在 → 主线程投递（失败落盘）；否则落盘。 ──
  private fun dispatch(context: Context, json: String) {
    val cb = callback
    if (cb != null) {
      // If the callback throws, the event is stored so the next register() can replay it.
      main.post { try { cb(json) } catch (_: Throwable) { savePending(context, json) } }
      return
    }
    savePending(context, json)
  }

  private fun savePending(context: Context, json: String) {
    try {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // Stored data that cannot be parsed is replaced by an empty array instead of stopping the
      // save.
      val arr = try { JSONArray(prefs.getString(PENDING, "[]")) } catch (_: Exception) { JSONArray() }
      arr.put(JSONObject(json).put("ts", System.currentTimeMillis()))
      val trimmed = JSONArray()
      // Keeps only the newest 10 events. With 12 stored, indices 2 through 11 are copied.
      for (i in max(0, arr.length() - 10) until arr.length()) trimmed.put(arr.get(i))
      prefs.edit().putString(PENDING, trimmed.toString()).commit()
    } catch (_: Throwable) {}
  }

  private fun flushPending(context: Context) {
    val cb = callback ?: return
    try {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val raw = prefs.getString(PENDING, "[]") ?: "[]"
      // The stored list is removed before replay, so each event is replayed at most once; one that
      // throws during replay is not stored again.
      prefs.edit().remove(PENDING).commit()
      val arr = JSONArray(raw)
      val now = System.currentTimeMillis()
      for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // Events older than 10 minutes are dropped; an entry with no ts counts as current and is
        // kept.
        if (now - obj.optLong("ts", now) > 10 * 60 * 1000L) continue
        val out = obj.toString()
        main.post { try { cb(out) } catch (_: Throwable) {} }
      }
    } catch (_: Throwable) {}
  }

  // ── 进程级 Activity 生命周期（幂等）：维护当前前台 Activity + 锁屏期显示能力 + 读取来电 intent。 ──
  private fun registerLifecycle(context: Context) {
    if (lifecycleRegistered) return
    // When the context is not an Application, the flag stays false, so a later call can try again.
    val app = context.applicationContext as? Application ?: return
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { onActivity(activity) }
      override fun onActivityStarted(activity: Activity) { onActivity(activity) }
      override fun onActivityResumed(activity: Activity) {
        onActivity(activity)
        // 来电界面 Activity 不算宿主。
        val isCallPresentation = activity is RNCallActionActivity
        // Only host activities become resumed and are reported to RNCallCard and RNCall.
        if (!isCallPresentation) resumed = WeakReference(activity)
        if (!isCallPresentation) RNCallCard.hostResumed(activity)
        if (!isCallPresentation) RNCall.hostResumed(activity)
      }
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) { untrack(activity) }
    })
    lifecycleRegistered = true
  }

  // 生命周期回调入口：跟踪 Activity、读取来电 intent，锁屏窗口期内允许锁屏显示。
  internal fun onActivity(activity: Activity) {
    try {
      if (activity is RNCallActionActivity) return
      track(activity)
      readIntent(activity)
      // Activities created or shown during the lock window also get show-when-locked, not just
      // those present when requestLock ran.
      if (lockUntil > System.currentTimeMillis()) showWhenLocked(activity, true)
    } catch (_: Throwable) {}
  }

  private fun track(activity: Activity) {
    val it = activities.iterator()
    while (it.hasNext()) {
      val a = it.next().get()
      // Identity comparison keeps each activity listed once, and cleared references found on the
      // way are removed.
      if (a == null) it.remove() else if (a === activity) return
    }
    activities.add(WeakReference(activity))
  }

  internal fun untrack(activity: Activity) {
    val it = activities.iterator()
    while (it.hasNext()) {
      val a = it.next().get()
      if (a == null || a === activity) it.remove()
    }
  }

  private fun requestLock() {
    lockUntil = System.currentTimeMillis() + 60_000L
    // Iterates over a copy so the activity list can change without breaking the loop.
    for (ref in ArrayList(activities)) {
      val a = ref.get() ?: continue
      if (!a.isFinishing) showWhenLocked(a, true)
    }
    main.removeCallbacks(lockTimeout)
    // The fallback timer outlasts the 60-second window and clears it only if RNCall reports no
    // active call.
    main.postDelayed(lockTimeout, 90_000L)
  }

  private fun clearLock() {
    main.removeCallbacks(lockTimeout)
    // The timer is always removed, but the flags are reset only when a window was actually opened,
    // which avoids touching windows needlessly.
    if (lockUntil <= 0L) return
    lockUntil = 0L
    for (ref in ArrayList(activities)) {
      val a = ref.get() ?: continue
      showWhenLocked(a, false)
    }
  }

  private fun showWhenLocked(activity: Activity, on: Boolean) {
    try {
      // API 27 added the activity methods; older versions need the equivalent window flags.
      if (Build.VERSION.SDK_INT >= 27) {
        activity.setShowWhenLocked(on)
        activity.setTurnScreenOn(on)
      } else {
        @Suppress("DEPRECATION")
        run {
          val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          if (on) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
        }
      }
    } catch (_: Throwable) {}
  }
}
