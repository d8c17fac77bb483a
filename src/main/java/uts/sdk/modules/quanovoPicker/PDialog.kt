/*
 * Builds the whole dialog in the constructor; show attaches it full-screen to the host, pushes its
 * back handler and fades it in, and dismiss undoes both once. The translucent backdrop is
 * clickable without a listener, so taps outside the card are consumed and do nothing, while only
 * the ok button runs onOk.
 */
package uts.sdk.modules.quanovoPicker

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/** 居中的模态卡片：提示文字 + 取消/确认按钮；cancelText 为 null 时只有确认键。返回键 = 取消。 */
@SuppressLint("ViewConstructor")
internal class PDialog(
    private val host: PickerOverlay,
    message: String,
    okText: String,
    cancelText: String?,
    private val onOk: (() -> Unit)?
) : FrameLayout(host.context) {
    private var dismissed = false
    /**
     * Kept as one instance so dismiss removes exactly what show added.
     */
    private val backFn: () -> Unit = { dismiss() }

    init {
        val ctx = host.context
        setBackgroundColor(Color.argb(140, 0, 0, 0))
        isClickable = true
        val card = LinearLayout(ctx)
        card.orientation = LinearLayout.VERTICAL
        card.background = roundBg(PK.CARD, dpx(ctx, 12f))
        val msg = makeText(ctx, message, 16f, Color.WHITE, false)
        msg.setLineSpacing(dpx(ctx, 4f), 1f)
        msg.setPadding(dpi(ctx, 24f), dpi(ctx, 28f), dpi(ctx, 24f), dpi(ctx, 24f))
        card.addView(msg, LinearLayout.LayoutParams(PK.MATCH, PK.WRAP))
        card.addView(View(ctx).apply { setBackgroundColor(Color.argb(30, 255, 255, 255)) }, LinearLayout.LayoutParams(PK.MATCH, 1))
        val row = LinearLayout(ctx)
        row.orientation = LinearLayout.HORIZONTAL
        if (cancelText != null) {
            val cancel = makeText(ctx, cancelText, 16f, PK.TEXT2, false)
            cancel.setOnClickListener { host.guard { dismiss() } }
            row.addView(cancel, LinearLayout.LayoutParams(0, PK.MATCH, 1f))
            // The vertical divider appears only alongside a cancel button.
            row.addView(View(ctx).apply { setBackgroundColor(Color.argb(30, 255, 255, 255)) }, LinearLayout.LayoutParams(1, PK.MATCH))
        }
        val ok = makeText(ctx, okText, 16f, PK.GREEN, true)
        // dismiss runs first, so the dialog and its back handler are gone before onOk runs.
        ok.setOnClickListener { host.guard { dismiss(); onOk?.invoke() } }
        row.addView(ok, LinearLayout.LayoutParams(0, PK.MATCH, 1f))
        card.addView(row, LinearLayout.LayoutParams(PK.MATCH, dpi(ctx, 52f)))
        // Card width is 78% of the screen width; height wraps its content.
        val w = (ctx.resources.displayMetrics.widthPixels * 0.78f).toInt()
        addView(card, LayoutParams(w, PK.WRAP, Gravity.CENTER))
    }

    fun show() {
        host.addView(this, LayoutParams(PK.MATCH, PK.MATCH))
        host.backStack.add(backFn)
        alpha = 0f
        animate().alpha(1f).setDuration(150).start()
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        host.backStack.remove(backFn)
        try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {}
    }
}
