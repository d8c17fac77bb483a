/*
 * A bottom sheet for picking an emoji: a dimmed full-size scrim behind a rounded panel that holds
 * a seven-column grid of StickerEmojis.LIST. open() attaches the sheet to a parent, pushes its
 * back handler onto host.backStack and slides the panel up from below. Tapping an emoji calls
 * onPick with that emoji and then dismisses the sheet; tapping the scrim also dismisses it, and
 * both taps run through host.guard. dismiss() removes the back handler and slides the panel down
 * before detaching the sheet.
 */
package uts.sdk.modules.quanovoPicker

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** 表情面板：RecyclerView 网格 7 列 */
internal class StickerEmojiPanel(private val host: PickerOverlay, private val onPick: (String) -> Unit) : FrameLayout(host.context) {

    private val panel = FrameLayout(host.context)
    /**
     * The grid's bottom padding adds the same host.navH, so its last row can scroll clear of that
     * extra height.
     */
    private val panelH = dpi(host.context, 300f) + host.navH
    /**
     * Makes dismiss run once, even though a scrim tap, an emoji tap and the back handler can all
     * reach it.
     */
    private var dismissed = false
    /**
     * A single lambda instance, so that remove() in dismiss finds the same object that open()
     * added to backStack.
     */
    private val panelBack: () -> Unit = { dismiss() }

    init {
        val c = host.context
        // scrim
        addView(View(c).apply { setBackgroundColor(0x64000000) }
            .also { it.setOnClickListener { host.guard { dismiss() } } }, LayoutParams(PK.MATCH, PK.MATCH))

        panel.background = topRoundBg(PK.BAR_SOLID, dpx(c, 12f))
        panel.isClickable = true
        val rv = RecyclerView(c).apply {
            layoutManager = GridLayoutManager(c, 7)
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            setPadding(dpi(c, 8f), dpi(c, 12f), dpi(c, 8f), host.navH + dpi(c, 8f))
            adapter = object : RecyclerView.Adapter<EmojiHolder>() {
                override fun getItemCount() = StickerEmojis.LIST.size
                override fun onCreateViewHolder(p: ViewGroup, vt: Int): EmojiHolder {
                    val tv = makeText(c, "", 28f, Color.WHITE, false).apply {
                        layoutParams = RecyclerView.LayoutParams(PK.MATCH, dpi(c, 52f))
                    }
                    return EmojiHolder(tv)
                }
                override fun onBindViewHolder(h: EmojiHolder, pos: Int) {
                    val e = StickerEmojis.LIST[pos]
                    h.tv.text = e
                    // The listener is set again on every bind because holders are recycled, and
                    // each one captures the emoji at this position.
                    h.tv.setOnClickListener { host.guard { onPick(e); dismiss() } }
                }
            }
        }
        panel.addView(rv, LayoutParams(PK.MATCH, PK.MATCH))
        addView(panel, LayoutParams(PK.MATCH, panelH, Gravity.BOTTOM))
    }

    fun open(parent: ViewGroup) {
        parent.addView(this, LayoutParams(PK.MATCH, PK.MATCH))
        host.backStack.add(panelBack)
        // The panel starts offset by its full height, just out of view, then animates up to 0.
        panel.translationY = panelH.toFloat()
        panel.animate().translationY(0f).setDuration(260)
            .setInterpolator(DecelerateInterpolator(1.6f)).start()
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        host.backStack.remove(panelBack)
        // The sheet is detached only after the slide-out ends, and any exception thrown during
        // removal is ignored.
        panel.animate().translationY(panelH.toFloat()).setDuration(200)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {} }
            .start()
    }
}
