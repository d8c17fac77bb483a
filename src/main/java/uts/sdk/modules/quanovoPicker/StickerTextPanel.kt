/*
 * Full-screen overlay that edits a sticker's text, colour and background flag. open adds it to the
 * given parent, registers its back handler and raises the keyboard; every exit goes through
 * dismiss, which unregisters and removes it. Only confirm calls back, so cancel and back leave the
 * sticker unchanged.
 */
package uts.sdk.modules.quanovoPicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

/** 文字贴纸输入面板：输入框 + 色板 + 背景开关；完成时文字为空则视为删除。返回键 = 取消。 */
@SuppressLint("ViewConstructor")
internal class StickerTextPanel(
    private val host: PickerOverlay,
    existing: Sticker?,
    private val onDone: (String, Int, Boolean) -> Unit,
    private val onDelete: () -> Unit
) : FrameLayout(host.context) {
    private val input = EditText(host.context)
    /**
     * Starts from the existing sticker, or white text without background for a new one.
     */
    private var color = existing?.color ?: Color.WHITE
    private var bg = existing?.bgMode ?: false
    private val bgIcon = PIcon(host.context, PIcon.TEXT_BG)
    private val dots = ArrayList<ColorDot>()
    private var closed = false
    /**
     * Stored so dismiss removes the same instance open added.
     */
    private val backFn: () -> Unit = { dismiss() }

    init {
        val ctx = host.context
        setBackgroundColor(Color.argb(200, 0, 0, 0))
        isClickable = true
        val top = FrameLayout(ctx).apply { setPadding(0, host.statusH, 0, 0) }
        val cancel = makeText(ctx, "取消", 16f, Color.WHITE, false)
        cancel.setPadding(dpi(ctx, 16f), 0, dpi(ctx, 16f), 0)
        cancel.setOnClickListener { host.guard { dismiss() } }
        top.addView(cancel, LayoutParams(PK.WRAP, PK.MATCH, Gravity.START))
        val done = makeText(ctx, "完成", 14f, Color.WHITE, false)
        done.background = roundBg(PK.GREEN, dpx(ctx, 4f))
        done.setPadding(dpi(ctx, 14f), 0, dpi(ctx, 14f), 0)
        done.setOnClickListener { host.guard { confirm() } }
        top.addView(done, LayoutParams(PK.WRAP, dpi(ctx, 32f), Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = dpi(ctx, 12f) })
        addView(top, LayoutParams(PK.MATCH, host.statusH + dpi(ctx, 52f), Gravity.TOP))

        input.setText(existing?.text ?: "")
        // Caret placed after any existing text.
        input.setSelection(input.text.length)
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        input.typeface = android.graphics.Typeface.DEFAULT_BOLD
        input.gravity = Gravity.CENTER
        input.background = null
        input.setPadding(dpi(ctx, 12f), dpi(ctx, 8f), dpi(ctx, 12f), dpi(ctx, 8f))
        addView(input, LayoutParams(PK.MATCH, PK.WRAP, Gravity.TOP).apply {
            topMargin = host.statusH + dpi(ctx, 90f); leftMargin = dpi(ctx, 24f); rightMargin = dpi(ctx, 24f)
        })

        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        bgIcon.iconSize = dpx(ctx, 26f)
        bgIcon.setOnClickListener { host.guard { bg = !bg; refresh() } }
        row.addView(bgIcon, LinearLayout.LayoutParams(dpi(ctx, 44f), dpi(ctx, 44f)))
        for (c in PK.PALETTE) {
            val d = ColorDot(ctx, c)
            d.setOnClickListener { host.guard { color = c; refresh() } }
            dots.add(d)
            row.addView(d, LinearLayout.LayoutParams(0, dpi(ctx, 44f), 1f))
        }
        addView(row, LayoutParams(PK.MATCH, dpi(ctx, 52f), Gravity.TOP).apply {
            topMargin = host.statusH + dpi(ctx, 190f); leftMargin = dpi(ctx, 8f); rightMargin = dpi(ctx, 8f)
        })
        refresh()
    }

    /**
     * The input doubles as a preview: with background on it fills with the colour and uses black
     * text on white, white text on any other colour; with it off the text takes the colour.
     */
    private fun refresh() {
        bgIcon.active = bg
        for (d in dots) d.setSelectedDot(d.dotColor == color)
        if (bg) {
            input.background = roundBg(color, dpx(context, 8f))
            input.setTextColor(if (color == Color.WHITE) Color.BLACK else Color.WHITE)
        } else {
            input.background = null
            input.setTextColor(color)
        }
    }

    /**
     * The caller chooses the parent; focus goes to the input before the keyboard is requested, and
     * a failure to show it is ignored.
     */
    fun open(parent: ViewGroup) {
        parent.addView(this, LayoutParams(PK.MATCH, PK.MATCH))
        host.backStack.add(backFn)
        input.requestFocus()
        try {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, 0)
        } catch (_: Throwable) {}
    }

    private fun confirm() {
        // Trimmed, so whitespace-only text counts as empty and deletes.
        val t = input.text.toString().trim()
        // Dismissed before the callback, so the panel and its back handler are gone when it runs.
        dismiss()
        if (t.isEmpty()) onDelete() else onDone(t, color, bg)
    }

    /**
     * Runs once; later calls return at the flag. Also hides the keyboard opened in open.
     */
    fun dismiss() {
        if (closed) return
        closed = true
        host.backStack.remove(backFn)
        host.hideKeyboard()
        try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {}
    }
}
