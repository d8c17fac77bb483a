package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// 列表的一行——背景卡片 + 左滑露出的动作按钮 + 长按弹出菜单。
class ListRowView(context: Context, private val owner: ChatListView) : ViewGroup(context) {

    var rowId = ""
    private var row: ListRow? = null
    private var first = false
    private var last = false
    private var theme: ChatTheme = ChatTheme(null)
    /**
     * Copied once from owner.u at construction; every size and position in this row is a multiple
     * of it, for example the base row height of 124 * unitScale.
     */
    private val unitScale = owner.u
    /**
     * Width in pixels of the three swipe buttons together: 216 dp, so at density 2.0 it is 432 px,
     * and each button gets 144 px.
     */
    val actionWidth = 216 * context.resources.displayMetrics.density

    private val card: View  // 圆角卡片底
    private val back: View  // 按住/菜单打开时的高亮层
    private val avatar: ListAvatar
    private val title: TextView
    private val tag: TextView
    private val time: TextView
    private val preview: TextView
    private val failed: TextView
    private val pin: ListIcon
    private val mute: ListIcon
    private val dot: View
    private val badge: TextView
    private val line: View
    private val actions: LinearLayout   // 最底层,左滑露出
    private val actionViews: List<TextView>
    private val slab: View              // 实体底板:盖在 actions 之上,跟着内容一起滑走

    // 左滑露出量:内容整体平移,动作按钮从右侧跟进
    var offset: Float = 0f
        set(v) {
            // The card and the actions strip are not in moving(); the card stays still as the
            // background, and the strip is shifted separately below.
            field = v
            for (x in this.moving()) {
                x.translationX = v
            }
            // At offset 0 the strip sits a full actionWidth to the right of its laid-out spot. At
            // offset -actionWidth its translation is 0, so all three buttons show where onLayout
            // placed them.
            actions.translationX = actionWidth + v
            // The strip shows only while the row is swiped left. Any offset of zero or more hides
            // it.
            actions.visibility = if (v < 0f) View.VISIBLE else View.INVISIBLE
        }
    private var downRawX = 0f
    private var downRawY = 0f

    private fun moving(): List<View> = listOf(slab, back, avatar, title, tag, time, preview, failed, pin, mute, dot, badge, line)

