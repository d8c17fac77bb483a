/*
 * Builds and runs a full-screen media picker that slides up over the activity's decor view. It
 * holds the album grid, the top and bottom bars, and the album sheet, preview, editor, trimmer,
 * HUD and toast layers it adds above them. show() must run first: it darkens the system bars,
 * registers lifecycle callbacks and checks media permissions. It then loads the library on a
 * two-thread pool, and a result is applied on the main thread only if it belongs to the newest
 * load. Selection lives in the ordered `selected` list, which is shared with grid cells and
 * preview pages. Sending exports a snapshot on the pool and hands one JSON string to `done`
 * through finish(), which tears down once and ignores any later call.
 */
package uts.sdk.modules.quanovoPicker

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// 统一全屏 Picker 交互界面。整体是一个覆盖在页面之上的 FrameLayout：相册网格、选择预览、
// 下钻预览页、编辑页都在这里。

class PickerOverlay(
  val activity: Activity,
  val opts: PickerOptions,
  private val done: (String) -> Unit
) : FrameLayout(activity) {

  // ---------- 通用设施 ----------
  val main = Handler(Looper.getMainLooper())
  /**
   * Two worker threads run the media queries, the old-file cleanup and the exports. finish() shuts
   * the pool down and abort() calls shutdownNow, so work submitted after either is rejected; every
   * submit site catches that.
   */
  val io: ExecutorService = Executors.newFixedThreadPool(2)
  /**
   * Shared by grid cells and prefetch(). Both finish() and abort() close it.
   */
  val thumbs = ThumbLoader(activity.applicationContext)

  val statusH = PInsets.status(activity)
  val navH = PInsets.nav(activity)
  /**
   * The bar heights include the system insets: topH is 48dp plus the status bar and bottomH is
   * 56dp plus the navigation bar. The grid is padded by both, so its first and last rows rest
   * clear of the bars.
   */
  val topH = dpi(activity, 48f) + statusH
  val bottomH = dpi(activity, 56f) + navH
  /**
   * A quarter of the screen width, clamped to 120..400 px. For example, a 1080 px screen gives
   * 270, a 400 px screen gives 120 (100 clamped up), and a 2000 px screen gives 400. It is the
   * prefetch size and the half-height used when centring a cell.
   */
  val thumbPx = Math.max(120, Math.min(400, activity.resources.displayMetrics.widthPixels / 4))

  /**
   * Insertion order is the export order: send() snapshots this list and exports item i with index
   * i. moveSelected() reorders it in place.
   */
  val selected = ArrayList<PMedia>()      // 选择顺序
  var original = opts.original            // 原图开关（预览页可改）
  /**
   * Set only by send(). It is cleared again only when the export cannot start or every file fails;
   * on success finish() follows instead. While set, back, check taps, preview opening and drag
   * selection are ignored.
   */
  var busy = false                        // 处理/导出中，禁止一切操作
    private set
  var finished = false                    // 已回传结果，忽略后续回调
    private set
  private var destroyed = false
  /**
   * Lets restoreSystemBars run only after darkSystemBars saved real values, and only once, because
   * it clears this flag.
   */
  private var barsSaved = false

  // 子页面各自注册一条返回动作，onBack 调用栈顶一条。
  val backStack = ArrayList<(() -> Unit)>()
  /**
   * Kept as one instance so toast() can cancel a pending fade-out and restart the timer.
   */
  private val hideToast: Runnable = Runnable {
    try { toastView?.animate()?.alpha(0f)?.setDuration(200)?.start() } catch (_: Throwable) {}
  }
  /**
   * A single instance, so the content observer can remove the pending reload before posting it
   * again.
   */
  private val reloadRunnable = Runnable { if (!finished) reload() }

  // ---------- 网格页 ----------
  private var albums: ArrayList<PAlbum> = ArrayList()
  private var all: ArrayList<PMedia> = ArrayList()
  /**
   * When a reload no longer contains this album, applyLoaded falls back to the first album and
   * stores its id here.
   */
  private var albumId = MediaRepo.ALL
  /**
   * The adapter reads this list directly. Any replacement therefore needs notifyDataSetChanged, as
   * applyLoaded, selectAlbum and showDenied do.
   */
  var shown: ArrayList<PMedia> = ArrayList()
    private set

  private val grid = RecyclerView(activity)
  private val adapter = GridAdapter()
  private val scroller = FastScroller(this, grid)
  private val dragSelect = DragSelector(this, grid)
  private val topBar = FrameLayout(activity)
  private val titleBox = LinearLayout(activity)
  private val titleText = makeText(activity, MediaRepo.allName(opts.mode), 16f, Color.WHITE, true)
  private val titleArrow = PIcon(activity, PIcon.ARROW)
  private val bottomBar = FrameLayout(activity)
  private val previewBtn = makeText(activity, "预览", 16f, Color.WHITE, false)
  private val originalToggle = OriginalToggle(activity)
  private val sendBtn = makeText(activity, opts.sendText, 14f, Color.WHITE, false)
  private val limitedBar = LinearLayout(activity)
  private val emptyBox = LinearLayout(activity)
  private val emptyText = makeText(activity, "", 15f, PK.TEXT2, false)
  private val emptyButton = makeText(activity, "前往设置", 15f, Color.WHITE, false)
  private var limitedShown = false

  /**
   * Each of these is non-null only while its layer is open. An open sheet or preview disables drag
   * selection, and openPreview/openVideoEditor refuse to open a second one.
   */
  private var sheet: AlbumSheet? = null
  private var preview: PreviewView? = null
  private var trimmer: VideoTrimView? = null
  private val noopThumb: (Bitmap) -> Unit = { }
  private var hudMask: FrameLayout? = null
  private var hudText: TextView? = null
  private var hudCancel: TextView? = null
  private var hudCancelFn: (() -> Unit)? = null
  private var toastView: TextView? = null

  private var loaded = false
  /**
   * This is -1 until show() reads it. onResumed compares a fresh accessState() with it to detect a
   * permission change made outside the picker.
   */
  private var access = -1            // 0 拒绝, 1 受限, 2 授权
  /**
   * Each reload increments this, and a posted result is applied only if its seq still matches. For
   * example, if reload 3 is still querying when reload 4 starts, reload 3's list arrives with seq
   * 3 != 4 and is dropped.
   */
  private var loadSeq = 0            // 用于丢弃过期的异步加载结果
  private var permissionPending = false
  /**
   * Set when the activity pauses after a permission request. The 900 ms check in requestAccess
   * uses it to tell whether a system dialog took over the screen.
   */
  private var pausedSinceRequest = false
  private var observer: ContentObserver? = null
  private var savedStatusColor = 0
  private var savedNavColor = 0
  private var savedUiFlags = 0

  /**
   * Reacts only to this overlay's activity. A pause stops video playback, a resume re-checks
   * access, and a destroy marks `destroyed` and finishes with CANCELLED so `done` is still called.
   */
  private val lifecycle = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(a: Activity) {
      if (a === activity) {
        pausedSinceRequest = true
        try { preview?.pauseVideo() } catch (_: Throwable) {}
        try { trimmer?.pause() } catch (_: Throwable) {}
      }
    }
    override fun onActivityResumed(a: Activity) { if (a === activity) guard { onResumed() } }
    override fun onActivityDestroyed(a: Activity) {
      if (a === activity) { destroyed = true; finish(RNPicker.fail("CANCELLED", "")) }
    }
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
  }

  init {
    setBackgroundColor(PK.BG)
    // Clickable and focusable so touches stop at the overlay instead of reaching the page below,
    // and so requestFocus lets dispatchKeyEvent receive the back key.
    isClickable = true
    isFocusable = true
    isFocusableInTouchMode = true

    // RecyclerView 网格
    grid.layoutManager = GridLayoutManager(activity, 4)
    grid.adapter = adapter
    grid.setHasFixedSize(true)
    // There are no item animations, so notifyItemChanged after an edit rebinds the cell in place.
    grid.itemAnimator = null
    grid.setItemViewCacheSize(24)
    // With clipToPadding off, cells scroll under the top and bottom bars, while the padding keeps
    // the resting first and last rows clear of them.
    grid.clipToPadding = false
    grid.overScrollMode = View.OVER_SCROLL_NEVER
    grid.setPadding(0, topH, 0, bottomH)
    // Cell spacing is at least 2 px even on low-density screens.
    val sp = Math.max(2, dpi(activity, 2f))
    grid.addItemDecoration(GridSpacing(sp, 4))
    // Exceptions here are swallowed rather than sent to guard, so a prefetch or scroller failure
    // never closes the picker.
    grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        try { prefetch(dy) } catch (_: Throwable) {}
        try { scroller.onGridScrolled() } catch (_: Throwable) {}
      }
    })
    grid.addOnItemTouchListener(dragSelect)
    // Children are added in z-order: grid, scroller, empty state, limited banner, bottom bar, top
    // bar. Later views draw on top, and toggleAlbums relies on this order when it inserts the
    // sheet.
    addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(scroller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // 空态
    emptyBox.orientation = LinearLayout.VERTICAL
    emptyBox.gravity = Gravity.CENTER
    emptyBox.setPadding(dpi(activity, 40f), 0, dpi(activity, 40f), 0)
    emptyText.setLineSpacing(dpx(activity, 4f), 1f)
    emptyBox.addView(emptyText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    emptyButton.background = roundBg(PK.GREEN, dpx(activity, 6f))
    emptyButton.setPadding(dpi(activity, 24f), 0, dpi(activity, 24f), 0)
    emptyBox.addView(emptyButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpi(activity, 44f)).apply { topMargin = dpi(activity, 20f) })
    emptyButton.setOnClickListener { guard { openSettings() } }
    emptyBox.visibility = View.GONE
    addView(emptyBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // 受限访问提示条
    limitedBar.orientation = LinearLayout.HORIZONTAL
    limitedBar.gravity = Gravity.CENTER_VERTICAL
    limitedBar.setBackgroundColor(Color.rgb(42, 45, 51))
    limitedBar.setPadding(dpi(activity, 16f), 0, dpi(activity, 4f), 0)
    val limitText = makeText(activity, "你已设置 QuanoVo 只能访问部分照片", 13f, PK.TEXT2, false)
    limitText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
    limitedBar.addView(limitText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
    val manage = makeText(activity, "管理", 13f, PK.GREEN, true)
    manage.setPadding(dpi(activity, 12f), 0, dpi(activity, 12f), 0)
    manage.setOnClickListener { guard { requestAccess() } }
    limitedBar.addView(manage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
    limitedBar.visibility = View.GONE
    limitedBar.isClickable = true
    // The banner sits directly under the top bar. setLimited adds the same 40dp to the grid's top
    // padding when it is shown.
    addView(limitedBar, LayoutParams(LayoutParams.MATCH_PARENT, dpi(activity, 40f), Gravity.TOP).apply { topMargin = topH })

    // 底部栏
    bottomBar.setBackgroundColor(PK.BAR)
    bottomBar.isClickable = true
    // The bar's background extends under the navigation bar, and its padding keeps the buttons
    // above it.
    bottomBar.setPadding(0, 0, 0, navH)
    previewBtn.setPadding(dpi(activity, 16f), 0, dpi(activity, 16f), 0)
    bottomBar.addView(previewBtn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
    bottomBar.addView(originalToggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    sendBtn.setPadding(dpi(activity, 14f), 0, dpi(activity, 14f), 0)
    sendBtn.minWidth = dpi(activity, 64f)
    val sendParams = LayoutParams(LayoutParams.WRAP_CONTENT, dpi(activity, 34f), Gravity.END or Gravity.CENTER_VERTICAL)
    sendParams.rightMargin = dpi(activity, 12f)
    bottomBar.addView(sendBtn, sendParams)
    addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, bottomH, Gravity.BOTTOM))
    // In single mode there is no preview or send button in the grid; send(current) handles single
    // selection.
    if (opts.single) { previewBtn.visibility = View.GONE; sendBtn.visibility = View.GONE }
    // The preview receives a copy of the selection, so later toggles inside it do not change the
    // list it pages through.
    previewBtn.setOnClickListener { guard { if (selected.isNotEmpty()) openPreview(ArrayList(selected), 0, true) } }
    originalToggle.setOnClickListener { guard { toggleOriginal() } }
    sendBtn.setOnClickListener { guard { send(null) } }

    // 顶部栏
    topBar.setBackgroundColor(PK.BAR)
    topBar.isClickable = true
    topBar.setPadding(0, statusH, 0, 0)
    val cancelView = makeText(activity, "取消", 16f, Color.WHITE, false)
    cancelView.setPadding(dpi(activity, 16f), 0, dpi(activity, 16f), 0)
    cancelView.setOnClickListener { guard { cancel() } }
    topBar.addView(cancelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
    titleBox.orientation = LinearLayout.HORIZONTAL
    titleBox.gravity = Gravity.CENTER_VERTICAL
    titleBox.background = roundBg(Color.argb(38, 255, 255, 255), dpx(activity, 16f))
    titleBox.setPadding(dpi(activity, 12f), 0, dpi(activity, 6f), 0)
    titleBox.addView(titleText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    titleArrow.iconSize = dpx(activity, 14f)
    titleArrow.background = roundBg(Color.argb(80, 255, 255, 255), dpx(activity, 10f))
    titleBox.addView(titleArrow, LinearLayout.LayoutParams(dpi(activity, 20f), dpi(activity, 20f)).apply { leftMargin = dpi(activity, 6f) })
    titleBox.setOnClickListener { guard { toggleAlbums() } }
    topBar.addView(titleBox, LayoutParams(LayoutParams.WRAP_CONTENT, dpi(activity, 32f), Gravity.CENTER))
    addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, topH, Gravity.TOP))

    // Sets the bar buttons to their empty-selection state before anything is loaded.
    refreshBars()
  }

  // ---------- 生命周期 ----------
  fun show() {
    (activity.window.decorView as ViewGroup).addView(this, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // show(): the overlay is raised by a large elevation so it draws over sibling decor children.
    // It starts one screen height below and slides up over 300 ms.
    elevation = dpx(activity, 100f)
    translationY = resources.displayMetrics.heightPixels.toFloat()
    animate().translationY(0f).setDuration(300).setInterpolator(DecelerateInterpolator(1.6f)).start()
    requestFocus()
    darkSystemBars()
    // From here on, pause, resume and destroy of this activity drive the picker until finish() or
    // abort() unregisters the callbacks.
    activity.application.registerActivityLifecycleCallbacks(lifecycle)
    cleanOldFiles()
    access = accessState()
    // With no access at all, the system request runs first and loading waits for its outcome.
    // Limited or full access loads at once.
    if (access == 0) { requestAccess() } else { onAccessResult() }
  }

  // 启动失败时清理
  fun abort() {
    // Teardown when startup fails. Unlike finish(), it does not call `done`, and it removes the
    // view at once without animation. shutdownNow also interrupts running pool tasks.
    finished = true
    try { activity.application.unregisterActivityLifecycleCallbacks(lifecycle) } catch (_: Throwable) {}
    restoreSystemBars()
    thumbs.close()
    try { io.shutdownNow() } catch (_: Throwable) {}
    try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {}
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      // The back key is consumed on both down and up, but acts only on an uncanceled up, so one
      // press triggers one action.
      if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) guard { onBack() }
      return true
    }
    return try { super.dispatchKeyEvent(event) } catch (_: Throwable) { false }
  }

  /**
   * Order matters: a busy or finished picker ignores back; a HUD with a cancel action gets
   * cancelled; a HUD without one swallows the key; otherwise the top sub-page closes, or the whole
   * picker cancels.
   */
  private fun onBack() {
    if (busy || finished) return
    if (cancelHudIfPossible()) return
    if (hudMask?.visibility == View.VISIBLE) return
    if (backStack.isNotEmpty()) backStack[backStack.size - 1]() else cancel()
  }

  private fun cancel() {
    // 如果是首次加载时完全没权限，统一用 PERMISSION 通道告知开发者
    if (!loaded && access == 0) {
      // This covers the case where access was denied from the start and nothing ever loaded; after
      // any load, cancelling reports CANCELLED.
      finish(RNPicker.fail("PERMISSION", "相册权限未开启"))
    } else {
      finish(RNPicker.fail("CANCELLED", ""))
    }
  }

  /**
   * Any throwable from a UI callback ends the picker with an ERROR payload instead of propagating
   * out of the callback.
   */
  fun guard(block: () -> Unit) {
    try { block() } catch (t: Throwable) { fatal(t) }
  }

  fun fatal(t: Throwable) {
    try { finish(RNPicker.fail("ERROR", t.message ?: "相册出错")) } catch (_: Throwable) {}
  }

  /**
   * Idempotent: only the first call runs. It first drops everything posted through `main` (toast
   * fade, debounced reload, the 900 ms permission check, a delayed finish), then stops helpers,
   * unregisters listeners, restores the bars and closes resources. `done` is called last, before
   * the slide-out animation ends.
   */
  fun finish(payload: String) {
    if (finished) return
    finished = true
    try { main.removeCallbacksAndMessages(null) } catch (_: Throwable) {}
    try { dragSelect.stop() } catch (_: Throwable) {}
    try { scroller.stop() } catch (_: Throwable) {}
    try { preview?.release() } catch (_: Throwable) {}
    try { trimmer?.release() } catch (_: Throwable) {}
    try { observer?.let { activity.contentResolver.unregisterContentObserver(it) } } catch (_: Throwable) {}
    observer = null
    try { activity.application.unregisterActivityLifecycleCallbacks(lifecycle) } catch (_: Throwable) {}
    hideKeyboard()
    restoreSystemBars()
    thumbs.close()
    // shutdown() lets a running export finish but refuses new tasks, so no further reload or
    // export can start.
    try { io.shutdown() } catch (_: Throwable) {}

    val parentGroup = parent as? ViewGroup
    if (parentGroup != null) {
      if (destroyed) {
        // Activity 已销毁，不能再跑动画，直接摘掉避免泄漏
        try { parentGroup.removeView(this) } catch (_: Throwable) {}
      } else {
        try {
          // Slides down by at least the full screen height, or the view height if that is larger,
          // and is removed from the parent when the animation ends. If animating throws, it is
          // removed immediately.
          animate().translationY(Math.max(height, resources.displayMetrics.heightPixels).toFloat())
            .setDuration(250).setInterpolator(AccelerateInterpolator(1.4f))
            .withEndAction { try { parentGroup.removeView(this) } catch (_: Throwable) {} }
            .start()
        } catch (_: Throwable) { try { parentGroup.removeView(this) } catch (_: Throwable) {} }
      }
    }
    done(payload)
  }

  // ---------- 生命周期事件 ----------
  private fun onResumed() {
    // Three cases. A pending permission request is resolved now. Otherwise a changed access state,
    // for example a user who enabled full access in settings (0 -> 2), rebuilds everything. An
    // unchanged limited state reloads to pick up newly allowed items.
    if (finished) return
    if (permissionPending) {
      // 授权流程返回，结束等待并重新判定访问状态
      permissionPending = false
      onAccessResult()
      return
    }
    // 从设置回来或外部权限变化：重新判定访问状态，变化则 reload 刷新网格
    val a = accessState()
    if (a != access) { onAccessResult(); return }
    if (a == 1) reload()   // 受限访问且状态未变化时，主动刷新一次补齐新增
  }

  // ---------- 系统栏 ----------
  private fun darkSystemBars() {
    // The current colours and UI flags are saved first so restoreSystemBars can put them back.
    // Clearing the light-bar flags requests light icons on the dark bars.
    try {
      val win = activity.window
      savedStatusColor = win.statusBarColor
      savedNavColor = win.navigationBarColor
      win.statusBarColor = PK.BAR_SOLID
      win.navigationBarColor = PK.BAR_SOLID
      // The light status bar flag exists from API 23 and the light navigation bar flag from API
      // 26, hence the version checks.
      if (Build.VERSION.SDK_INT >= 23) {
        val decor = win.decorView
        savedUiFlags = decor.systemUiVisibility
        var flags = decor.systemUiVisibility
        if (Build.VERSION.SDK_INT >= 26) flags = flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        decor.systemUiVisibility = flags
      }
      barsSaved = true
    } catch (_: Throwable) {}
  }

  private fun restoreSystemBars() {
    if (!barsSaved) return
    barsSaved = false
    try {
      val win = activity.window
      win.statusBarColor = savedStatusColor
      win.navigationBarColor = savedNavColor
      if (Build.VERSION.SDK_INT >= 23) win.decorView.systemUiVisibility = savedUiFlags
    } catch (_: Throwable) {}
  }

  fun hideKeyboard() {
    try {
      val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(windowToken, 0)
    } catch (_: Throwable) {}
  }

  // ---------- 权限 ----------
  private fun granted(p: String): Boolean =
    Build.VERSION.SDK_INT < 23 || try {
      // Runtime permission checks exist only from API 23, so earlier versions count as granted; a
      // check that throws counts as denied.
      activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) { false }

  /**
   * From API 33 the permissions follow the mode: "image" needs only images, "video" needs only
   * video, and any other mode needs both. Earlier versions use the single storage permission.
   */
  private fun mediaPerms(): ArrayList<String> {
    val list = ArrayList<String>()
    if (Build.VERSION.SDK_INT >= 33) {
      if (opts.mode != "video") list.add(P_IMAGES)
      if (opts.mode != "image") list.add(P_VIDEO)
    } else {
      list.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    return list
  }

  // 0 拒绝 / 1 受限(仅 Android 14+ 选定照片访问) / 2 授权
  private fun accessState(): Int {
    // Trace on API 34 with mode "all": if images and video are both granted, the result is 2. If
    // images are granted but video is not and user-selected access is granted, the result is 1. If
    // only images are granted and user-selected access is not, `any` gives 2. If nothing is
    // granted, the result is 0.
    if (Build.VERSION.SDK_INT < 23) return 2
    var full = true
    var any = false
    for (p in mediaPerms()) {
      if (granted(p)) any = true else full = false
    }
    if (full) return 2
    if (Build.VERSION.SDK_INT >= 34 && granted(P_SELECTED)) return 1
    if (any) return 2
    return 0
  }

  /**
   * REQ is only the request code. Results are not read from a permission callback; they are
   * re-read through accessState on resume or after the timer.
   */
  private fun requestAccess() {
    if (Build.VERSION.SDK_INT < 23) { onAccessResult(); return }
    val perms = mediaPerms()
    // On API 34+ user-selected access is requested too, so accessState can report the limited
    // state afterwards.
    if (Build.VERSION.SDK_INT >= 34) perms.add(P_SELECTED)
    permissionPending = true
    pausedSinceRequest = false
    try {
      activity.requestPermissions(perms.toTypedArray(), REQ)
    } catch (_: Throwable) {
      // If the request call itself throws, the current state is evaluated immediately instead of
      // waiting.
      permissionPending = false
      onAccessResult(); return
    }
    // 900ms 内未进入 pause（未弹出系统授权框）时直接判定结果
    main.postDelayed({ guard {
      if (permissionPending && !pausedSinceRequest) {
        permissionPending = false
        onAccessResult()
      }
    } }, 900)
  }

  /**
   * Re-reads the state. A denied state shows the settings prompt. Otherwise the banner follows the
   * limited state, the observer is registered once, and the library is reloaded.
   */
  private fun onAccessResult() {
    if (finished) return
    val s = accessState()
    access = s
    if (s == 0) { showDenied(); return }
    setLimited(s == 1)
    registerObserver()
    reload()
  }

  private fun showDenied() {
    // Emptying albums also makes toggleAlbums a no-op until access returns.
    all = ArrayList(); shown = ArrayList(); albums = ArrayList()
    adapter.notifyDataSetChanged()
    setLimited(false)
    emptyText.text = "请在系统设置中允许 QuanoVo 访问照片和视频"
    emptyButton.visibility = View.VISIBLE
    emptyBox.visibility = View.VISIBLE
    refreshBars()
  }

  private fun setLimited(show: Boolean) {
    limitedShown = show
    limitedBar.visibility = if (show) View.VISIBLE else View.GONE
    grid.setPadding(0, topH + if (show) dpi(activity, 40f) else 0, 0, bottomH)
  }

  /**
   * Returning from the settings page resumes the activity, and onResumed re-checks access.
   */
  private fun openSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", activity.packageName, null))
    activity.startActivity(intent)
  }

  // ---------- 媒体库 ----------
  private fun registerObserver() {
    // Registers at most once. The field is set only after registration succeeds, so a failure
    // leaves it null and a later call tries again.
    if (observer != null) return
    val obs = object : ContentObserver(main) {
      override fun onChange(selfChange: Boolean) {
        main.removeCallbacks(reloadRunnable)
        // Bursts of change notifications collapse into one reload, 600 ms after the last one.
        main.postDelayed(reloadRunnable, 600)   // 防抖
      }
    }
    try {
      val registry = activity.contentResolver
      if (opts.mode != "video") {
        registry.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obs)
      }
      if (opts.mode != "image") {
        registry.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, obs)
      }
      observer = obs
    } catch (_: Throwable) {}
  }

  /**
   * The query runs on the pool. A throw or a null list becomes an empty list, which shows the
   * empty state. The result is applied on the main thread only if the picker is still open and no
   * newer reload has started.
   */
  fun reload() {
    if (finished) return
    val seq = ++loadSeq
    try {
      io.execute {
        var list: ArrayList<PMedia>? = null
        try { list = MediaRepo.query(activity, opts.mode) } catch (_: Throwable) {}
        val result = list
        main.post { if (!finished && seq == loadSeq) guard { applyLoaded(result ?: ArrayList()) } }
      }
    } catch (_: Throwable) {}
  }

  /**
   * Merges the new query with the existing objects by key, so an item that is still present keeps
   * its old PMedia instance, including its edit fields and its identity for `===` checks. Selected
   * entries are written to the map last and win over `all`. For example, an edited and selected
   * item A that comes back as a fresh A' with the same key stays A.
   */
  private fun applyLoaded(list: ArrayList<PMedia>) {
    val old = HashMap<String, PMedia>()
    for (m in all) old[m.key] = m
    for (m in selected) old[m.key] = m
    val merged = ArrayList<PMedia>(list.size)
    val keys = HashSet<String>()
    for (m in list) {
      merged.add(old[m.key] ?: m)
      keys.add(m.key)
    }
    all = merged
    // 清理已不在库中的已选项
    var removed = false
    // Selected items whose key is no longer in the library are dropped, so send never exports a
    // deleted item.
    val it = selected.iterator()
    while (it.hasNext()) {
      if (!keys.contains(it.next().key)) { it.remove(); removed = true }
    }
    albums = MediaRepo.albums(all, opts.mode)
    var sel = albums.lastOrNull { it.id == albumId }
    if (sel == null) sel = albums[0]
    albumId = sel.id
    shown = sel.items
    titleText.text = sel.name
    adapter.notifyDataSetChanged()
    loaded = true
    if (shown.isEmpty()) {
      emptyText.text = when (opts.mode) {
        "image" -> "暂无照片"
        "video" -> "暂无视频"
        else -> "暂无照片或视频"
      }
      emptyButton.visibility = View.GONE
      emptyBox.visibility = View.VISIBLE
    } else {
      emptyBox.visibility = View.GONE
    }
    sheet?.rebuild(albums, albumId)
    // A removal changes the selection, so cells and the preview are refreshed too; otherwise only
    // the bars are.
    if (removed) onSelectionChanged(null) else refreshBars()
  }

  // ---------- 网格预取 ----------
  private fun prefetch(dy: Int) {
    // Prefetches 17 thumbnails ahead of the scroll direction. Scrolling down with last visible
    // item 40 prefetches 41..57; scrolling up with first visible item 10 prefetches -7..9, clamped
    // to 0..9. An empty list gives -1 positions, and the clamp then leaves no range.
    val gm = grid.layoutManager as? GridLayoutManager ?: return
    val start: Int
    val end: Int
    if (dy >= 0) {
      val last = gm.findLastVisibleItemPosition()
      start = last + 1; end = last + 17
    } else {
      val first = gm.findFirstVisibleItemPosition()
      start = first - 17; end = first - 1
    }
    val s = Math.max(0, start)
    val e = Math.min(shown.size - 1, end)
    var i = s
    while (i <= e) { thumbs.prefetch(shown[i], thumbPx); i++ }
  }

  // ---------- 导出目录清理 ----------
  private fun cleanOldFiles() {
    try {
      io.execute {
        try {
          val dir = outDir()
          // Export files older than 24 hours are deleted once at show, on the io pool. Only the
          // picker's own export names are touched; other files in a caller's dir stay.
          val expire = System.currentTimeMillis() - 24L * 60 * 60 * 1000
          dir.listFiles()?.forEach { f ->
            if (f.isFile && f.lastModified() < expire && f.name.substringBefore('_') in setOf("IMG", "VID", "EDIT", "TRIM")) f.delete()
          }
        } catch (_: Throwable) {}
      }
    } catch (_: Throwable) {}
  }

  fun outDir(): File {
    val raw = opts.dir.removePrefix("file://").trim()
    if (raw.isNotEmpty()) {
      val dir = File(raw)
      // 缺失时递归创建完整路径。
      if ((dir.exists() || dir.mkdirs()) && dir.canWrite()) return dir
    }
    val base = activity.externalCacheDir ?: activity.cacheDir
    val dir = File(base, "quanovo-picker")
    if (!dir.exists()) dir.mkdirs()
    return dir
  }

  // ---------- 限制相关 ----------
  fun limitText(): String = when (opts.mode) {
    "image" -> "你最多只能选择 ${opts.max} 张照片"
    "video" -> "你最多只能选择 ${opts.max} 个视频"
    else -> "你最多只能选择 ${opts.max} 张照片或视频"
  }

  /**
   * Whole minutes are shown in minutes and anything else in seconds: 120 gives "2 分钟", 90 gives
   * "90 秒".
   */
  fun limitLabel(): String {
    val sec = opts.maxVideoSeconds
    return if (sec % 60 == 0) "${sec / 60} 分钟" else "$sec 秒"
  }

  /**
   * Returns false after showing a dialog. With editing allowed, the dialog's OK opens the trimmer.
   * A limit of 0 or less disables that check. Example: with a 60 s limit, a 60.4 s clip passes and
   * a 60.6 s clip is blocked.
   */
  fun videoAllowed(m: PMedia): Boolean {
    if (!m.isVideo) return true
    val limitMs = opts.maxVideoSeconds * 1000L
    if (limitMs > 0 && m.effectiveDuration() > limitMs + 500) {
      // 超出时长上限（允许 500ms 误差）
      if (opts.allowEdit) confirm("视频时长超过 ${limitLabel()}，可编辑裁剪后发送", "编辑", "取消") {
        openVideoEditor(m)
      } else confirm("视频时长超过 ${limitLabel()}，暂不支持发送", "我知道了", null, null)
      return false
    }
    if (opts.maxVideoBytes > 0 && m.effectiveSize() > opts.maxVideoBytes) {
      // 文件过大时直接阻断，不显示编辑入口。
      confirm("视频文件过大，暂不支持发送", "我知道了", null, null)
      return false
    }
    return true
  }

  // ---------- 选择逻辑 ----------
  fun onCheckTap(m: PMedia) {
    // Check taps are ignored while busy.
    if (busy) return
    toggle(m)
  }

  /**
   * Returns true only when the item was newly added. The checks run in order: an already selected
   * item is removed; a full selection shows the limit toast; a video that fails videoAllowed is
   * rejected with a dialog. For example, with max 9 and 9 selected, tapping a selected item
   * removes it, while tapping any other shows the toast.
   */
  fun toggle(m: PMedia): Boolean {
    val i = selected.indexOf(m)
    if (i >= 0) { selected.removeAt(i); onSelectionChanged(null); return false }
    if (selected.size >= opts.max) { toast(limitText()); return false }
    if (!videoAllowed(m)) return false
    selected.add(m)
    onSelectionChanged(m)
    return true
  }

  /**
   * Only attached cells are repainted here; the rest refresh when the adapter attaches them.
   * `true` goes only to the cell holding the exact instance just added.
   */
  fun onSelectionChanged(added: PMedia?) {
    for (i in 0 until grid.childCount) {
      val cell = grid.getChildAt(i)
      if (cell is GridCell) cell.refreshState(added != null && cell.media === added)
    }
    refreshBars()
    try { preview?.onSelectionChanged(added) } catch (_: Throwable) {}
  }

  /**
   * In multi mode the count is appended in parentheses, so 3 selected shows sendText(3). Single
   * mode always shows the bare text.
   */
  fun sendLabel(): String =
    if (selected.isNotEmpty() && !opts.single) "${opts.sendText}(${selected.size})" else opts.sendText

  // 与 videoAllowed 相同的时长/大小判断，但不弹出对话框。
  fun quickAllowed(m: PMedia): Boolean {
    if (!m.isVideo) return true
    val limitMs = opts.maxVideoSeconds * 1000L
    if (limitMs > 0 && m.effectiveDuration() > limitMs + 500) return false
    if (opts.maxVideoBytes > 0 && m.effectiveSize() > opts.maxVideoBytes) return false
    return true
  }

  // ---------- 网格拖拽选择 ----------
  fun dragSelectEnabled(): Boolean =
    !opts.single && !busy && !finished && preview == null && sheet == null && loaded

  /**
   * The grid fills the overlay, so these padding-based bounds use the same coordinates as
   * cellRect. The top bound includes the banner height while it is shown.
   */
  fun gridTop(): Int = grid.paddingTop

  fun gridBottom(): Int = grid.height - grid.paddingBottom

  // 拖拽换位只改已选列表顺序。
  fun moveSelected(from: Int, to: Int) {
    // Out-of-range or equal indices are ignored. For example, [A,B,C] moved from 0 to 2 removes A
    // to give [B,C] and then inserts it at 2, giving [B,C,A]. Nothing is repainted here;
    // onSelectionReordered does that.
    if (from < 0 || to < 0 || from >= selected.size || to >= selected.size || from == to) return
    val item = selected.removeAt(from)
    selected.add(to, item)
  }

  fun onSelectionReordered() {
    for (i in 0 until grid.childCount) {
      val cell = grid.getChildAt(i)
      if (cell is GridCell) cell.refreshState(false)
    }
    refreshBars()
  }

  /**
   * Only attached children are searched, so an item scrolled off screen returns null.
   */
  internal fun gridCellFor(m: PMedia): GridCell? {
    for (i in 0 until grid.childCount) {
      val cell = grid.getChildAt(i)
      if (cell is GridCell && cell.media === m) return cell
    }
    return null
  }

  // ---------- 预览 / 编辑详情页共用（放大 / 收缩动画、隐藏网格 item）----------
  // Picker 顶层窗口坐标系下，网格中媒体 [m] 对应的缩略图矩形。
  fun cellRect(m: PMedia, out: RectF): Boolean {
    // The rect comes from the difference of the cell's and the overlay's window positions. A cell
    // at window (300,500) with the overlay at (0,0) gives left 300, top 500.
    val cell = gridCellFor(m) ?: return false
    if (cell.width <= 0 || cell.height <= 0) return false
    val a = IntArray(2)
    val b = IntArray(2)
    cell.getLocationInWindow(a)
    getLocationInWindow(b)
    val left = (a[0] - b[0]).toFloat()
    val top = (a[1] - b[1]).toFloat()
    out.set(left, top, left + cell.width, top + cell.height)
    // 完全滚出可见区则视为不可见。
    if (out.bottom <= gridTop() + dpx(activity, 8f) ||
        out.top >= gridBottom() - dpx(activity, 8f)) return false
    return true
  }

  /**
   * Changes only alpha, so layout is untouched. A cell that is detached when this is called is not
   * found and keeps its current alpha.
   */
  fun setCellHidden(m: PMedia, hidden: Boolean) {
    val cell = gridCellFor(m) ?: return
    cell.alpha = if (hidden) 0f else 1f
  }

  // 把网格中媒体 [m] 滚进可见区。
  fun revealInGrid(m: PMedia) {
    val pos = shown.indexOf(m)
    if (pos < 0) return
    val rect = RectF()
    if (cellRect(m, rect) && rect.top >= gridTop() && rect.bottom <= gridBottom()) return
    val gm = grid.layoutManager as? GridLayoutManager ?: return
    // 把目标放在可视中部。
    val offset = Math.max(0, gridBottom() - gridTop()) / 2 - thumbPx / 2
    gm.scrollToPositionWithOffset(pos, Math.max(0, offset))
  }

  // ---------- 原图 ----------
  fun originalLabel(): String {
    if (!original || selected.isEmpty()) return "原图"
    var sum = 0L
    for (m in selected) sum += m.effectiveSize()
    return "原图(共 ${fmtSize(sum)})"
  }

  fun toggleOriginal() { original = !original; refreshBars() }

  /**
   * Rebuilds the button states from the selection count and forwards the refresh to an open
   * preview, so both sets of bars agree.
   */
  fun refreshBars() {
    val n = selected.size
    previewBtn.isEnabled = n > 0
    previewBtn.alpha = if (n > 0) 1f else 0.4f
    sendBtn.text = sendLabel()
    sendBtn.isEnabled = n > 0
    sendBtn.background = roundBg(if (n > 0) PK.GREEN else PK.DISABLED, dpx(activity, 4f))
    sendBtn.setTextColor(if (n > 0) Color.WHITE else PK.TEXT2)
    originalToggle.set(original, originalLabel())
    try { preview?.refreshBars() } catch (_: Throwable) {}
  }

  // ---------- 相册列表 ----------
  private fun toggleAlbums() {
    // Tapping again closes the sheet; `sheet` stays set until onSheetClosed clears it. An empty
    // album list, as after a denial, opens nothing.
    if (sheet != null) { sheet?.close(); return }
    if (albums.isEmpty()) return
    val s = AlbumSheet(this)
    sheet = s
    // 放在 topBar 之下、网格之上
    val topIndex = indexOfChild(topBar)
    addView(s, topIndex, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
      topMargin = topH
    })
    s.rebuild(albums, albumId)
    s.open()
    titleArrow.animate().rotation(180f).setDuration(220).start()
  }

  fun onSheetClosed() { sheet = null; titleArrow.animate().rotation(0f).setDuration(220).start() }

  /**
   * An unknown id is ignored. A valid one replaces the shown list and scrolls back to the first
   * cell.
   */
  fun selectAlbum(id: String) {
    val a = albums.lastOrNull { it.id == id } ?: return
    albumId = a.id
    shown = a.items
    titleText.text = a.name
    adapter.notifyDataSetChanged()
    grid.scrollToPosition(0)
    emptyBox.visibility = if (shown.isNotEmpty()) View.GONE else View.VISIBLE
  }

  // ---------- 预览 / 编辑入口 ----------
  fun openPreviewFromGrid(m: PMedia) {
    if (busy) return
    val index = shown.indexOf(m)
    if (index < 0) return
    // 缩略图已缓存且格子可见时，从格子位置放大入场。
    val rect = RectF()
    val thumb = thumbs.cached(m)
    val hasOrigin = thumb != null && cellRect(m, rect)
    openPreview(ArrayList(shown), index, false, if (hasOrigin) rect else null, if (hasOrigin) thumb else null)
  }

  fun openPreview(list: ArrayList<PMedia>, index: Int, selectedOnly: Boolean,
                  from: RectF? = null, bmp: Bitmap? = null) {
    // Only one preview exists at a time. The index is clamped, so 5 in a list of 3 becomes 2 and
    // -1 becomes 0.
    if (preview != null || list.isEmpty()) return
    val pv = PreviewView(this, list, Math.max(0, Math.min(list.size - 1, index)), selectedOnly)
    preview = pv
    addView(pv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    pv.open(from, bmp)
  }

  fun onPreviewClosed() {
    preview = null
    // The preview may have changed the selection or the original toggle, so cells and bars are
    // refreshed once it is gone.
    onSelectionChanged(null)   // 同步可能修改过的原图开关与选中状态
  }

  fun openImageEditor(m: PMedia) {
    if (m.isVideo || !opts.allowEdit) return
    // Only a GIF without a saved edit asks first; re-editing an already edited GIF opens directly.
    if (m.isGif() && m.editedPath == null) {
      confirm("编辑后将保存为静态图片", "继续编辑", "取消") { guard { openImageEditor0(m) } }
    } else openImageEditor0(m)
  }

  private fun openImageEditor0(m: PMedia) {
    val editor = ImageEditorView(this, m) { path, w, h, size ->
      guard { onImageEdited(m, path, w, h, size) }
    }
    addView(editor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    editor.open()
  }

  /**
   * A null path means the editor closed without saving, yet afterEdit still runs. A saved edit
   * replaces the previous edited file and increments editVersion.
   */
  private fun onImageEdited(m: PMedia, path: String?, w: Int, h: Int, size: Long) {
    if (path != null) {
      // 旧编辑结果不属于原始素材，被覆盖时删除。
      val old = m.editedPath
      if (old != null && old != path) { try { File(old).delete() } catch (_: Throwable) {} }
      m.editedPath = path
      m.editedWidth = w
      m.editedHeight = h
      m.editedSize = size
      m.editVersion += 1
    }
    afterEdit(m)
  }

  fun openVideoEditor(m: PMedia) {
    // Ignored for images, when editing is disabled, or while a trimmer is already open. Preview
    // playback is paused first.
    if (!m.isVideo || trimmer != null || !opts.allowEdit) return
    try { preview?.pauseVideo() } catch (_: Throwable) {}
    val vt = VideoTrimView(this, m) { saved ->
      guard {
        trimmer = null
        if (saved) { afterEdit(m) }
      }
    }
    trimmer = vt
    addView(vt, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    vt.open()
  }

  fun onTrimmerClosed() { trimmer = null }

  /**
   * The edited cell is rebound, and an edit counts as choosing the item. Single mode clears the
   * previous choice first. The max and video limits still apply, so a trim that brings a clip
   * within the limit lets it be selected. An already selected item only refreshes.
   */
  private fun afterEdit(m: PMedia) {
    val gridPos = shown.indexOf(m)
    if (gridPos >= 0) adapter.notifyItemChanged(gridPos)
    // 编辑视为确认选择该项
    if (!selected.contains(m)) {
      if (opts.single) selected.clear()
      if (selected.size >= opts.max) { toast(limitText()) }
      else if (videoAllowed(m)) {
        selected.add(m)
        onSelectionChanged(m)
      }
    } else {
      onSelectionChanged(null)
    }
    try { preview?.onItemEdited(m) } catch (_: Throwable) {}
  }

  // ---------- 发送 / 导出 ----------
  fun send(current: PMedia?) {
    if (busy || finished) return
    if (opts.single && current != null) {
      val single = selected.size == 1 && selected[0] === current
      if (!single) {
        // 单选：先清空，再把当前预览项按校验选中
        selected.clear()
        if (!toggle(current)) { onSelectionChanged(null); return }
      }
    } else if (selected.isEmpty() && current != null) {
      if (!toggle(current)) return     // 校验失败（如视频超时长且无编辑入口）
    }
    if (selected.isEmpty()) return

    // A snapshot is taken so selection changes during export cannot alter the list. Each item is
    // exported in order on the pool, and a failure leaves null at its index so finishSend can
    // number it.
    val snapshot = ArrayList(selected)
    busy = true
    showHud("正在处理 1/${snapshot.size}", null)
    try {
      io.execute {
        val outs = ArrayList<JSONObject?>()
        // If no output directory can be obtained, every item yields null and the send ends with
        // ERROR.
        val dir = try { outDir() } catch (_: Throwable) { null }
        for (i in snapshot.indices) {
          main.post { updateHud("正在处理 ${i + 1}/${snapshot.size}") }
          var result: JSONObject? = null
          if (dir != null) {
            try { result = Exporter.export(activity, snapshot[i], dir, i) } catch (_: Throwable) { result = null }
          }
          outs.add(result)
        }
        main.post { guard { finishSend(outs) } }
      }
    } catch (t: Throwable) {
      busy = false
      hideHud()
      finish(RNPicker.fail("ERROR", t.message ?: "文件处理失败"))
    }
  }

  /**
   * Example: with 3 items where the second fails, the payload holds 2 items, the toast names item
   * 2, and finish runs 1300 ms later so the toast stays visible. busy stays set meanwhile and
   * blocks input. If every item fails, busy is cleared and the picker ends with ERROR.
   */
  private fun finishSend(results: ArrayList<JSONObject?>) {
    hideHud()
    val items = JSONArray()
    val failed = ArrayList<Int>()
    for (i in results.indices) {
      if (results[i] != null) items.put(results[i]) else failed.add(i + 1)
    }
    if (items.length() == 0) {
      busy = false
      finish(RNPicker.fail("ERROR", "文件处理失败"))
      return
    }
    val payload = JSONObject()
      .put("ok", true)
      .put("original", original)
      .put("items", items)
      .toString()
    if (failed.isEmpty()) {
      finish(payload)
    } else {
      toast("第 ${failed.joinToString("、")} 个文件处理失败，已跳过")
      main.postDelayed({ finish(payload) }, 1300)
    }
  }

  // ---------- toast / hud ----------
  fun toast(msg: String) {
    val tv = toastView ?: makeText(activity, "", 14f, Color.WHITE, false).also {
      it.background = roundBg(Color.argb(225, 40, 42, 48), dpx(activity, 8f))
      it.setPadding(dpi(activity, 18f), dpi(activity, 12f), dpi(activity, 18f), dpi(activity, 12f))
      it.maxWidth = (resources.displayMetrics.widthPixels * 0.78f).toInt()
      it.setLineSpacing(dpx(activity, 3f), 1f)
      addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
      toastView = it
    }
    tv.text = msg
    tv.bringToFront()
    tv.animate().cancel()
    tv.alpha = 0f
    tv.animate().alpha(1f).setDuration(150).start()
    main.removeCallbacks(hideToast)
    main.postDelayed(hideToast, 1800)
  }

  // 全屏遮罩加载态。传入 onCancel 时显示“取消”按钮。
  fun showHud(text: String, onCancel: (() -> Unit)? = null) {
    var mask = hudMask
    if (mask == null) {
      mask = FrameLayout(activity)
      mask.isClickable = true
      val box = LinearLayout(activity)
      box.orientation = LinearLayout.VERTICAL
      box.gravity = Gravity.CENTER
      box.minimumWidth = dpi(activity, 132f)
      box.background = roundBg(Color.argb(230, 34, 36, 42), dpx(activity, 12f))
      box.setPadding(dpi(activity, 20f), dpi(activity, 20f), dpi(activity, 20f), dpi(activity, 18f))
      val spinner = ProgressBar(activity)
      spinner.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
      box.addView(spinner, LinearLayout.LayoutParams(dpi(activity, 36f), dpi(activity, 36f)))
      val label = makeText(activity, "", 14f, Color.WHITE, false)
      box.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dpi(activity, 12f)
      })
      val cancelBtn = makeText(activity, "取消", 14f, Color.WHITE, false)
      cancelBtn.background = roundBg(Color.argb(46, 255, 255, 255), dpx(activity, 14f))
      cancelBtn.setPadding(dpi(activity, 22f), 0, dpi(activity, 22f), 0)
      box.addView(cancelBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpi(activity, 30f)).apply {
        topMargin = dpi(activity, 14f)
      })
      cancelBtn.setOnClickListener {
        guard {
          val fn = hudCancelFn
          hudCancelFn = null
          cancelBtn.isEnabled = false
          cancelBtn.alpha = 0.5f
          hudText?.text = "正在取消…"
          fn?.invoke()
        }
      }
      mask.addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
      addView(mask, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      hudMask = mask
      hudText = label
      hudCancel = cancelBtn
    }
    hudText?.text = text
    hudCancelFn = onCancel
    hudCancel?.let {
      it.visibility = if (onCancel != null) View.VISIBLE else View.GONE
      it.isEnabled = true
      it.alpha = 1f
    }
    mask.visibility = View.VISIBLE
    mask.bringToFront()
  }

  fun updateHud(text: String) {
    // 取消期间保留“正在取消”，避免旧进度消息覆盖。
    val cancelBtn = hudCancel
    // The text is updated unless a cancel is in progress. Normal progress has an enabled button
    // and updates. After a cancel tap the button is disabled and the callback is null, so "正在取消…"
    // stays.
    if (cancelBtn == null || cancelBtn.isEnabled || hudCancelFn != null) hudText?.text = text
  }

  /**
   * Clearing the callback here stops cancelHudIfPossible from acting on a hidden HUD.
   */
  fun hideHud() {
    hudCancelFn = null
    hudMask?.visibility = View.GONE
  }

  /** 显示原生 HUD 时触发取消按钮，供系统返回复用。 */
  fun cancelHudIfPossible(): Boolean {
    if (hudCancelFn == null) return false
    val mask = hudMask ?: return false
    if (mask.visibility != View.VISIBLE) return false
    hudCancel?.performClick()
    return true
  }

  // ---------- 对话框 ----------
  fun confirm(message: String, okText: String, cancelText: String?, onOk: (() -> Unit)?) {
    PDialog(this, message, okText, cancelText, onOk).show()
  }

  // ---------- 网格适配器 ----------
  internal inner class GridAdapter : RecyclerView.Adapter<CellHolder>() {
    override fun getItemCount(): Int = shown.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
      CellHolder(GridCell(activity, this@PickerOverlay))
    override fun onBindViewHolder(holder: CellHolder, position: Int) {
      if (position < 0 || position >= shown.size) return
      try { holder.cell.bind(shown[position]) } catch (_: Throwable) {}
    }
    /**
     * Selection may have changed while a holder was detached, so its state is refreshed on every
     * attach.
     */
    override fun onViewAttachedToWindow(holder: CellHolder) {
      try { holder.cell.refreshState(false) } catch (_: Throwable) {}
    }
  }

  /**
   * REQ is passed to requestPermissions. The strings are the permission names passed to
   * checkSelfPermission and requestPermissions.
   */
  companion object {
    const val REQ = 7391
    const val P_IMAGES = "android.permission.READ_MEDIA_IMAGES"
    const val P_VIDEO = "android.permission.READ_MEDIA_VIDEO"
    // Android 14+ 的“选定照片访问”权限
    const val P_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
  }
}
