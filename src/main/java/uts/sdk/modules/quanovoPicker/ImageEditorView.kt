/*
 * Hosts the editor: the bitmap is decoded on host.io and drawn by the inner Board, with a
 * StickerStage of the same bounds above it that edits the shared stickers list in bitmap pixel
 * coordinates. Each pixel edit (stroke, mosaic, crop, rotate) builds a new bitmap and swaps it in
 * through setImage after pushUndo has stored the old one with sticker copies. The tool field
 * decides whether the board, palette or crop bar respond, and refreshTools must follow each
 * change. Saving draws sticker copies onto a bitmap copy on host.io, then posts back to close and
 * call onDone.
 */
package uts.sdk.modules.quanovoPicker

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// 图片编辑页：画笔 / 文字 / 表情 / 马赛克 / 裁剪 / 旋转 / 撤销；完成时导出静态 jpg 到 host.outDir()。
// 取消不回调 onDone；未做任何修改时完成回调 path = null（视为确认原图）。

@SuppressLint("ViewConstructor")
internal class ImageEditorView(
    private val host: PickerOverlay,
    private val media: PMedia,
    private val onDone: (String?, Int, Int, Long) -> Unit
) : FrameLayout(host.context) {

    /**
     * One undo step: the bitmap current before an edit, plus sticker copies taken at that moment.
     */
    private class Snap(val bmp: Bitmap, val stickers: List<Sticker>)

    private val ctx = host.context
    private var bmp: Bitmap? = null
    private val undo = ArrayList<Snap>()
    /**
     * The same list object is handed to the stage, so its drags, adds and deletes change it
     * directly; code here refills it in place so both keep one reference.
     */
    private val stickers = ArrayList<Sticker>()
    /**
     * -1 means no active tool; only PIcon.PEN, PIcon.MOSAIC or PIcon.CROP are ever stored, since
     * the other buttons act at once.
     */
    private var tool = -1
    private var penColor = PK.RED
    /**
     * Set by undoable changes, undo, text edits and stage moves; with a non-empty sticker list it
     * makes cancel ask first and save write a file.
     */
    private var dirty = false
    /**
     * Makes close run once and drops a decode result that arrives after the editor has gone.
     */
    private var closed = false
    /**
     * True while the export runs; tools, cancel and a second save are ignored until the
     * main-thread result clears it.
     */
    private var saving = false
    private val backFn: () -> Unit = { askCancel() }

    private val board = Board()
    /**
     * Stage callbacks: test a raw screen point against the trash, show or highlight the trash,
     * reopen a text sticker, mark the edit dirty.
     */
    private val stage = StickerStage(host, stickers, { x, y -> overTrash(x, y) }, { a, hot -> showTrash(a, hot) },
        { s -> openText(s) }, { dirty = true })
    private val tools = LinearLayout(ctx)
    private val icons = HashMap<Int, PIcon>()
    private val palette = LinearLayout(ctx)
    private val dots = ArrayList<ColorDot>()
    private val cropBar = LinearLayout(ctx)
    private val trash = LinearLayout(ctx)
    private val trashText = makeText(ctx, "拖到此处删除", 12f, Color.WHITE, false)

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
        // Board and stage get identical bounds, so their equal-ratio fits of the same bitmap size
        // share scale and offset and stickers line up with pixels.
        val area = { LayoutParams(PK.MATCH, PK.MATCH).apply { topMargin = host.statusH + dpi(ctx, 52f); bottomMargin = host.navH + dpi(ctx, 120f) } }
        addView(board, area())
        // Added after the board, the stage sits on top and sees touches first; a touch that misses
        // every sticker returns false and reaches the board.
        addView(stage, area())

        val top = FrameLayout(ctx).apply { setPadding(0, host.statusH, 0, 0) }
        val cancel = PIcon(ctx, PIcon.CLOSE)
        cancel.iconSize = dpx(ctx, 24f)
        cancel.setOnClickListener { host.guard { askCancel() } }
        top.addView(cancel, LayoutParams(dpi(ctx, 52f), PK.MATCH, Gravity.START))
        val done = makeText(ctx, "完成", 14f, Color.WHITE, false)
        done.background = roundBg(PK.GREEN, dpx(ctx, 4f))
        done.setPadding(dpi(ctx, 14f), 0, dpi(ctx, 14f), 0)
        done.setOnClickListener { host.guard { save() } }
        top.addView(done, LayoutParams(PK.WRAP, dpi(ctx, 32f), Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = dpi(ctx, 12f) })
        addView(top, LayoutParams(PK.MATCH, host.statusH + dpi(ctx, 52f), Gravity.TOP))

        // 画笔色板
        palette.orientation = LinearLayout.HORIZONTAL
        for (c in PK.PALETTE) {
            val d = ColorDot(ctx, c)
            d.setOnClickListener { host.guard { penColor = c; refreshTools() } }
            dots.add(d)
            palette.addView(d, LinearLayout.LayoutParams(0, PK.MATCH, 1f))
        }
        addView(palette, LayoutParams(PK.MATCH, dpi(ctx, 44f), Gravity.BOTTOM).apply { bottomMargin = host.navH + dpi(ctx, 64f) })

        // 裁剪确认条
        cropBar.orientation = LinearLayout.HORIZONTAL
        val reset = makeText(ctx, "还原", 15f, Color.WHITE, false)
        reset.setOnClickListener { host.guard { board.resetCrop() } }
        cropBar.addView(reset, LinearLayout.LayoutParams(0, PK.MATCH, 1f))
        val apply = makeText(ctx, "确定", 15f, PK.GREEN, true)
        apply.setOnClickListener { host.guard { applyCrop() } }
        cropBar.addView(apply, LinearLayout.LayoutParams(0, PK.MATCH, 1f))
        addView(cropBar, LayoutParams(PK.MATCH, dpi(ctx, 44f), Gravity.BOTTOM).apply { bottomMargin = host.navH + dpi(ctx, 64f) })

        // 工具栏
        tools.orientation = LinearLayout.HORIZONTAL
        tools.setBackgroundColor(PK.BAR)
        tools.setPadding(dpi(ctx, 8f), 0, dpi(ctx, 8f), host.navH)
        for (k in intArrayOf(PIcon.PEN, PIcon.TEXT, PIcon.EMOJI, PIcon.MOSAIC, PIcon.CROP, PIcon.ROTATE, PIcon.UNDO)) {
            val ic = PIcon(ctx, k)
            ic.iconSize = dpx(ctx, 24f)
            ic.setOnClickListener { host.guard { onTool(k) } }
            icons[k] = ic
            tools.addView(ic, LinearLayout.LayoutParams(0, PK.MATCH, 1f))
        }
        addView(tools, LayoutParams(PK.MATCH, host.navH + dpi(ctx, 56f), Gravity.BOTTOM))

        trash.orientation = LinearLayout.VERTICAL
        trash.gravity = Gravity.CENTER
        PIcon(ctx, PIcon.TRASH).apply { iconSize = dpx(ctx, 24f); trash.addView(this, LinearLayout.LayoutParams(dpi(ctx, 28f), dpi(ctx, 28f))) }
        trash.addView(trashText, LinearLayout.LayoutParams(PK.WRAP, PK.WRAP))
        trash.visibility = GONE
        addView(trash, LayoutParams(dpi(ctx, 168f), dpi(ctx, 72f), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = host.navH + dpi(ctx, 130f) })
        refreshTools()
    }

    fun open() {
        // Registered before loading starts, so back during decoding already goes through
        // askCancel.
        host.backStack.add(backFn)
        alpha = 0f
        animate().alpha(1f).setDuration(180).start()
        try {
            host.io.execute {
                // A previously exported edit is reopened from its file so editing continues from
                // it; otherwise the original uri is decoded with its orientation.
                val ep = media.editedPath
                val b = try {
                    if (ep != null) Img.decodeFile(ep, 2048, 8_000_000L) else Img.decodeUri(ctx, media.uri, Img.orientation(ctx, media), 2048, 8_000_000L)
                } catch (_: Throwable) { null }
                // The mutable copy is made off the main thread; any decode or copy failure becomes
                // null, which onLoaded reports before closing.
                val m = try { b?.copy(Bitmap.Config.ARGB_8888, true) } catch (_: Throwable) { null }
                // The closed check drops the result if the user left while it decoded.
                host.main.post { host.guard { if (!closed) onLoaded(m) } }
            }
        } catch (_: Throwable) { host.toast("图片无法编辑"); close() }
    }

    private fun onLoaded(b: Bitmap?) {
        if (b == null) { host.toast("图片无法编辑"); close(); return }
        setImage(b)
    }

    /**
     * Every bitmap swap passes here so the stage's content size follows the new width and height
     * before both layers redraw.
     */
    private fun setImage(b: Bitmap) {
        bmp = b
        stage.contentW = b.width
        stage.contentH = b.height
        board.invalidate(); stage.invalidate()
    }

    // -------- 工具 --------
    private fun onTool(k: Int) {
        if (bmp == null || saving) return
        when (k) {
            // Tapping the active tool again switches it off: PEN then PEN leaves tool at -1.
            PIcon.PEN, PIcon.MOSAIC -> { tool = if (tool == k) -1 else k; board.cropping = false }
            // cropping is true only when this tap selected CROP, and each entry starts from the
            // full image; switching to another tool leaves the rectangle unapplied.
            PIcon.CROP -> { tool = if (tool == k) -1 else k; board.cropping = tool == k; if (board.cropping) board.resetCrop() }
            PIcon.TEXT -> { tool = -1; board.cropping = false; openText(null) }
            // pushUndo runs before the sticker is added, so undo restores the list without it.
            PIcon.EMOJI -> { tool = -1; board.cropping = false; StickerEmojiPanel(host) { e -> pushUndo(); stage.add(Sticker(e, Color.BLACK, false, true)) }.open(this) }
            PIcon.ROTATE -> rotate()
            PIcon.UNDO -> undoLast()
        }
        refreshTools()
    }

    private fun refreshTools() {
        for ((k, ic) in icons) ic.color = if (k == tool) PK.GREEN else Color.WHITE
        icons[PIcon.UNDO]?.alpha = if (undo.isEmpty()) 0.4f else 1f
        palette.visibility = if (tool == PIcon.PEN) VISIBLE else GONE
        cropBar.visibility = if (tool == PIcon.CROP) VISIBLE else GONE
        // INVISIBLE during cropping, so stickers neither cover the crop frame nor take its drags.
        stage.visibility = if (tool == PIcon.CROP) INVISIBLE else VISIBLE
        for (d in dots) d.setSelectedDot(d.dotColor == penColor)
        board.invalidate()
    }

    private fun pushUndo() {
        // Stored by reference; it stays intact because every edit in this class creates a new
        // bitmap instead of drawing into bmp.
        val b = bmp ?: return
        undo.add(Snap(b, stickers.map { it.copy() }))
        // The 13th snapshot pushes out the oldest, so at most 12 bitmaps are held.
        if (undo.size > 12) undo.removeAt(0)
        dirty = true
    }

    private fun undoLast() {
        val s = undo.removeLastOrNull() ?: return
        // Refilled in place so the stage keeps the same list; dirty is set even when this undo
        // returns to the unedited image.
        stickers.clear(); stickers.addAll(s.stickers)
        setImage(s.bmp)
        dirty = true
    }

    private fun rotate() {
        val b = bmp ?: return
        // Taken before the swap: the old bitmap's on-screen rectangle, from which the rotated one
        // animates in.
        val from = RectF().also { board.fit(it) }
        pushUndo()
        val r = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(-90f) }, true)
        // 逆时针 90°：(x, y) → (y, W - x)
        for (s in stickers) { val x = s.cx; s.cx = s.cy; s.cy = b.width - x; s.rotation -= 90f }
        setImage(r)
        // The crop rectangle was in pre-rotation coordinates, so it returns to the new full frame.
        board.resetCrop()
        board.animateFrom(from)
    }

    private fun applyCrop() {
        val b = bmp ?: return
        val c = board.crop
        // Bounds are truncated to whole pixels and clamped: left 10.7 and width 500.9 on a
        // 400-wide image give l 10 and w 390.
        val l = max(0, c.left.toInt()); val t = max(0, c.top.toInt())
        val w = min(b.width - l, c.width().toInt()); val h = min(b.height - t, c.height().toInt())
        tool = -1; board.cropping = false
        // A crop covering the whole image only leaves crop mode, with no undo entry or new bitmap.
        if (w > 0 && h > 0 && (w < b.width || h < b.height)) {
            val from = RectF().also { board.fit(it) }
            val s = from.width() / b.width
            // from becomes the crop region's current screen rectangle: with the fit at left 0 and
            // s 0.5, l 200 gives from.left 100, so the result grows from where it sat.
            from.set(from.left + l * s, from.top + t * s, from.left + (l + w) * s, from.top + (t + h) * s)
            pushUndo()
            // Centres shift by the crop origin so each sticker stays over the same pixels;
            // stickers outside the crop keep coordinates outside the new image.
            for (st in stickers) { st.cx -= l; st.cy -= t }
            setImage(Bitmap.createBitmap(b, l, t, w, h))
            board.animateFrom(from)
        }
        refreshTools()
    }

    // -------- 文字贴纸 / 垃圾桶 --------
    private fun openText(existing: Sticker?) {
        // Edits to an existing sticker change it in place and only set dirty, with no undo step; a
        // new sticker pushes undo first. Empty text deletes an existing sticker and adds nothing
        // for a new one.
        StickerTextPanel(host, existing,
            { text, color, bg ->
                if (existing != null) { existing.text = text; existing.color = color; existing.bgMode = bg; dirty = true }
                else { pushUndo(); stage.add(Sticker(text, color, bg, false)) }
                stage.invalidate(); refreshTools()
            },
            { if (existing != null) { stickers.remove(existing); dirty = true }; stage.invalidate() }
        ).open(this)
    }

    private fun showTrash(active: Boolean, hot: Boolean) {
        trash.visibility = if (active) VISIBLE else GONE
        trash.background = roundBg(if (hot) PK.RED else Color.argb(200, 0x28, 0x28, 0x28), dpx(ctx, 10f))
        trashText.text = if (hot) "松手即可删除" else "拖到此处删除"
    }

    private fun overTrash(rx: Float, ry: Float): Boolean {
        if (trash.visibility != VISIBLE) return false
        val loc = IntArray(2); trash.getLocationOnScreen(loc)
        return rx >= loc[0] && rx <= loc[0] + trash.width && ry >= loc[1] && ry <= loc[1] + trash.height
    }

    // -------- 完成 / 取消 --------
    private fun askCancel() {
        if (saving) return
        if (!dirty && stickers.isEmpty()) close() else host.confirm("放弃本次编辑？", "放弃", "取消") { close() }
    }

    private fun save() {
        val b = bmp ?: return
        if (saving) return
        // An unchanged image reports path null with zero size, so the caller keeps the original.
        if (!dirty && stickers.isEmpty()) { close(); onDone(null, 0, 0, 0L); return }
        saving = true
        // Copied on the main thread so later stage changes cannot reach the background drawing.
        val snap = stickers.map { it.copy() }
        host.showHud("正在处理", null)
        try {
            host.io.execute {
                var file: File? = null
                var w = 0; var h = 0
                try {
                    // Drawn onto a copy so b, which the undo stack and board may still hold, is
                    // left as is.
                    val outBmp = b.copy(Bitmap.Config.ARGB_8888, true)
                    val c = Canvas(outBmp)
                    val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    // Stickers are already in bitmap pixels, so no scaling is needed; 0f is the
                    // outline width the stage uses for unselected stickers.
                    for (s in snap) StickerPainter.draw(c, s, p, 0f)
                    val f = File(host.outDir(), "EDIT_" + System.currentTimeMillis() + ".jpg")
                    val ok = FileOutputStream(f).use { os -> outBmp.compress(Bitmap.CompressFormat.JPEG, 92, os) }
                    w = outBmp.width; h = outBmp.height
                    outBmp.recycle()
                    // The file is kept only if compress succeeded and wrote bytes; otherwise it is
                    // deleted and file stays null.
                    if (ok && f.length() > 0L) file = f else f.delete()
                } catch (_: Throwable) {}
                val out = file; val ow = w; val oh = h
                host.main.post { host.guard {
                    host.hideHud(); saving = false
                    // On failure the editor stays open with its edits so the user can try again.
                    if (out == null) { host.toast("图片保存失败"); return@guard }
                    close()
                    // onDone receives path, pixel width, pixel height and file byte length, after
                    // close has run.
                    onDone(out.absolutePath, ow, oh, out.length())
                } }
            }
        } catch (_: Throwable) { saving = false; host.hideHud(); host.toast("图片保存失败") }
    }

    fun close() {
        if (closed) return
        closed = true
        host.backStack.remove(backFn)
        animate().alpha(0f).setDuration(160).withEndAction {
            try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {}
        }.start()
    }

    // -------- 画板 --------
    inner class Board : View(ctx) {
        /**
         * During animation onDraw interpolates the bitmap's rectangle from animFrom to the fitted
         * one by animT; strokes and the crop frame always use the fitted rectangle.
         */
        var animFrom: RectF? = null
        var animT = 1f
        var cropping = false
        val crop = RectF()
        private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val dst = RectF()
        private val tmp = RectF()
        private var stroke: Path? = null
        private var mosaic: Bitmap? = null
        private var lastX = 0f; private var lastY = 0f
        /**
         * A corner combines bits: a touch near the top-left corner gives 1 or 2 = 3 and moves both
         * edges.
         */
        private var grab = 0 // 裁剪：1 左 2 上 4 右 8 下，16 整体移动

        /**
         * Equal-ratio fit centred in the view: a 2000×1000 bitmap in a 1080×1500 view gets s 0.54
         * and the rectangle 0,480 to 1080,1020; false before loading or layout.
         */
        fun fit(out: RectF): Boolean {
            val b = bmp ?: return false
            if (width <= 0 || height <= 0) return false
            val s = min(width / b.width.toFloat(), height / b.height.toFloat())
            val l = (width - b.width * s) / 2f; val t = (height - b.height * s) / 2f
            out.set(l, t, l + b.width * s, t + b.height * s)
            return true
        }

        fun animateFrom(from: RectF) {
            animFrom = RectF(from)
            animT = 0f
            val a = ValueAnimator.ofFloat(0f, 1f)
            a.duration = 220
            a.addUpdateListener { animT = it.animatedValue as Float; invalidate() }
            a.addListener(AnimateFromListener(this))
            a.start()
        }

        fun resetCrop() { bmp?.let { crop.set(0f, 0f, it.width.toFloat(), it.height.toFloat()) }; invalidate() }

        /**
         * Widths are divided by the scale because the path is in bitmap pixels, so it shows as 24
         * dp or 4 dp on screen and bakes in at that look; the mosaic shader comes from a same-size
         * pixelated copy, so blocks align with the pixels beneath.
         */
        private fun strokePaint(scale: Float): Paint {
            val sp = Paint(Paint.ANTI_ALIAS_FLAG)
            sp.style = Paint.Style.STROKE
            sp.strokeCap = Paint.Cap.ROUND; sp.strokeJoin = Paint.Join.ROUND
            if (tool == PIcon.MOSAIC) {
                sp.strokeWidth = dpx(ctx, 24f) / scale
                mosaic?.let { sp.shader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            } else {
                sp.strokeWidth = dpx(ctx, 4f) / scale
                sp.color = penColor
            }
            return sp
        }

        override fun onDraw(c: Canvas) {
            val b = bmp ?: return
            if (!fit(dst)) return
            val from = animFrom
            if (from != null) ZoomTransitionView.lerp(from, dst, animT, tmp) else tmp.set(dst)
            c.drawBitmap(b, null, tmp, p)
            val s = dst.width() / b.width
            stroke?.let {
                // The stroke is stored in bitmap pixels, so the canvas moves to the fitted origin
                // and scales by s.
                c.save(); c.translate(dst.left, dst.top); c.scale(s, s)
                c.drawPath(it, strokePaint(s)); c.restore()
            }
            if (cropping) {
                val l = dst.left + crop.left * s; val t = dst.top + crop.top * s
                val r = dst.left + crop.right * s; val bt = dst.top + crop.bottom * s
                p.style = Paint.Style.FILL; p.color = Color.argb(150, 0, 0, 0)
                c.drawRect(0f, 0f, width.toFloat(), t, p); c.drawRect(0f, bt, width.toFloat(), height.toFloat(), p)
                c.drawRect(0f, t, l, bt, p); c.drawRect(r, t, width.toFloat(), bt, p)
                p.style = Paint.Style.STROKE; p.color = Color.WHITE; p.strokeWidth = dpx(ctx, 1.5f)
                c.drawRect(l, t, r, bt, p)
                p.strokeWidth = dpx(ctx, 4f)
                val k = dpx(ctx, 16f)
                for ((x, y) in listOf(l to t, r to t, l to bt, r to bt)) {
                    c.drawLine(x, y, if (x == l) x + k else x - k, y, p)
                    c.drawLine(x, y, x, if (y == t) y + k else y - k, p)
                }
                p.style = Paint.Style.FILL
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(e: MotionEvent): Boolean {
            val b = bmp ?: return false
            if (!fit(dst)) return false
            val s = dst.width() / b.width
            // Example: with dst.left 0 and s 0.5, e.x 300 maps to x 600.
            val x = (e.x - dst.left) / s; val y = (e.y - dst.top) / s
            if (cropping) return cropTouch(e, x, y, s, b)
            if (tool != PIcon.PEN && tool != PIcon.MOSAIC) return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Rebuilt from the current bitmap at each stroke start, so it includes earlier
                    // edits.
                    if (tool == PIcon.MOSAIC) mosaic = pixelate(b)
                    // The tiny segment lets a tap without movement still leave a dot.
                    stroke = Path().apply { moveTo(x, y); lineTo(x + 0.1f, y) }
                    lastX = x; lastY = y
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    // The previous point is the control and the midpoint the end, smoothing the
                    // line.
                    stroke?.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f)
                    lastX = x; lastY = y
                }
                MotionEvent.ACTION_UP -> {
                    val path = stroke ?: return true
                    path.lineTo(x, y)
                    val paint = strokePaint(s)
                    // The old bitmap is saved for undo, the stroke is baked into a fresh copy, and
                    // the copy becomes bmp.
                    pushUndo()
                    val nb = b.copy(Bitmap.Config.ARGB_8888, true)
                    Canvas(nb).drawPath(path, paint)
                    stroke = null
                    mosaic = null
                    setImage(nb)
                    refreshTools()
                }
                MotionEvent.ACTION_CANCEL -> { stroke = null; mosaic = null }
            }
            invalidate()
            return true
        }

        /**
         * Downscales then upscales without filtering: a 4000×3000 image uses 83 px blocks via a
         * 48×36 bitmap; small images use at least 8 px blocks.
         */
        private fun pixelate(b: Bitmap): Bitmap {
            val block = max(8, max(b.width, b.height) / 48)
            val small = Bitmap.createScaledBitmap(b, max(1, b.width / block), max(1, b.height / block), true)
            return Bitmap.createScaledBitmap(small, b.width, b.height, false)
        }

        private fun cropTouch(e: MotionEvent, x: Float, y: Float, s: Float, b: Bitmap): Boolean {
            // 24 dp touch tolerance and 48 dp minimum side, converted to bitmap pixels.
            val tol = dpx(ctx, 24f) / s
            val minSide = dpx(ctx, 48f) / s
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    grab = 0
                    if (abs(x - crop.left) < tol) grab = grab or 1
                    if (abs(y - crop.top) < tol) grab = grab or 2
                    if (abs(x - crop.right) < tol) grab = grab or 4
                    if (abs(y - crop.bottom) < tol) grab = grab or 8
                    // Inside the rectangle but near no edge moves the whole frame; outside it the
                    // touch is not consumed.
                    if (grab == 0 && crop.contains(x, y)) grab = 16
                    lastX = x; lastY = y
                    if (grab != 0) parent?.requestDisallowInterceptTouchEvent(true)
                    return grab != 0
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = x - lastX; val dy = y - lastY
                    lastX = x; lastY = y
                    val w = b.width.toFloat(); val h = b.height.toFloat()
                    if (grab == 16) {
                        val mx = dx.coerceIn(-crop.left, w - crop.right); val my = dy.coerceIn(-crop.top, h - crop.bottom)
                        crop.offset(mx, my)
                    } else {
                        // Each grabbed edge stays within the image and at least minSide from the
                        // opposite edge.
                        if (grab and 1 != 0) crop.left = (crop.left + dx).coerceIn(0f, crop.right - minSide)
                        if (grab and 2 != 0) crop.top = (crop.top + dy).coerceIn(0f, crop.bottom - minSide)
                        if (grab and 4 != 0) crop.right = (crop.right + dx).coerceIn(crop.left + minSide, w)
                        if (grab and 8 != 0) crop.bottom = (crop.bottom + dy).coerceIn(crop.top + minSide, h)
                    }
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> grab = 0
            }
            return true
        }
    }
}
