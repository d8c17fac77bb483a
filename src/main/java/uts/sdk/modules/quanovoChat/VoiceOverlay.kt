/*
 * Draws a full-screen hold-to-talk overlay and turns its end state into panel actions. A caller
 * drives it in order. begin() resets state and fades in. Then track() takes raw screen touch
 * points and picks the zone, level() feeds microphone samples into a 30-slot rolling waveform, and
 * setLiveText() updates the transcript. Recording ends in showPanel() with editable text or in
 * showStopped() with a frozen duration, and end() fades out. A single child view paints the
 * backdrop, bubble, waveform, tilted pills and bottom arc from shared fields, while real widgets
 * for the editor panel and stopped row sit above it; all buttons and the back key report through
 * onPanel.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.toString

// 长按「语音」时的全屏浮层：上滑向左 = 取消、向右 = 转文字，留在底部松开 = 发送；
// 录完后显示可编辑文字面板，或"已停止"状态。
class VoiceOverlay(context: Context) : FrameLayout(context) {

    /**
     * Panel buttons and the back key pass the editor's current text, while both buttons in the
     * stopped row pass an empty string.
     */
    var onPanel: ((String, String) -> Unit)? = null  // (动作 "voice"/"cancel"/"send", 文字)

    // "send" / "cancel" / "text"
    var zone = "send"
        /**
         * Only begin() and track() change the zone; outside code can read it but not set it.
         */
        private set
    /**
     * Set by showPanel(); drawOverlay then paints only the darker backdrop and leaves the text to
     * the editor widgets.
     */
    private var editing = false        // 松开后面板模式
    /**
     * Rolling microphone history, oldest first; 0.08 is the floor so a silent bar still shows a
     * stub.
     */
    private var levels = FloatArray(30) { 0.08f }
    private var liveText = ""
    /**
     * Uptime at begin(); elapsed() measures from it, so the bubble width and the countdown follow
     * recording time.
     */
    private var startAt = 0L
    /**
     * Zero while recording; a positive value switches drawing to the frozen stopped bubble and
     * makes the stopped property true.
     */
    private var stoppedSeconds = 0

    /**
     * Added first, so it paints beneath the panel and the stopped row; every overlay graphic comes
     * from drawOverlay.
     */
    private val canvasView = object : View(context) {
        override fun onDraw(c: Canvas) { drawOverlay(c) }
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared text paint that stays center-aligned; drawStopped switches it to left alignment
     * briefly and must restore it.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * path and rect are scratch objects reused by every draw step, so a value left in rect does
     * not survive the next drawing call.
     */
    private val path = Path()
    private val rect = RectF()

    // 面板：录完直接显示可编辑文字，底部并存「取消(×圆) / 发送原语音(〜〜圆) / 发送(绿钮)」
    private val panel = FrameLayout(context).apply { visibility = GONE }
    private val editor = EditText(context)
    private val sendBtn = TextView(context)
    // 录音已停止时：× 取消 + 「发送语音」
    private val stoppedRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP; visibility = GONE
    }
    private var pending = false
    /**
     * Any change the user makes while the editor has focus counts as a manual edit, and after that
     * setLiveText also stops writing into the editor.
     */
    private var editorTouched = false   // 用户手动改过 → 后续 panelDone 不再覆盖输入

    /**
     * Converts dp to pixels with the current display density; layout sizes truncate the result
     * with toInt().
     */
    private fun dp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
    /**
     * True after any showStopped() call, since that method stores at least 1.
     */
    val stopped get() = stoppedSeconds > 0

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // A clickable view consumes touch events, so taps on the dimmed area do not reach the
        // views beneath it.
        isClickable = true
        addView(canvasView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        buildPanel()
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        buildStopped()
        addView(stoppedRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM).apply {
            leftMargin = dp(28f).toInt(); rightMargin = dp(22f).toInt(); bottomMargin = dp(60f).toInt()
        })
        // Stays hidden until begin() is called.
        visibility = GONE
    }

    /**
     * Resets every per-recording field before showing, so a reused overlay never carries over the
     * last waveform, text, zone or stopped state.
     */
    fun begin() {
        zone = "send"
        editing = false
        liveText = ""
        levels = FloatArray(30) { 0.08f }
        startAt = SystemClock.uptimeMillis()
        stoppedSeconds = 0
        panel.visibility = GONE
        stoppedRow.visibility = GONE
        visibility = VISIBLE
        // Alpha is zeroed before the fade so the animation always starts from fully transparent.
        alpha = 0f
        animate().alpha(1f).setDuration(150).start()  // 整屏淡入
        canvasView.invalidate()
    }

    fun end() {
        // The overlay hides only when the 150 ms fade ends; resetting editing and stoppedSeconds
        // also waits for that end action.
        animate().alpha(0f).setDuration(150).withEndAction {
            visibility = GONE
            panel.visibility = GONE
            stoppedRow.visibility = GONE
            editing = false
            stoppedSeconds = 0
        }.start()
    }
    private fun elapsed() = (SystemClock.uptimeMillis() - startAt) / 1000f
    /**
     * Width grows 2.9 dp per second from 158 dp and is capped at 287 dp. At 10 s it is 158 + 29 =
     * 187 dp, and from about 44.5 s on it stays at 287 dp.
     */
    private fun growWidth(s: Float) = dp(minOf(287f, 158f + s * 2.9f))  // 158→287dp

    // 录完已停：变成"已停止 + 发送语音"状态(绿条冻结)，等用户点发送
    fun showStopped(seconds: Int) {
        // Zero or negative input is raised to 1, so the stopped state is always entered and the
        // label never shows 0.
        stoppedSeconds = maxOf(1, seconds)
        stoppedRow.visibility = VISIBLE
        canvasView.invalidate()
    }

    fun level(v: Float) {                // 麦克风音量 0~1 → 滚动波形
        // Shifts the history left by one slot and drops the oldest sample; arraycopy copies
        // overlapping ranges correctly.
        System.arraycopy(levels, 1, levels, 0, levels.size - 1)
        // The level is clamped to 0.08–1: an input of 1.5 is stored as 1, and 0.01 is stored as
        // 0.08.
        levels[levels.size - 1] = maxOf(0.08f, minOf(1f, v))
        canvasView.invalidate()
    }

    fun setLiveText(t: String) {         // 实时转写文字
        liveText = t
        // In panel mode the transcript goes into the editor unless the user has edited it. Outside
        // panel mode, only the bubble is repainted with the new text.
        if (editing) {
            if (!editorTouched) {
                editor.setText(t)
                editorTouched = false   // setText under focus is not a user edit
                editor.setSelection(editor.text.length)
            }
            refreshPanel()
        } else canvasView.invalidate()
    }

    fun showPanel(t: String, waiting: Boolean) {       // 录完：显示文字面板(waiting=识别中)
        editing = true
        pending = waiting
        // A new panel starts untouched and without an error, so a later panelDone result may fill
        // the editor.
        failReason = ""
        editor.setText(t)
        editorTouched = false
        editor.setSelection(editor.text.length)
        panel.visibility = VISIBLE
        canvasView.invalidate()
        refreshPanel()
    }

    // 返回键：浮层可见时拦截，面板或已停止状态下按取消处理
    fun handleBack(): Boolean {
        // Returns true whenever the overlay is visible, so back is consumed even during live
        // recording, where no action is reported.
        if (visibility != VISIBLE) return false
        if (editing || stoppedSeconds > 0) onPanel?.invoke("cancel", editor.text.toString(10))
        return true
    }

    fun panelDone(t: String, error: String = "") {     // 识别结果：结束识别中状态，未手动改过则写入
        pending = false
        // The error text is cut to 30 characters before it reaches the hint.
        failReason = error.take(30)
        if (!editorTouched) {
            editor.setText(t)
            editorTouched = false   // setText under focus is not a user edit
            editor.setSelection(editor.text.length)
        }
        refreshPanel()
    }

    fun track(x: Float, y: Float): Boolean {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        // x and y are screen coordinates; subtracting this view's screen location makes them
        // local.
        val lx = x - loc[0]
        val ly = y - loc[1]
        // Above a 116 dp bottom band, the left half means cancel and the right half means text;
        // anywhere inside the band means send. On a view 1080 px wide, a point at lx = 300 above
        // the band is cancel.
        val newZone = if (ly < height - dp(116f)) {     // 底部区域以上
            if (lx < width / 2f) "cancel" else "text"
        } else "send"
        // Returns true only when the zone changes, so repeated moves inside one zone skip the
        // repaint.
        if (newZone == zone) return false
        zone = newZone
        canvasView.invalidate()
        return true
    }

    private fun refreshPanel() {
        // Send is enabled only for non-blank text; whitespace alone counts as empty.
        val has = editor.text.toString(10).trim().isNotEmpty()
        sendBtn.isEnabled = has
        sendBtn.setTextColor(if (has) Color.WHITE else Color.argb(110, 255, 255, 255))
        sendBtn.background = pill(if (has) Color.rgb(7, 193, 96) else Color.rgb(90, 90, 90))
        // The editor turns red only when it is blank and recognition has finished. While pending,
        // blank text keeps the green bubble and shows the waiting hint.
        val empty = !pending && editor.text.toString(10).trim().isEmpty()
        editor.background = bubbleDrawable(if (empty) Color.rgb(250, 81, 81) else Color.rgb(149, 236, 105))
        editor.setTextColor(if (empty) Color.WHITE else Color.BLACK)
        editor.hint = when {
            pending -> "正在识别…"
            failReason.isNotEmpty() -> "未识别到文字（$failReason）"
            else -> "未识别到文字"
        }
        editor.setHintTextColor(if (empty) Color.WHITE else Color.argb(120, 0, 0, 0))
        // An empty editor centers its hint horizontally; with text present, the text aligns to the
        // start.
        editor.gravity = (if (empty) Gravity.CENTER_HORIZONTAL else Gravity.START) or Gravity.CENTER_VERTICAL
        canvasView.invalidate()
    }
    /**
     * Last recognition error, already shortened by panelDone and cleared by showPanel.
     */
    private var failReason = ""

    private fun pill(color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(31f)         // 圆角≈按钮高的一半(61dp钮)
    }

    /**
     * Builds a speech-bubble background: a rounded body above an 8 dp downward tip, so the bottom
     * 8 dp of the bounds hold only the tip.
     */
    private fun bubbleDrawable(color: Int) = object : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        override fun draw(c: Canvas) {
            val b = bounds
            val arrowH = dp(8f)                                // 底部尖角高 8dp
            val top = RectF(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(),
                b.bottom - arrowH)
            c.drawRoundRect(top, dp(14f), dp(14f), p)
            val cx = b.right - dp(70f)                        // 尖角位于右侧
            val tri = Path().apply {
                // The tip's top edge starts 1 px inside the body so no seam shows between the two
                // shapes.
                moveTo(cx - arrowH, top.bottom - 1f)
                lineTo(cx, b.bottom.toFloat())
                lineTo(cx + arrowH, top.bottom - 1f)
                close()
            }
            c.drawPath(tri, p)
        }
        // Alpha and color filter are ignored and the fill color is fixed at construction, so
        // refreshPanel builds a new drawable each time the color changes.
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        @Deprecated("")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    private fun buildPanel() {
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // The larger bottom padding keeps the text clear of the 8 dp bubble tip.
        editor.setPadding(dp(18f).toInt(), dp(14f).toInt(), dp(18f).toInt(), dp(22f).toInt())
        editor.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        editor.minHeight = dp(72f).toInt()
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {
                // Only changes made while the editor has focus count as user edits; the overlay's
                // own setText calls clear the flag again.
                if (editor.hasFocus()) editorTouched = true
            }
            // Every text change recomputes the send button state, bubble color and hint.
            override fun afterTextChanged(s: Editable?) { refreshPanel() }
        })
        panel.addView(editor, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL).apply {
            // The 60 dp bottom margin lifts the editor clear of the button row.
            leftMargin = dp(14f).toInt(); rightMargin = dp(14f).toInt(); bottomMargin = dp(60f).toInt()
        })
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
        }
        // The two circle columns take weight 1 each and the send button takes 1.3, so the send
        // button is the widest of the three.
        row.addView(buildPanelCircle("取消", "close", "cancel"),
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(buildPanelCircle("发送原语音", "wave-right", "voice"),
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        sendBtn.text = "发送"
        sendBtn.gravity = Gravity.CENTER
        sendBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // The isEnabled check repeats refreshPanel's rule, so blank text is never sent.
        sendBtn.setOnClickListener { if (sendBtn.isEnabled) onPanel?.invoke("send", editor.text.toString(10)) }
        row.addView(sendBtn, LinearLayout.LayoutParams(0, dp(61f).toInt(), 1.3f).apply {
            leftMargin = dp(10f).toInt()
        })
        panel.addView(row, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM).apply {
            leftMargin = dp(28f).toInt(); rightMargin = dp(22f).toInt(); bottomMargin = dp(60f).toInt()
        })
    }

    // 面板底部的圆钮：圆在上，文字在下
    private fun buildPanelCircle(label: String, icon: String, action: String)
        : LinearLayout {
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        col.addView(ImageView(col.context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Color.rgb(90, 90, 90))
            }
            setImageDrawable(LineIcon(icon, Color.WHITE, dp(26f).toInt(), dp(2f)))
            scaleType = ImageView.ScaleType.CENTER
        }, LinearLayout.LayoutParams(dp(61f).toInt(), dp(61f).toInt()))
        col.addView(TextView(col.context).apply {
            text = label; setTextColor(Color.argb(160, 255, 255, 255)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8f).toInt()
        })
        // Reads the editor text at click time, so the action carries any edits the user made.
        col.setOnClickListener { onPanel?.invoke(action, editor.text.toString(10)) }
        return col
    }

    /**
     * Builds the stopped-state row: a cancel circle on the left, a weighted empty spacer, and a
     * fixed 114 × 61 dp send-voice pill pushed to the right edge.
     */
    private fun buildStopped() {
        val left = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // × 取消
        left.addView(ImageView(left.context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(90, 90, 90))
            }
            setImageDrawable(LineIcon("close", Color.WHITE, dp(22f).toInt(), dp(2f)))
            scaleType = ImageView.ScaleType.CENTER
        }, LinearLayout.LayoutParams(dp(61f).toInt(), dp(61f).toInt()))
        left.addView(TextView(left.context).apply {
            text = "取消"; setTextColor(Color.argb(160, 255, 255, 255)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8f).toInt()
        })
        left.setOnClickListener { onPanel?.invoke("cancel", "") }
        stoppedRow.addView(left, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        stoppedRow.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        // 右侧「发送语音」胶囊
        stoppedRow.addView(TextView(context).apply {
            text = "发送语音"; gravity = Gravity.CENTER; setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            background = pill(Color.rgb(230, 230, 230))
            setOnClickListener { onPanel?.invoke("voice", "") }
        }, LinearLayout.LayoutParams(dp(114f).toInt(), dp(61f).toInt()))
    }

    private fun drawOverlay(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // 半透明深色底；编辑面板时更深
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(if (editing) 215 else 207, 18, 18, 18)
        c.drawRect(0f, 0f, w, h, paint)
        // Panel mode stops after the backdrop, because the editor widgets draw the text.
        if (editing) return  // 面板模式只画底色
        val green = Color.rgb(149, 236, 105)
        val red = Color.rgb(250, 81, 81)
        // The bubble and waveform are centered at 57% of the view height.
        val waveCy = h * 0.57f

        if (stoppedSeconds > 0) {            // 录音已停止：绿条冻结显示时长
            drawStopped(c, w, waveCy, green)
            return
        }
        val isSend = zone == "send"
        val secs = elapsed()

        // —— 上浮框：取消区为红，其余为绿 ——
        var boxW = growWidth(secs)
        var boxH = dp(71f)
        var boxCx = w / 2f
        // Cancel shrinks the bubble to a fixed 72 dp box centered 69 dp from the left. Text widens
        // it to the full width minus 28 dp and sizes its height to the wrapped transcript.
        when (zone) {
            "cancel" -> { boxCx = dp(69f); boxW = dp(72f); boxH = dp(71f) }
            "text" -> {
                boxW = w - dp(28f)                                            // 满宽
                // Height is at least 84 dp. Empty text measures 24 dp, and 24 + 48 = 72 dp, so the
                // 84 dp floor applies.
                boxH = maxOf(dp(84f),                                         // 高 = 内边距 + 文字高度
                    measureTextHeight(w - dp(64f)) + dp(48f))
            }
        }
        // 最后 10 秒在上浮框上方倒计时
        if (secs >= 50f) {
            // Seconds left, rounded up and never below 1. At 52.3 s this gives ceil(7.7) = 8; at
            // or past 60 s it stays 1.
            val remain = maxOf(1, kotlin.math.ceil((60f - secs).toDouble()).toInt())
            text.color = Color.WHITE
            text.textSize = dp(16f)
            text.isFakeBoldText = false
            // The wording depends on the zone: in the send zone it announces an automatic send,
            // and in the other zones a stop.
            val u = if (zone == "send") "自动发送" else "停止"
            c.drawText("$remain″后将$u", w / 2f, waveCy + dp(71f) / 2f - dp(71f) - dp(60f), text)
        }
        // Redraws every 200 ms while recording so the width and countdown follow the clock.
        // Stopped and panel modes return earlier, which ends this loop.
        canvasView.postInvalidateDelayed(200)
        paint.color = if (zone == "cancel") red else green
        rect.set(boxCx - boxW / 2f, waveCy + dp(71f) / 2f - boxH, boxCx + boxW / 2f,
            waveCy + dp(71f) / 2f)                    // 上浮框底边固定，加高时向上长
        c.drawRoundRect(rect, dp(14f), dp(14f), paint)
        val tip = dp(8f)                     // 冒泡尖角：高 8dp，朝下
        // In text mode the tip moves to 90 dp from the right edge; otherwise it stays under the
        // bubble center.
        val ax = if (zone == "text") w - dp(90f) else boxCx
        path.reset()
        path.moveTo(ax - tip, rect.bottom - 1f)
        path.lineTo(ax, rect.bottom + tip)
        path.lineTo(ax + tip, rect.bottom - 1f)
        path.close()
        c.drawPath(path, paint)
        if (zone == "text") {
            // The wrap width w - 64 dp matches measureTextHeight. With an 18 dp left inset inside
            // a box w - 28 dp wide, it leaves 18 dp on each side.
            val lay = StaticLayout(liveText, TextPaint(
                Paint.ANTI_ALIAS_FLAG).also { it.color = Color.BLACK; it.textSize = dp(18f) },
                (w - dp(64f)).toInt(), Layout.Alignment.ALIGN_NORMAL, 1.1f, 0f, false)
            c.save()
            c.translate(rect.left + dp(18f), rect.top + dp(14f))
            lay.draw(c)
            // 闪烁光标，位于末行行尾
            if (SystemClock.uptimeMillis() / 500 % 2 == 0L) {
                val ln = maxOf(0, lay.lineCount - 1)
                // With no text, the cursor sits at the left edge; otherwise it sits 2 dp after the
                // end of the last line.
                val cx = if (liveText.isEmpty()) 0f else lay.getLineRight(ln) + dp(2f)
                paint.color = Color.rgb(7, 193, 96)
                // This overwrites rect, so the small waveform below is placed from boxCx and boxW
                // rather than from the bubble rectangle.
                rect.set(cx, lay.getLineTop(ln) + dp(1f), cx + dp(2f), lay.getLineBottom(ln) - dp(1f))
                c.drawRect(rect, paint)
            }
            c.restore()
            // The waveform sits in the bubble's bottom-right corner and uses only the newest 10
            // samples.
            drawWave(c, boxCx + boxW / 2f - dp(32f), waveCy + dp(71f) / 2f - dp(22f), dp(26f), 10, dp(13f),
                Color.rgb(60, 110, 40))   // 右下角小波形
            canvasView.postInvalidateDelayed(250)   // 驱动光标闪烁
        } else if (zone == "cancel") {
            // The cancel box is small, so only the newest 12 samples are shown.
            drawWave(c, boxCx, waveCy, dp(30f), 12, dp(16f), Color.WHITE)   // 红底上白色波形
        } else {
            // The send bubble shows all 30 samples.
            drawWave(c, boxCx, waveCy, dp(67f), 30, dp(20f), Color.rgb(60, 110, 40))
        }

        // —— 两侧倾斜的胶囊与提示文字 ——
        val pillY = h - dp(116f)
        // Pills are centered at 23.5% and 76.5% of the width, each 46% wide and tilted by -7 and
        // +7 degrees; the active one is enlarged and lightened.
        drawPill(c, w * 0.235f, pillY - dp(4f), w * 0.46f, dp(60f), -7f, "取消", zone == "cancel")
        drawPill(c, w * 0.765f, pillY - dp(4f), w * 0.46f, dp(60f), 7f, "滑到这里 转文字", zone == "text")
        if (zone == "cancel") hint(c, w * 0.19f, pillY - dp(56f), -7f, "松手 取消")
        if (zone == "text") hint(c, w * 0.82f, pillY - dp(56f), 7f, "松手 编辑文字")

        // —— 底部大圆弧：在发送区时高亮渐变并显示「松开 发送」，否则下沉显示「语音」 ——
        val dzCy = h - dp(87f) + if (isSend) 0f else dp(10f)
        // The oval is 2.5 widths wide and centered, so only its shallow top edge shows above the
        // bottom of the screen.
        rect.set(w / 2f - w * 1.25f, dzCy, w / 2f + w * 1.25f, dzCy + w * 2.5f)
        // In the send zone the vertical gradient overrides the flat color set next; otherwise the
        // flat color fills the arc.
        paint.shader = if (isSend) LinearGradient(0f, dzCy, 0f, h,
            Color.rgb(214, 214, 214), Color.rgb(170, 170, 170), Shader.TileMode.CLAMP) else null
        paint.color = Color.rgb(80, 80, 80)
        c.drawOval(rect, paint)
        // Clears the shader so later fills on the shared paint are flat again.
        paint.shader = null
        text.color = if (isSend) Color.BLACK else Color.argb(200, 255, 255, 255)
        text.textSize = dp(16f)
        text.isFakeBoldText = isSend
        c.drawText(if (isSend) "松开 发送" else "语音", w / 2f, dzCy + dp(40f), text)
        text.isFakeBoldText = false
    }

    private fun drawStopped(c: Canvas, w: Float, cy: Float, green: Int) {
        // Width follows the recorded seconds on the same curve as live recording, so the frozen
        // bubble keeps its final size; 20 s gives 158 + 58 = 216 dp.
        val boxW = growWidth(stoppedSeconds.toFloat())
        val boxH = dp(71f)
        val bottom = cy + boxH / 2f
        paint.shader = null
        paint.color = green
        rect.set(w / 2f - boxW / 2f, bottom - dp(71f), w / 2f + boxW / 2f, bottom)
        c.drawRoundRect(rect, dp(14f), dp(14f), paint)
        // 冒泡尖角，上沿压进框内 1px
        path.reset()
        val tip = dp(8f)
        path.moveTo(w / 2f - tip, bottom - 1f); path.lineTo(w / 2f, bottom + tip)
        path.lineTo(w / 2f + tip, bottom - 1f); path.close()
        c.drawPath(path, paint)
        // 图标 + 时长，整体居中
        text.color = Color.rgb(30, 60, 20)
        text.textSize = dp(20f)
        val label = "$stoppedSeconds″"
        val lw = text.measureText(label)
        val iw = dp(22f)
        val gap = dp(6f)
        val group = iw + gap + lw
        // Icon, gap and label are centered as one group: a 30 dp label makes a 58 dp group whose
        // left edge is at w/2 - 29 dp.
        val gx = w / 2f - group / 2f
        c.save()
        c.translate(gx, cy - iw / 2f)
        LineIcon("wave-right", Color.rgb(30, 60, 20), iw.toInt(), dp(2f)).draw(c)
        c.restore()
        // The label is drawn from its left edge, then alignment goes back to center for all other
        // text on the shared paint.
        text.textAlign = Paint.Align.LEFT
        c.drawText(label, gx + iw + gap, cy + dp(7f), text)
        text.textAlign = Paint.Align.CENTER
        // "已停止"在上浮框上方
        text.color = Color.WHITE
        text.textSize = dp(20f)
        c.drawText("已停止", w / 2f, bottom - dp(71f) - dp(60f), text)
    }

    private fun measureTextHeight(maxW: Float): Float {
        // Empty text returns a one-line placeholder height of 24 dp without building a layout.
        if (liveText.isEmpty()) return dp(24f)
        // Uses the same 18 dp size and 1.1 line spacing as drawing, so the measured height fits
        // the rendered text.
        val l = StaticLayout(liveText, TextPaint(Paint.ANTI_ALIAS_FLAG)
            .also { it.textSize = dp(18f) }, maxW.toInt(),
            Layout.Alignment.ALIGN_NORMAL, 1.1f, 0f, false)
        return l.height.toFloat()
    }

    private fun drawWave(c: Canvas, cx: Float, cy: Float, width: Float, n: Int,
                         maxH: Float, color: Int) {
        paint.color = color
        paint.shader = null
        // Each bar gets an equal slot; the bar fills 42% of it, at least 1 dp, and is centered
        // within the slot.
        val slot = width / n
        val bar = maxOf(dp(1f), slot * 0.42f)
        for (i in 0 until n) {
            // Reads the newest n samples with the oldest on the left, so n must be at most
            // levels.size (30).
            val v = levels[levels.size - n + i]
            // A sine envelope tapers the ends: for n = 30, the first bar gets about 0.34 and the
            // middle bars nearly 1.0.
            val env = 0.3f + 0.7f * kotlin.math.sin(Math.PI * (i + 0.5) / n).toFloat()
            // Height is 3 dp plus the scaled level; the level is boosted by 1.4 and capped at 1.
            // With v = 0.5, env = 1 and maxH = 20 dp, this gives 3 + 0.7 × 17 = 14.9 dp.
            val h = dp(3f) + minOf(1f, v * 1.4f) * env * (maxH - dp(3f))
            val x = cx - width / 2f + i * slot + (slot - bar) / 2f
            rect.set(x, cy - h / 2f, x + bar, cy + h / 2f)
            // A corner radius of half the bar width rounds both ends fully.
            c.drawRoundRect(rect, bar / 2f, bar / 2f, paint)
        }
    }

    private fun drawPill(c: Canvas, cx: Float, cy: Float, pw: Float, ph: Float,
                         deg: Float, label: String, active: Boolean) {
        c.save()
        // Rotates around the pill's own center so the tilt does not move it; save and restore
        // confine the rotation to this pill.
        c.rotate(deg, cx, cy)
        // The active pill grows by 8% in both width and height.
        val s = if (active) 1.08f else 1f
        paint.shader = null
        paint.color = if (active) Color.rgb(230, 230, 230) else Color.rgb(92, 92, 92)
        rect.set(cx - pw * s / 2f, cy - ph * s / 2f, cx + pw * s / 2f, cy + ph * s / 2f)
        c.drawRoundRect(rect, ph * s / 2f, ph * s / 2f, paint)   // 全圆角(radius=h/2)
        text.color = if (active) Color.BLACK else Color.argb(220, 255, 255, 255)
        text.textSize = dp(16f)
        text.isFakeBoldText = active
        // A baseline 6 dp below center roughly centers the 16 dp text vertically.
        c.drawText(label, cx, cy + dp(6f), text)
        text.isFakeBoldText = false
        c.restore()
    }

    /**
     * Draws small tilted hint text at the same angle as the pill on that side; save and restore
     * confine the rotation.
     */
    private fun hint(c: Canvas, cx: Float, cy: Float, deg: Float, label: String) {
        c.save()
        c.rotate(deg, cx, cy)
        text.color = Color.argb(170, 255, 255, 255)
        text.textSize = dp(14f)
        c.drawText(label, cx, cy, text)
        c.restore()
    }

}
