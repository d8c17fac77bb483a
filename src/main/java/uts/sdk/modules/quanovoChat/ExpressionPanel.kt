/*
 * Builds an emoji keyboard: an 8-column RecyclerView over cells, a floating delete key and, when
 * tabs is set, a tab bar plus a 5-column sticker grid that is built on first use and slides in
 * beside it. A hold of 350 ms on a face opens a preview card that follows the finger, handled by
 * the grid's item-touch listener. A horizontal drag in the panel slides between pages and settles
 * through showStickers. The sticker page reaches the host only through onSticker events, and the
 * host replies with setStickers; stickerWaiting, stickerMore and stickerError gate automatic
 * paging.
 */
package uts.sdk.modules.quanovoChat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 表情键盘面板：原生 RecyclerView 网格，8 列；
 * 「最近使用」与「所有表情」各用整行标题分隔。
 */
class ExpressionPanel(
  ctx: Context, val theme: ChatTheme, private val bottomInset: Int,
  private val onPick: (String) -> Unit, private val onDelete: () -> Unit,
  // tabs 开启后顶部多一行切换（表情 / 我的表情），
  // 我的表情由 onSticker("stickersOpen") → setStickers 供入。
  tabs: Boolean = false,
  private val onSticker: (String, String) -> Unit = { _, _ -> }
) : FrameLayout(ctx) {

  // A titled Head spans a full row, an empty Head is a one-column blank that pads the recent row,
  // and a Face holds an emoji token.
  private sealed class Cell {
    class Head(val text: String) : Cell()
    class Face(val token: String) : Cell()
  }

  // The span lookup and adapter index this list directly, so it must be fully rebuilt before the
  // adapter is notified.
  private val cells = ArrayList<Cell>()
  // 长按预览：小悬浮卡跟随手指，松手消失；手势由 RecyclerView 的 OnItemTouchListener 处理。
  private val pressHandler = Handler(Looper.getMainLooper())
  // Touch-down point of the current press; pressRun previews whatever face lies under it.
  private var pressX = 0f
  private var pressY = 0f
  // Set only after pressRun finds a face; while it is true the item-touch listener takes the whole
  // gesture.
  private var previewing = false
  private var previewCard: LinearLayout? = null
  private var previewImage: ImageView? = null
  private var previewName: TextView? = null
  // Token now shown in the card; cleared on hide so the next preview reloads the image and name.
  private var previewToken = ""
  private val slop by lazy { ViewConfiguration.get(context).scaledTouchSlop }
  // Runs 350 ms after touch-down unless cancelled; blocking parent interception keeps the hold
  // from turning into a scroll.
  private val pressRun = Runnable {
    if (showFacePreview(pressX, pressY)) {
      previewing = true
      grid.parent?.requestDisallowInterceptTouchEvent(true)
    }
  }

  private lateinit var grid: RecyclerView
  // Horizontal paging works only when the tab bar was built.
  private var tabsOn = false
  // The settled page, set by showStickers and read when a drag starts and when paging.
  var onStickers = false
    private set
  // 横向切换：表情/我的表情两页靠手势平移（松手后 ValueAnimator 落定），del 同步平移。
  private var stickerGrid: RecyclerView? = null
  private val tabViews = ArrayList<ImageView>()
  // Height reserved above both grids for the tab row; it stays 0 without tabs, and a drag must
  // start below it.
  private var tabTop = 0
  private var dragging = false
  // Page (0 or 1) that the drag began on.
  private var dragFrom = 0f
  private var downX = 0f
  private var downY = 0f
  // Velocity tracker for fling detection; recycled and replaced on each touch-down.
  private var velocity: VelocityTracker? = null
  private lateinit var del: View

  // Only dims the key to 0.4 alpha; clicks still reach onDelete.
  fun setDeleteEnabled(on: Boolean) { del.alpha = if (on) 1f else 0.4f }
  private class CellHolder(v: View) : RecyclerView.ViewHolder(v)
  // One sticker from setStickers; key is the image cache key, and fallback is an alternate source.
  private class Sticker(val id: String, val url: String, val available: Boolean, val key: String, val fallback: String)
  private val stickers = ArrayList<Sticker>()
  // True when the host reported more pages; a non-empty stickerError halts paging until the footer
  // is tapped.
  private var stickerMore = false
  private var stickerWaiting = true   // 初始即首页请求中
  private var stickerError = ""
  private class StickerCellHolder(v: View) : RecyclerView.ViewHolder(v)
  init {
    setBackgroundColor(if (theme.dark) theme.surface else Color.rgb(237, 237, 237))  // 浅色 = #ededed
    if (ChatExpressions.recent.isNotEmpty()) {
      cells.add(Cell.Head("最近使用"))
      ChatExpressions.recent.forEach { cells.add(Cell.Face(it)) }
      // Blanks needed to finish the last recent row: 10 recent gives (8 − 2) % 8 = 6, and 8 recent
      // gives 0 because the outer % 8 turns 8 into 0.
      val padN = (8 - ChatExpressions.recent.size % 8) % 8
      repeat(padN) { cells.add(Cell.Head("")) }
    }
    cells.add(Cell.Head("所有表情"))
    ChatExpressions.items.forEach { cells.add(Cell.Face(it.token)) }

    grid = RecyclerView(ctx)
    val layout = GridLayoutManager(ctx, 8)
    layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      // Titled heads span all 8 columns; blank heads and faces take one each.
      override fun getSpanSize(p: Int) = if (cells[p] is Cell.Head) if ((cells[p] as Cell.Head).text.isEmpty()) 1 else 8 else 1
    }
    grid.layoutManager = layout
    /**
     * The 64 bottom padding exceeds the delete key's 16 margin plus its 40 height, so with
     * clipToPadding off the last rows can scroll clear of the key.
     */
    grid.setPadding(ctx.dp(8f), 0, ctx.dp(8f), ctx.dp(64f) + bottomInset)
    grid.clipToPadding = false
    grid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = cells.size
      // Type 0 covers every Head, titled or blank; type 1 is a Face.
      override fun getItemViewType(p: Int) = if (cells[p] is Cell.Head) 0 else 1
      override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val v: View = if (type == 0) TextView(ctx).apply {
          textSize = 13f; setTextColor(theme.ink2); gravity = Gravity.CENTER_VERTICAL
          setPadding(ctx.dp(8f), 0, 0, 0); layoutParams = RecyclerView.LayoutParams(-1, ctx.dp(38f))
        } else ImageView(ctx).apply {
          // 整格可点（CENTER = 居中不拉伸）
          scaleType = ImageView.ScaleType.CENTER
          layoutParams = RecyclerView.LayoutParams(-1, ctx.dp(44f))
        }
        return CellHolder(v)
      }
      override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
        val c = cells[p]
        if (c is Cell.Head) (h.itemView as TextView).text = c.text
        else if (c is Cell.Face) {
          // 小表情缩放到 30dp，格内居中
          (h.itemView as ImageView).setImageBitmap(ChatExpressions.bitmap(c.token, ctx.dp(30f)))
          h.itemView.contentDescription = c.token
          h.itemView.setOnClickListener { onPick(c.token) }
          // 长按预览由 attachFacePreview 在 RecyclerView 上统一处理。
        }
      }
    }
    if (tabs) {
      tabsOn = true
      // 顶部切换行：笑脸（表情）/心形（我的表情）两枚图标按钮
      // + 右侧「表情管理」（点击 onSticker("stickerAdd")）。
      tabTop = ctx.dp(66f)   // 切换行 52 + 分隔线 + 拖动条
      val bar = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(ctx.dp(10f), 0, 0, 0)
      }
      listOf("circle-smile", "tab-heart").forEachIndexed { i, name ->
        val btn = ImageView(ctx).apply {
          setImageDrawable(LineIcon(name, theme.ink, ctx.dp(24f), ctx.dp(1.4f).toFloat()))
          scaleType = ImageView.ScaleType.CENTER
          contentDescription = if (i == 0) "表情" else "我的表情"
          // Tapping the tab that is already active does nothing; tapping tab 1 also requests the
          // sticker list.
          setOnClickListener { if (onStickers != (i == 1)) showStickers(i == 1, true) }
        }
        tabViews.add(btn)
        bar.addView(btn, LinearLayout.LayoutParams(ctx.dp(44f), ctx.dp(40f)).apply { rightMargin = ctx.dp(6f) })
      }
      // Tab 0 starts highlighted because the panel opens on the emoji page.
      tabViews[0].background = rounded(if (theme.dark) Color.argb(30, 255, 255, 255) else Color.WHITE, ctx.dp(8f))
      // A weighted spacer pushes the manage button to the right edge.
      bar.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
      bar.addView(TextView(ctx).apply {
        text = "表情管理"; setTextColor(theme.ink2); textSize = 14f; gravity = Gravity.CENTER
        setPadding(ctx.dp(14f), 0, ctx.dp(14f), 0); setOnClickListener { onSticker("stickerAdd", "") }
      }, LinearLayout.LayoutParams(-2, ctx.dp(40f)))
      if (!theme.dark) bar.setBackgroundColor(Color.rgb(247, 247, 247))
      addView(bar, LayoutParams(-1, ctx.dp(52f)))
      addView(View(ctx).apply { setBackgroundColor(theme.line) },
        LayoutParams(-1, max(1, ctx.dp(0.5f))).apply { topMargin = ctx.dp(52f) })
      addView(View(ctx).apply {
        background = rounded(if (theme.dark) Color.argb(60, 255, 255, 255) else Color.rgb(200, 200, 200), ctx.dp(2f))
      }, LayoutParams(ctx.dp(32f), ctx.dp(4f), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = ctx.dp(58f) })
    }
    /**
     * The grid sits below the tab row through tabTop and is added before del, so the delete key
     * draws over it.
     */
    addView(grid, LayoutParams(-1, -1).apply { topMargin = tabTop })
    attachFacePreview()

    del = DeleteIcon(ctx, this).apply {
      // 删除键；不可用时由 setDeleteEnabled 变淡。
      background = rounded(if (theme.dark) theme.bg else Color.WHITE, ctx.dp(6f))
      setOnClickListener { onDelete() }
    }
    addView(del, LayoutParams(ctx.dp(54f), ctx.dp(40f), Gravity.END or Gravity.BOTTOM).apply {
      rightMargin = ctx.dp(16f); bottomMargin = ctx.dp(16f) + bottomInset
    })
  }

  /** 表情格长按：附近弹小悬浮卡（跟随手指），松手消失。
   *  onInterceptTouchEvent 侦测长按（350ms），预览中拦截整段触摸。 */
  private fun attachFacePreview() {
    // Moving farther than this before 350 ms cancels the preview.
    val slop = ViewConfiguration.get(context).scaledTouchSlop
    grid.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
      override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
          MotionEvent.ACTION_DOWN -> { pressX = e.x; pressY = e.y; pressHandler.postDelayed(pressRun, 350) }
          MotionEvent.ACTION_MOVE -> if (!previewing &&
            (abs(e.x - pressX) > slop || abs(e.y - pressY) > slop)) pressHandler.removeCallbacks(pressRun)
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            pressHandler.removeCallbacks(pressRun)
            // Handles a release that arrives before any move after the preview began: the card is
            // hidden and the release is claimed, so the face is not clicked.
            if (previewing) { hideFacePreview(); return true }
          }
        }
        return previewing   // 预览中拦截整段触摸，后续事件交给 onTouchEvent
      }
      override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
          // Reached after interception began: each move retargets the card, and release hides it.
          MotionEvent.ACTION_MOVE -> showFacePreview(e.x, e.y)   // 跟随手指
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hideFacePreview()
        }
      }
    })
  }

  /** 长按点下表情：定位/复用悬浮卡并跟手定位。返回是否命中表情格。 */
  private fun showFacePreview(x: Float, y: Float): Boolean {
    // Null when no child is under the point, for example over padding.
    val item = grid.findChildViewUnder(x, y) ?: return false
    val pos = grid.getChildAdapterPosition(item)
    // NO_POSITION and Head cells both end in false through getOrNull and the safe cast.
    val token = (cells.getOrNull(pos) as? Cell.Face)?.token ?: return false
    // 悬浮卡：表情图 + 名称（去掉方括号），跟随手指定位。
    val card = previewCard ?: LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
      setPadding(0, context.dp(10f), 0, context.dp(6f))
      background = rounded(if (theme.dark) theme.surface else Color.WHITE, context.dp(10f))
      elevation = context.dp(6f).toFloat()
      addView(ImageView(context).also { previewImage = it; it.scaleType = ImageView.ScaleType.FIT_CENTER },
        LinearLayout.LayoutParams(context.dp(44f), context.dp(44f)))
      addView(TextView(context).also {
        previewName = it; it.textSize = 12f; it.setTextColor(theme.ink2)
        it.gravity = Gravity.CENTER; it.maxLines = 1
      }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(4f) })
      // Added to the panel rather than the grid, so its translation is in panel coordinates.
      this@ExpressionPanel.addView(this, FrameLayout.LayoutParams(context.dp(66f), context.dp(88f)))
      previewCard = this
    }
    if (token != previewToken) {
      previewToken = token
      previewImage?.setImageBitmap(ChatExpressions.bitmap(token, context.dp(44f)))
      previewName?.text = token.trim('[', ']')
      // pressRun calls this before setting previewing, so the first card appears silently and only
      // later changes of face tick.
      if (previewing) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)   // 选中变化时轻震
    }
    val w = context.dp(66f); val h = context.dp(88f)
    // item.left is relative to the grid, so grid.left is added to get the centre in panel space.
    val cx = grid.left + item.left + item.width / 2f
    // The card is centred on the face and clamped. With card width 66, margin 4 and panel width
    // 400, a face at 20 gives −13, raised to 4, and a face at 390 gives 357, lowered to 330.
    card.translationX = max(context.dp(4f).toFloat(), min((width - w - context.dp(4f)).toFloat(), cx - w / 2f))
    // The card's bottom overlaps the top of the face by 6; the clamp at 0 keeps a top-row preview
    // from rising above the panel.
    card.translationY = max(0f, (grid.top + item.top - h).toFloat() + context.dp(6f))
    card.visibility = View.VISIBLE
    return true
  }
  private fun hideFacePreview() {
    // Ends preview mode, so the item-touch listener stops intercepting on the next gesture.
    previewing = false
    previewToken = ""
    previewCard?.visibility = View.GONE
  }

  /** 切换 表情/我的表情 页；notify 时请求表情列表（stickersOpen）。 */
  fun showStickers(on: Boolean, notify: Boolean = true) {
    onStickers = on
    tabViews.forEachIndexed { i, v ->
      v.background = if (i == 1 == on) rounded(if (theme.dark) Color.argb(30, 255, 255, 255) else Color.WHITE, context.dp(8f)) else null
    }
    grid.translationX = 0f; del.translationX = 0f; stickerGrid?.translationX = 0f   // 收敛结束值，防亚像素位移
    // Hidden pages are GONE, so only the settled page gets touches.
    grid.visibility = if (on) View.GONE else View.VISIBLE
    del.visibility = if (on) View.GONE else View.VISIBLE
    if (on) {
      ensureStickerGrid().visibility = View.VISIBLE
      // notify is false after a drag, because the drag already sent stickersOpen when it began.
      if (notify) { stickerWaiting = true; onSticker("stickersOpen", "") }
    } else stickerGrid?.visibility = View.GONE
  }
  /** 滑动位移：t 0=表情页 1=我的表情页。 */
  private fun place(t: Float) {
    // At t = 0 the grid and delete key sit at 0 and the sticker grid one width to the right. At t
    // = 1 the grid is one width left and the sticker grid is at 0. At 0.5 half of each page shows.
    val w = width.toFloat()
    grid.translationX = -t * w; del.translationX = -t * w
    stickerGrid?.translationX = (1f - t) * w
  }
  /** 表情区内水平滑动切页：跟手位置 = clamp(起始页 − 水平位移/宽, 0, 1)；
   *  松手时快滑或拖过 0.3 切页，否则回弹。竖滑不拦截。 */
  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    if (!tabsOn) return false
    when (e.actionMasked) {
      // The previous tracker is recycled before a fresh one is obtained for this gesture.
      MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; dragging = false; velocity?.recycle(); velocity = VelocityTracker.obtain().also { v -> v?.addMovement(e) } }
      MotionEvent.ACTION_MOVE -> {
        velocity?.addMovement(e)
        val dx = e.x - downX; val dy = e.y - downY
        // A drag needs a start below the tab row, movement past slop, |dx| over 1.5·|dy| and a
        // direction toward the other page. For example, dx −40 and dy 20 on the emoji page with
        // slop 16 qualifies, since 40 > 30.
        if (downY > tabTop && abs(dx) > slop && abs(dx) > abs(dy) * 1.5f &&
            (dx < 0 && !onStickers || dx > 0 && onStickers)) {
          dragging = true; dragFrom = if (onStickers) 1f else 0f
          // Leaving the emoji page builds the sticker grid if needed and requests its list at
          // once.
          if (!onStickers) { ensureStickerGrid(); stickerWaiting = true; onSticker("stickersOpen", "") }
          // All three views are shown so both pages can slide; showStickers hides the unused page
          // when the drag settles.
          grid.visibility = View.VISIBLE; del.visibility = View.VISIBLE; stickerGrid?.visibility = View.VISIBLE
          // Returning true sends the rest of the gesture to onTouchEvent, and children receive a
          // cancel.
          place(dragFrom); parent?.requestDisallowInterceptTouchEvent(true); return true
        }
      }
    }
    return false
  }
  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (!dragging) return super.onTouchEvent(e)
    velocity?.addMovement(e)
    // max(1, …) avoids dividing by zero before layout.
    val span = max(1, width).toFloat()
    // Start page minus the drag fraction: from page 0 on width 400, dx −120 gives 0.3, and dx −500
    // clamps to 1.
    val pos = (dragFrom - (e.x - downX) / span).coerceIn(0f, 1f)
    when (e.actionMasked) {
      MotionEvent.ACTION_MOVE -> { place(pos); return true }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        dragging = false
        // Units of 1000 give pixels per second, the scale of the ±800 thresholds.
        velocity?.computeCurrentVelocity(1000)
        val vx = velocity?.xVelocity ?: 0f
        // 目标：快滑优先方向；慢拖超过 0.3 切到对侧，否则回弹原页。
        val to = when {
          vx < -800 -> 1f
          vx > 800 -> 0f
          // A drag of exactly 0.3 snaps back, because from 0 a position of 0.3 is not > 0.3.
          abs(pos - dragFrom) > 0.3f -> 1f - dragFrom
          else -> dragFrom
        }
        val anim = ValueAnimator.ofFloat(pos, to)
        // 时长按剩余距离比例，至少 80ms。
        anim.duration = (250L * abs(to - pos)).toLong().coerceAtLeast(80)
        anim.interpolator = DecelerateInterpolator(1.5f)
        anim.addUpdateListener { place(it.animatedValue as Float) }
        anim.addListener(object : AnimatorListenerAdapter() {
          // Settling through showStickers resets the translations and hides the off page, without
          // sending a second request.
          override fun onAnimationEnd(a: Animator) = showStickers(to == 1f, false)
        })
        anim.start()
        return true
      }
    }
    return true
  }
  private fun maybeMoreStickers() {
    val sg = stickerGrid ?: return
    // Pages only while the sticker page is shown, more items exist, no request is pending and no
    // error is set.
    if (!onStickers || !stickerMore || stickerWaiting || stickerError.isNotEmpty()) return
    val lm = sg.layoutManager as GridLayoutManager
    // The count includes the header, add tile and footer. With 20 stickers there are 23 items, so
    // the next page is requested once position 18 is visible.
    if (lm.findLastVisibleItemPosition() >= (sg.adapter?.itemCount ?: 0) - 5) {
      // stickerWaiting stays set until setStickers runs, which stops further scroll events from
      // repeating the request.
      stickerWaiting = true; onSticker("stickersMore", "")
    }
  }
  /** 长按表情弹出预览气泡（默认在表情上方，空间不足时在下方）；提供移到最前/删除操作。 */
  private fun showStickerPreview(s: Sticker, anchor: View) {
    // Only one preview is open at a time.
    closeStickerPreview()
    val decor = ((context as? Activity)?.window?.decorView) as? ViewGroup
      ?: return onSticker("stickerLong", s.id)
    val ctx = context
    // Window coordinates match those of the decor view, where the bubble is placed.
    val loc = IntArray(2); anchor.getLocationInWindow(loc)
    val cx = loc[0] + anchor.width / 2f
    val screenW = decor.width
    val sz = min(ctx.dp(220f), screenW - ctx.dp(32f))   // 预览卡宽度，图片区四周留 10dp
    val imgP = sz - ctx.dp(20f)
    // Card height is the image plus 20 for its margins plus the button row.
    val btnH = ctx.dp(44f); val cardH = imgP + ctx.dp(20f) + btnH
    val tri = ctx.dp(7f)
    // The card goes below when placing it above would leave less than 36 at the top. A sticker at
    // y 200 with cardH 300 gives 200 − 300 − 12 < 36, so below.
    val below = loc[1] - cardH - ctx.dp(12f) < ctx.dp(36f)
    // Centred on the sticker, but kept at least 16 from each screen edge.
    val bx = max(ctx.dp(16f), min(screenW - sz - ctx.dp(16f), (cx - sz / 2f).toInt()))
    val by = if (below) loc[1] + anchor.height + ctx.dp(12f) else loc[1] - cardH - ctx.dp(12f)
    val cardBg = if (theme.dark) Color.rgb(44, 44, 46) else Color.WHITE   // 深色/浅色卡片底
    val mask = FrameLayout(ctx).apply { setBackgroundColor(Color.argb(30, 0, 0, 0)) }
    mask.isClickable = true
    mask.setOnClickListener { closeStickerPreview() }
    mask.alpha = 0f
    val bubble = PreviewBubble(ctx, cardBg, tri, sz, cx, bx, below)
    bubble.isClickable = true   // 阻止点击穿透到遮罩把自己关掉
    bubble.addView(FrameLayout(ctx).apply {
      background = rounded(cardBg, ctx.dp(10f)); elevation = ctx.dp(8f).toFloat()
      val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
      addView(img, FrameLayout.LayoutParams(imgP, imgP).apply { leftMargin = ctx.dp(10f); topMargin = ctx.dp(10f) })
      if (s.available) {
        // 预览图单独缓存键，先用已缓存的小图占位
        val previewKey = s.key + "@preview"
        img.tag = previewKey
        // Shows the stored preview image, or the grid's smaller cached image, while the full-size
        // load runs.
        val cached = ChatImages.cached(previewKey) ?: ChatImages.cached(s.key)
        if (cached != null) ChatGifs.show(img, s.key, cached)
        // Loads url, or fallback when url is empty, at preview size; the result is shown only
        // while the tag still matches.
        ChatImages.load(if (s.url.isNotEmpty()) s.url else s.fallback, imgP, previewKey) { bmp ->
          if (bmp != null && img.tag == previewKey) ChatGifs.show(img, previewKey, bmp)
        }
      } else addView(TextView(ctx).apply { text = "图片已不可用"; setTextColor(theme.ink2); setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f); gravity = Gravity.CENTER },
        FrameLayout.LayoutParams(imgP, imgP).apply { leftMargin = ctx.dp(10f); topMargin = ctx.dp(10f) })
      // 两列按钮：移到最前 | 删除
      addView(View(ctx).apply { setBackgroundColor(if (theme.dark) Color.argb(26, 255, 255, 255) else Color.argb(20, 0, 0, 0)) },
        FrameLayout.LayoutParams(-1, 1).apply { topMargin = ctx.dp(20f) + imgP })
      listOf("移到最前", "删除").forEachIndexed { i, t ->
        addView(TextView(ctx).apply {
          text = t; gravity = Gravity.CENTER; setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
          setTextColor(if (i == 1) theme.danger else theme.ink)
          // Closes the preview, then reports stickerMoveFirst or stickerDelete with the sticker
          // id.
          setOnClickListener { closeStickerPreview(); onSticker(if (i == 0) "stickerMoveFirst" else "stickerDelete", s.id) }
        }, FrameLayout.LayoutParams(sz / 2, btnH).apply { leftMargin = i * sz / 2; topMargin = ctx.dp(20f) + imgP })
      }
    }, FrameLayout.LayoutParams(sz, cardH).apply { topMargin = if (below) tri else 0 })  // 小尾巴指向表情图标
    mask.addView(bubble, FrameLayout.LayoutParams(sz, cardH + tri).apply {
      // The bubble is tri taller than the card. When below, it starts tri above by, so the card
      // lands at by and the tail points up at the sticker.
      leftMargin = bx; topMargin = if (below) by - tri else by })
    decor.addView(mask, ViewGroup.LayoutParams(-1, -1))
    // Kept so closeStickerPreview and detach can remove the mask.
    previewMask = mask
    bubble.scaleX = 0.92f; bubble.scaleY = 0.92f   // 淡入 + 轻微放大落定
    mask.animate().alpha(1f).setDuration(160).start()
    bubble.animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(DecelerateInterpolator()).start()
  }
  private var previewMask: View? = null
  fun closeStickerPreview() {
    // Cleared before the fade, so repeated calls do nothing and a new preview can open while this
    // one fades.
    val m = previewMask ?: return; previewMask = null
    m.animate().alpha(0f).setDuration(140).withEndAction { (m.parent as? ViewGroup)?.removeView(m) }.start()
  }
  // The mask lives in the Activity's decor view rather than this panel, so it must be removed when
  // the panel leaves the window.
  override fun onDetachedFromWindow() { closeStickerPreview(); super.onDetachedFromWindow() }
  // Built on first use and cached; added after the emoji grid with the same tabTop offset.
  private fun ensureStickerGrid(): RecyclerView {
    stickerGrid?.let { return it }
    val ctx = context
    val rv = RecyclerView(ctx)
    val lm = GridLayoutManager(ctx, 5)
    lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      // Position 0 is the header, 1 the add tile, 2 to size+1 the stickers and size+2 the status
      // footer; header and footer span all 5 columns. With 3 stickers that is 0, 1, 2–4 and 5.
      override fun getSpanSize(p: Int) = if (p == 0 || p == stickers.size + 2) 5 else 1
    }
    rv.layoutManager = lm
    rv.setPadding(ctx.dp(9f), ctx.dp(4f), ctx.dp(9f), ctx.dp(16f) + bottomInset)
    rv.clipToPadding = false
    val cellH = ctx.dp(66f); val imgP = ctx.dp(56f)  // 小表情 56 居中
    rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      // The +3 covers the header, add tile and footer, so all three appear even with no stickers.
      override fun getItemCount() = stickers.size + 3
      override fun getItemViewType(p: Int) = when (p) { 0 -> 0; 1 -> 1; stickers.size + 2 -> 3; else -> 2 }
      override fun onCreateViewHolder(parent: ViewGroup, t: Int): RecyclerView.ViewHolder {
        val v: View = when (t) {
          1 -> FrameLayout(ctx).apply {
            addView(View(ctx).apply {    // 虚线圆角框 + 加号
              background = GradientDrawable().apply {
                cornerRadius = ctx.dp(6f).toFloat()
                // Dash 5 and gap 3 make the border dashed; the stroke width is at least 1.
                setStroke(max(1, ctx.dp(1f)), theme.ink, ctx.dp(5f).toFloat(), ctx.dp(3f).toFloat())
              }
            }, FrameLayout.LayoutParams(imgP, imgP, Gravity.CENTER))
            addView(ImageView(ctx).apply { setImageDrawable(LineIcon("plus", theme.ink, ctx.dp(24f), ctx.dp(1.1f).toFloat())); scaleType = ImageView.ScaleType.CENTER }, FrameLayout.LayoutParams(imgP, imgP, Gravity.CENTER))
            layoutParams = RecyclerView.LayoutParams(-1, cellH)
            setOnClickListener { onSticker("stickerAdd", "") }
          }
          0, 3 -> TextView(ctx).apply {
            textSize = if (t == 0) 14f else 13f; setTextColor(theme.ink2)
            gravity = if (t == 0) Gravity.CENTER_VERTICAL else Gravity.CENTER
            setPadding(if (t == 0) ctx.dp(6f) else 0, 0, 0, 0)
            layoutParams = RecyclerView.LayoutParams(-1, if (t == 0) ctx.dp(38f) else ctx.dp(56f))
          }
          else -> FrameLayout(ctx).apply {
            addView(ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, FrameLayout.LayoutParams(imgP, imgP, Gravity.CENTER))
            // 失效占位与图片同为 56dp 方块
            addView(TextView(ctx).apply { text = "已失效"; textSize = 12f; setTextColor(theme.ink2); gravity = Gravity.CENTER; background = rounded(if (theme.dark) Color.argb(20, 255, 255, 255) else Color.rgb(226, 226, 226), ctx.dp(6f)) }, FrameLayout.LayoutParams(imgP, imgP, Gravity.CENTER))
            layoutParams = RecyclerView.LayoutParams(-1, cellH)
          }
        }
        return StickerCellHolder(v)
      }
      override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
        when (getItemViewType(p)) {
          0 -> (h.itemView as TextView).text = "添加的单个表情"
          2 -> {
            // Sticker items start at position 2.
            val s = stickers[p - 2]
            val frame = h.itemView as FrameLayout
            // Child order follows onCreateViewHolder: the image first, then the expired overlay.
            val img = frame.getChildAt(0) as ImageView
            val ghost = frame.getChildAt(1)
            // The tag records which sticker this recycled cell shows, so a late load for an
            // earlier sticker is ignored.
            img.tag = s.key
            ghost.visibility = if (s.available) View.GONE else View.VISIBLE
            val cached = ChatImages.cached(s.key)
            // Cleared on a cache miss, so a recycled cell does not keep the previous sticker's
            // image.
            if (cached != null) ChatGifs.show(img, s.key, cached) else img.setImageDrawable(null)
            // Only available stickers load; on failure the host gets stickerMiss and the fallback
            // is tried under the same key.
            if (s.available && cached == null) ChatImages.load(s.url, ctx.dp(56f), s.key) {
              if (it != null) {
                if (img.tag == s.key) ChatGifs.show(img, s.key, it)
              } else {
                onSticker("stickerMiss", s.id)
                if (s.fallback.isNotEmpty()) ChatImages.load(s.fallback, ctx.dp(56f), s.key) { fb -> if (img.tag == s.key && fb != null) ChatGifs.show(img, s.key, fb) }
              }
            }
            frame.contentDescription = "表情"
            frame.setOnClickListener { onSticker("stickerPick", s.id) }
            // 单击发送 / 长按预览+移到最前+删除
            frame.setOnLongClickListener { frame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); showStickerPreview(s, frame); true }
          }
          3 -> (h.itemView as TextView).apply {
            // Priority order: error with a retry hint, then loading (only while the list is
            // empty), then the empty hint, else blank.
            text = if (stickerError.isNotEmpty()) "${stickerError}，点击重试"
              else if (stickerWaiting && stickers.isEmpty()) "正在加载…" else if (stickers.isEmpty()) "点“＋”从相册添加表情" else ""
            setOnClickListener {
              // Acts only while an error is shown. It clears the error, marks waiting and rebinds
              // the footer, then re-requests the first page if nothing has loaded, otherwise the
              // next page.
              if (stickerError.isNotEmpty()) { stickerError = ""; stickerWaiting = true; notifyItemChanged(p)
                onSticker(if (stickers.isEmpty()) "stickersOpen" else "stickersMore", "") }
            }
          }
        }
      }
    }
    rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      // Every scroll checks whether the end of the list is near.
      override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) = maybeMoreStickers()
    })
    stickerGrid = rv
    addView(rv, LayoutParams(-1, -1).apply { topMargin = tabTop })
    return rv
  }

  /** 最近使用变化时就地重建格子并刷新网格。 */
  fun refreshRecent(tokens: List<String>) {
    // Tokens not in the item list are dropped before they become the shared recent list.
    val valid = ChatExpressions.items.map { it.token }.toSet()
    // This replaces ChatExpressions.recent, which init reads when later panels are built.
    ChatExpressions.recent = tokens.filter { it in valid }
    // Rebuilds the same layout as init: the padded recent block, then the full list.
    cells.clear()
    if (ChatExpressions.recent.isNotEmpty()) {
      cells.add(Cell.Head("最近使用"))
      ChatExpressions.recent.forEach { cells.add(Cell.Face(it)) }
      val padN = (8 - ChatExpressions.recent.size % 8) % 8
      repeat(padN) { cells.add(Cell.Head("")) }
    }
    cells.add(Cell.Head("所有表情"))
    ChatExpressions.items.forEach { cells.add(Cell.Face(it.token)) }
    grid.adapter?.notifyDataSetChanged()
  }

  fun setStickers(items: JSONArray?, more: Boolean, error: String) {
    // Replaces the whole list, so each call must carry every sticker to show.
    stickers.clear()
    // Entries that are not objects are skipped, and available defaults to true.
    items?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let { o ->
      // 缓存键用 key，为空时退回 url
      stickers.add(Sticker(o.optString("id"), o.optString("url"), o.optBoolean("available", true), o.optString("key").ifEmpty { o.optString("url") }, o.optString("fallback")))
    } }
    // Any reply ends the waiting state, so paging and the footer text update.
    stickerMore = more; stickerError = error; stickerWaiting = false
    stickerGrid?.adapter?.notifyDataSetChanged()
    // 首页未满一屏时继续追页。
    stickerGrid?.post { maybeMoreStickers() }
  }
}