    init {
        card = View(context)
        back = View(context)
        avatar = ListAvatar(context, unitScale)
        title = text()
        tag = text()
        time = text()
        preview = text()
        failed = text()
        pin = ListIcon(context, "pin")
        mute = ListIcon(context, "mute")
        dot = View(context)
        badge = text()
        line = View(context)
        actions = LinearLayout(context)
        // There are always exactly three buttons. bind fills their labels by index from the row's
        // swipe list.
        val actionViews = ArrayList<TextView>(3)
        repeat(3) {
            actionViews.add(TextView(context))
        }
        this.actionViews = actionViews
        slab = View(context)
        val actionKeys = listOf("unread", "pin", "delete") // 点击时回传给 owner 的动作名,按格对位
        val actionBg = listOf(0xFF1485ED.toInt(), 0xFFFA9E36.toInt(), 0xFFFA4C55.toInt())
        for ((ai, av) in actionViews.withIndex()) {
            av.gravity = Gravity.CENTER
            av.setTextColor(Color.WHITE)
            av.setBackgroundColor(actionBg[ai])
            av.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            av.maxLines = 1
            // rowId is read when the click happens, not when the listener is made. A recycled view
            // therefore reports the row it is bound to now, together with the action name at the
            // same index.
            av.setOnClickListener { v ->
                owner.swipeAction(rowId, actionKeys[ai])
            }
            // Width 0 with weight 1 splits the strip into equal thirds.
            actions.addView(av, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        actions.visibility = View.INVISIBLE
        // The order of addView sets the drawing order: card at the bottom, then the actions, then
        // the slab that hides them, then the sliding content on top.
        addView(card)
        addView(actions)
        addView(slab)
        for (v in listOf(back, avatar, title, tag, time, preview, failed, pin, mute, dot, badge, line)) {
            addView(v)
        }
        tag.gravity = Gravity.CENTER
        badge.gravity = Gravity.CENTER
        time.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        failed.gravity = Gravity.CENTER
        failed.text = "!"
        isClickable = true
        isLongClickable = true
        // This is only the default height. bind replaces it with the height for first and last
        // rows.
        layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, (124 * unitScale).toInt())
    }

    /**
     * This is the laid-out left edge of the strip. It does not include the translationX that the
     * offset setter applies.
     */
    fun actionsLeft(): Int {
        return actions.left
    }

    private fun text(): TextView {
        val v = TextView(context)
        v.includeFontPadding = false
        v.maxLines = 1
        v.ellipsize = TextUtils.TruncateAt.END
        v.gravity = Gravity.CENTER_VERTICAL
        return v
    }

    /**
     * Call this before showMenu or any highlight can take effect, because both return early while
     * row is null.
     */
    fun bind(r: ListRow, first: Boolean, last: Boolean, t: ChatTheme) {
        row = r
        this.first = first
        this.last = last
        theme = t
        // Compared before rowId is overwritten on the next line. The swipe is kept only when the
        // same row is bound again and the owner still reports it as open. A view recycled for
        // another row always starts closed.
        if (rowId != r.id || owner.openId != r.id) offset = 0f
        rowId = r.id
        // 动作按钮文字按位更新
        val labels = r.swipe
        // getOrNull drops any labels past the third. If fewer than three labels come in, the
        // remaining buttons keep their old text.
        for ((li, lv) in labels.withIndex()) {
            actionViews.getOrNull(li)?.text = lv
        }
        slab.setBackgroundColor(t.surface)
        // Example with unitScale 1 and a row that is both first and last: 124 + 12 + 12 = 148 px.
        val h = 124 * unitScale + (if (first) 12 * unitScale else 0f) + (if (last) 12 * unitScale else 0f)
        val lp = layoutParams ?: RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, 0)
        lp.height = h.toInt()
        layoutParams = lp
        val cd = GradientDrawable()
        cd.setColor(t.surface)
        val r1 = if (first) 30 * unitScale else 0f
        val r2 = if (last) 30 * unitScale else 0f
        // Radii go in pairs for top-left, top-right, bottom-right and bottom-left. The first row
        // rounds its top corners, the last row rounds its bottom corners, and a row that is both
        // rounds all four.
        cd.cornerRadii = floatArrayOf(r1, r1, r1, r1, r2, r2, r2, r2)
        card.background = cd

        title.text = r.title
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * unitScale)
        title.setTextColor(t.ink)
        title.paint.isFakeBoldText = false
        title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // onLayout checks this visibility to decide whether to reserve width for the tag.
        tag.visibility = if (r.tag.isEmpty()) View.GONE else View.VISIBLE
        tag.text = r.tag
        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * unitScale)
        tag.setTextColor(t.accent)
        val tg = GradientDrawable()
        tg.setColor(ChatListView.withAlpha(t.accent, if (t.dark) 0.2f else 0.12f))
        tg.cornerRadius = 8 * unitScale
        tag.background = tg

        time.text = r.time
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * unitScale)
        time.setTextColor(ChatListView.withAlpha(t.ink2, 0.75f))

        val ink2 = t.ink2
        val sb = SpannableStringBuilder()
        // Empty parts are skipped, so no zero-length span is added. Each non-empty part gets its
        // own colour span.
        fun add(s: String, c: Int) {
            if (s.isEmpty()) return
            val start = sb.length
            sb.append(s)
            sb.setSpan(ForegroundColorSpan(c), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The preview is built in this order: mention, count, a sending marker, then the text. The
        // text turns the danger colour when r.red is set.
        add(r.mention, t.danger)
        add(r.count, ink2)
        if (r.pending == "sending") add("↺ ", ink2)
        add(r.text, if (r.red) t.danger else ink2)
        preview.text = sb
        preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * unitScale)

        failed.visibility = if (r.pending == "failed") View.VISIBLE else View.GONE
        failed.setTextColor(Color.WHITE)
        failed.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * unitScale)
        val fl = GradientDrawable()
        fl.shape = GradientDrawable.OVAL
        fl.setColor(t.danger)
        failed.background = fl

        pin.visibility = if (r.pinned) View.VISIBLE else View.GONE
        pin.color = t.accent
        mute.visibility = if (r.muted) View.VISIBLE else View.GONE
        mute.color = ChatListView.withAlpha(ink2, 0.7f)

        dot.visibility = if (r.dot) View.VISIBLE else View.GONE
        dot.background = GradientDrawable().also { it.shape = GradientDrawable.OVAL; it.setColor(ChatListView.BADGE) } // 固定色,不跟主题走

        badge.visibility = if (r.badge.isEmpty()) View.GONE else View.VISIBLE
        badge.text = r.badge
        badge.setTextColor(Color.WHITE)
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * unitScale)
        val bg = GradientDrawable()
        bg.setColor(ChatListView.BADGE)
        bg.cornerRadius = 16 * unitScale
        badge.background = bg

        line.setBackgroundColor(t.line)
        // The divider is hidden under the last row and under pinned rows.
        line.visibility = if (last || r.pinned) View.GONE else View.VISIBLE

        avatar.bind(r, t)
        // This resets the highlight to its idle look for the new data, even if the view is being
        // pressed right now.
        applyBack(pressed = false)
        // Layout depends on which views are visible and on the widths of the texts, so both have
        // to be worked out again.
        requestLayout()
    }

    // 背景高亮:按下时叠一层半透明,置顶行用淡主题色
    private fun applyBack(pressed: Boolean) {
        val rw = row ?: return
        var color = 0
        if (pressed) {
            // While pressed, an overlay is used. A row that is neither pressed nor pinned keeps color
            // at 0, which is fully transparent.
            color = if (theme.dark) Color.argb(20, 255, 255, 255) else Color.argb(13, 0, 0, 0)
        } else if (rw.pinned) {
            color = ChatListView.withAlpha(theme.accent, if (theme.dark) 0.16f else 0.08f)
        }
        val bb = GradientDrawable()
        bb.setColor(color)
        bb.cornerRadius = 20 * unitScale
        this.back.background = bb
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Runs whenever the pressed state changes. The menuOpen check keeps the highlight on while
        // the popup is showing, even after the finger lifts.
        applyBack(isPressed || menuOpen)
    }

    // 记下按下点的屏幕坐标,长按菜单在此处弹出
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // Raw coordinates are relative to the screen, and showMenu uses them directly as the popup
        // position.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) { downRawX = e.rawX; downRawY = e.rawY }
        return super.dispatchTouchEvent(e)
    }

    // 长按弹出菜单——外观跟随绑定时的主题,位置跟随按下点并避开屏幕边缘。
    private var menuOpen = false

    /**
     * Returns false when no row is bound or its menu list is empty, and in that case nothing is
     * shown. onPick gets the index into the row's menu list.
     */
    fun showMenu(onPick: (Int) -> Unit): Boolean {
        val rw = row ?: return false
        val menu = rw.menu
        if (menu.isEmpty()) return false
        val ctx = context
        val d = ctx.resources.displayMetrics.density
        val column = LinearLayout(ctx)
        column.orientation = LinearLayout.VERTICAL
        val panelBg = GradientDrawable()
        // Opaque white is used for the light theme.
        panelBg.setColor(if (theme.dark) theme.surface else Color.WHITE)
        panelBg.cornerRadius = 8 * d
        column.background = panelBg
        column.elevation = 10 * d
        column.setPadding(0, (6 * d).toInt(), 0, (6 * d).toInt())

        // The final true makes the popup focusable.
        val pw = PopupWindow(column, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true)
        menu.forEachIndexed { i, it ->
            val item = TextView(ctx)
            item.text = it
            item.textSize = 16f
            item.setTextColor(theme.ink)
            item.minWidth = (148 * d).toInt()
            item.setPadding((20 * d).toInt(), (13 * d).toInt(), (32 * d).toInt(), (13 * d).toInt())
            val press = StateListDrawable()
            press.addState(intArrayOf(android.R.attr.state_pressed),
                ColorDrawable(if (theme.dark) Color.argb(30, 255, 255, 255) else Color.argb(16, 0, 0, 0)))
            item.background = press
            item.setOnClickListener {
                // Dismissing first runs the dismiss listener, which clears menuOpen, before the
                // caller handles the pick.
                pw.dismiss()
                onPick(i)
            }
            column.addView(item)
        }
        // The popup is measured before it is shown so its size is known for the edge checks below.
        column.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val mw = column.measuredWidth
        val mh = column.measuredHeight
        val sw = ctx.resources.displayMetrics.widthPixels
        val sh = ctx.resources.displayMetrics.heightPixels
        val margin = (8 * d).toInt()
        val anchorX = downRawX.toInt()
        val anchorY = downRawY.toInt()
        // If the menu would cross the right margin, it opens to the left of the touch point
        // instead, but never closer than the margin to the edge. Example at density 2: sw 1080,
        // margin 16, mw 296, anchorX 900; 1196 > 1064, so x = 604. The y value follows the same
        // rule against the bottom edge.
        val x = if (anchorX + mw > sw - margin) (anchorX - mw).coerceAtLeast(margin) else anchorX
        val y = if (anchorY + mh > sh - margin) (anchorY - mh).coerceAtLeast(margin) else anchorY
        pw.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 透明底,显出自家圆角底板
        pw.isOutsideTouchable = true
        pw.elevation = 10 * d
        pw.animationStyle = android.R.style.Animation_Dialog
        pw.setOnDismissListener {
            this.menuOpen = false
            this.applyBack(isPressed) // 关闭后高亮回到由 pressed 决定
        }
        menuOpen = true
        this.applyBack(pressed = true)
        // With no gravity, x and y are offsets from the top-left corner.
        pw.showAtLocation(this, Gravity.NO_GRAVITY, x, y)
        return true
    }

    /**
     * The width is capped at maxW. The result is the text's natural width up to that cap.
     */
    private fun measureText(v: TextView, maxW: Int): Int {
        v.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        return v.measuredWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height comes from the layout params that bind set. Any height the parent offers is
        // ignored.
        val h = layoutParams?.height ?: (124 * unitScale).toInt()
        setMeasuredDimension(w, h)
    }

    private fun put(v: View, l: Float, t: Float, w: Float, h: Float) {
        v.measure(MeasureSpec.makeMeasureSpec(Math.max(0f, w).toInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0f, h).toInt(), MeasureSpec.EXACTLY))
        v.layout(l.toInt(), t.toInt(), (l + w).toInt(), (t + h).toInt())
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = (r - l).toFloat()
        // The card is inset 14u on each side. Unless the row is last, it is laid out one pixel
        // taller than the row.
        put(card, 14 * unitScale, 0f, w - 28 * unitScale, b - t + (if (last) 0f else 1f))
        // Content starts below the extra 12u gap of the first row, so every row's content block is
        // 124u tall.
        val top = if (first) 12 * unitScale else 0f
        val pad = 26 * unitScale
        val inner = w - 52 * unitScale
        val rowH = 124 * unitScale
        put(back, pad, top, inner, rowH)
        put(slab, pad, top, inner, rowH) // 与行底板对齐,盖住 actions
        // The strip is right-aligned inside the inner area. The offset setter then pushes it out
        // to the right until the row is swiped.
        put(actions, pad + inner - actionWidth, top, actionWidth, rowH)
        val aSize = 80 * unitScale
        // The avatar is centred vertically: (124 - 80) / 2 = 22u from the top.
        put(avatar, pad + 10 * unitScale, top + (rowH - aSize) / 2f, aSize, aSize)
        val textX = pad + 10 * unitScale + aSize + 22 * unitScale
        val rightEdge = pad + inner - 10 * unitScale
        val line1 = top + 22 * unitScale
        val lineH = 40 * unitScale
        // The time is measured and placed first, right-aligned and capped at 160u. The title and
        // tag share what is left.
        val dw = measureText(time, (160 * unitScale).toInt()).toFloat()
        val timeX = rightEdge - dw
        put(time, timeX, line1, dw, lineH)
        val tagW = if (tag.visibility == View.VISIBLE) measureText(tag, (200 * unitScale).toInt()) + 20 * unitScale else 0f
        val timeGap = 12 * unitScale
        val gap = 10 * unitScale
        // The title width is the smaller of the space before the time (minus a 12u gap and the tag
        // with its gap) and the title's natural width. This keeps the tag right after short
        // titles. Example with unitScale 1, w 750, and no tag: textX 138, rightEdge 714, a time 60
        // wide gives timeX 654, so at most 504.
        val nw = Math.min(timeX - timeGap - textX - (if (tagW > 0f) tagW + gap else 0f), measureText(title, 10000).toFloat())
        put(title, textX, line1, Math.max(0f, nw), lineH)
        if (tagW > 0f) put(tag, textX + nw + gap, line1 + (lineH - 30 * unitScale) / 2f, tagW, 30 * unitScale)
        val line2 = line1 + lineH + 6 * unitScale
        val icon = 32 * unitScale
        // Second-line icons are laid out leftwards from the right edge. Each one moves rightCursor
        // past itself plus a gap, so any hidden icon leaves no hole.
        var rightCursor = rightEdge
        if (badge.visibility == View.VISIBLE) {
            // The badge is at least 32u wide, so with its 16u corners a one-digit count comes out
            // round.
            val bw = Math.max(32 * unitScale, measureText(badge, (200 * unitScale).toInt()) + 16 * unitScale)
            put(badge, rightEdge - bw, line2, bw, 32 * unitScale)
            rightCursor = rightEdge - (bw + gap)
        }
        if (dot.visibility == View.VISIBLE) {
            val ds = 16 * unitScale
            put(dot, rightCursor - ds, line2 + 8 * unitScale, ds, ds)
            rightCursor -= 28 * unitScale
        }
        if (mute.visibility == View.VISIBLE) {
            put(mute, rightCursor - 30 * unitScale, line2 + 1 * unitScale, 30 * unitScale, 30 * unitScale)
            rightCursor -= 38 * unitScale
        }
        if (pin.visibility == View.VISIBLE) {
            put(pin, rightCursor - 24 * unitScale, line2 + 4 * unitScale, 24 * unitScale, 24 * unitScale)
            rightCursor -= 32 * unitScale
        }
        var previewX = textX
        if (failed.visibility == View.VISIBLE) {
            val fs = 26 * unitScale
            put(failed, textX, line2 + 3 * unitScale, fs, fs)
            // The failed mark sits at the start of the second line and pushes the preview 34u to
            // the right.
            previewX = textX + 34 * unitScale
        }
        // The preview fills whatever space is left up to the leftmost icon, less 4u, and never
        // goes below 0.
        val previewW = Math.max(0f, rightCursor - previewX - 4 * unitScale)
        put(preview, previewX, line2, previewW, icon)
        // The divider starts at the text column, not under the avatar, and lies along the last
        // pixel of the row's content block.
        put(line, textX, top + rowH - 1, rightEdge - textX, 1f)
    }
}
