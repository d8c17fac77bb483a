/*
 * Robolectric tests for the media picker overlay, its options, its image and video editors, video
 * compression and export. setUp registers the FakeMedia provider under the "media" authority with
 * an empty row list and grants the image and video read permissions. image() and video() write
 * files under cacheDir and add matching rows. open() calls openQuanovoPickerByJs and waits until
 * the grid shows the expected count, and every result arrives through callback as one JSON string
 * in events. waitFor mixes real sleeps with looper time because some work completes outside the
 * main looper before posting back.
 */
package uts.sdk.modules.quanovoPicker

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.media.FakeMedia
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertNull

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    /**
     * Kept so tearDown can stop and destroy the activity, unless a test already did.
     */
    private lateinit var controller: ActivityController<HostActivity>
    private val activity get() = controller.get()
    /**
     * Holds each callback's first argument as text; result() expects exactly one.
     */
    private val events = ArrayList<String>()
    private val callback = object : UTSCallback() {
        override fun invoke(vararg args: Any?) { events += args[0].toString() }
    }
    private lateinit var media: File
    private lateinit var outDir: File

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        // FakeMedia.rows is cleared before the provider is built, so rows from an earlier test
        // never show up.
        FakeMedia.rows.clear()
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        // media holds the source files. outDir is left uncreated, so each test decides whether it
        // exists.
        media = File(activity.cacheDir, "store").apply { mkdirs() }
        outDir = File(activity.cacheDir, "out")
        grant(true)
    }

    @After
    fun tearDown() {
        // Closes a picker that is still open with an empty result, then gives it 300 ms to leave.
        overlay()?.finish("{}")
        idle(300)
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun grant(on: Boolean) {
        val app = shadowOf(activity.application)
        // Image and video permissions are granted or denied together.
        val perms = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        if (on) app.grantPermissions(*perms) else app.denyPermissions(*perms)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Each of up to 300 rounds sleeps 10 ms of wall time and then runs 20 ms of looper time,
        // about 6 s of looper time in all. This lets work outside the main looper post back.
        repeat(300) { if (cond()) return; Thread.sleep(10); idle(20) }
        // The failure message names the wait and prints the events and the grid size.
        throw AssertionError("timed out: $what; events=$events; shown=${overlay()?.shown?.size}")
    }

    private fun image(id: Long, dateSec: Long, w: Int, h: Int, bucket: String = "Camera", orientation: Int = 0, mime: String = "image/jpeg"): FakeMedia.Row {
        val f = File(media, "i$id.jpg")
        // A real JPEG of w×h, so decoding and export see its true dimensions.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f)
        return FakeMedia.Row(id, false, mime, dateSec, f, w, h, bucket, orientation = orientation).also { FakeMedia.rows += it }
    }

    private fun video(id: Long, dateSec: Long, durationMs: Long, bytes: Int = 4096, bucket: String = "Camera"): FakeMedia.Row {
        // The file holds bytes copies of the value 1 rather than a valid MP4 stream; the row still
        // reports 64×48 and durationMs.
        val f = File(media, "v$id.mp4").apply { writeBytes(ByteArray(bytes) { 1 }) }
        return FakeMedia.Row(id, true, "video/mp4", dateSec, f, 64, 48, bucket, durationMs).also { FakeMedia.rows += it }
    }

    /**
     * Depth-first pre-order search that returns the first view of the type that pred accepts.
     */
    private fun <T> find(root: View, type: Class<T>, pred: (T) -> Boolean = { true }): T? {
        if (type.isInstance(root) && pred(type.cast(root))) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, pred)?.let { return it }
        return null
    }

    /**
     * Only shown views match, so hidden copies of the same text are skipped.
     */
    private fun text(root: View, t: String): TextView? = find(root, TextView::class.java) { it.text.toString() == t && it.isShown }

    private fun overlay(): PickerOverlay? = find(activity.window.decorView, PickerOverlay::class.java)

    private fun open(opts: String, loaded: Int): PickerOverlay {
        openQuanovoPickerByJs(opts, callback)
        // Waits until the grid shows exactly loaded items.
        waitFor("grid loaded") { overlay()?.shown?.size == loaded }
        return overlay()!!
    }

    private fun result(): JSONObject {
        waitFor("result") { events.isNotEmpty() }
        // single() fails if more than one result arrived.
        return JSONObject(events.single())
    }

    @Test
    fun openShowsNewestFirstAndSendsSelectionInOrder() {
        image(1, 1000, 40, 30)
        image(2, 3000, 30, 20, bucket = "Screenshots")
        video(3, 2000, 5000)
        outDir.mkdirs()
        // An earlier export, named like the picker's output, is cleared on open, while a file with
        // another name is left alone.
        val oldExport = File(outDir, "IMG_1_0.jpg").apply { writeText("x"); setLastModified(0) }
        val ownFile = File(outDir, "notes.txt").apply { writeText("x"); setLastModified(0) }
        val o = open("""{"dir":"${outDir.absolutePath}"}""", 3)
        // Newest first by date: i2 (3000), v3 (2000), i1 (1000).
        assertEquals(listOf("i2", "v3", "i1"), o.shown.map { it.key })
        waitFor("old exports cleared") { !oldExport.exists() }
        assertTrue("the caller's own file stays", ownFile.exists())
        // Selection order is tap order, i1 then v3, so items[0] is the image.
        o.gridCellFor(o.shown[2])!!.check.performClick()
        o.gridCellFor(o.shown[1])!!.check.performClick()
        assertEquals("发送(2)", text(o, "发送(2)")?.text)
        text(o, "发送(2)")!!.performClick()
        val r = result()
        assertTrue(r.getBoolean("ok"))
        assertFalse(r.getBoolean("original"))
        val items = r.getJSONArray("items")
        val a = items.getJSONObject(0); val b = items.getJSONObject(1)
        assertEquals("image", a.getString("type"))
        // The first item's export name ends in _0.jpg.
        assertTrue(a.getString("name"), a.getString("name").matches(Regex("IMG_\\d+_0\\.jpg")))
        assertEquals(40, a.getInt("width")); assertEquals(30, a.getInt("height"))
        assertEquals(File(a.getString("path")).parentFile, outDir)
        // Without original, the exported copy has the same byte length as the source JPEG.
        assertEquals(FakeMedia.rows[0].file.length(), File(a.getString("path")).length())
        assertEquals("video", b.getString("type"))
        assertEquals(5000L, b.getLong("duration"))
        assertEquals(64, b.getInt("width"))
        assertFalse(b.getBoolean("edited"))
    }

    private fun back(o: PickerOverlay) {
        // Only an ACTION_UP back key is sent, straight to the overlay, and then 400 ms pass.
        o.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle(400)
    }

    private fun tap(v: View) { assertNotNull(v); v.performClick(); idle(400) }

    private fun <T : View> waitView(o: View, type: Class<T>): T {
        waitFor(type.simpleName) { find(o, type) != null }
        return find(o, type)!!
    }

    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        // Five evenly spaced moves, 10 ms apart. For x going from 0 to 100, they land at 20, 40,
        // 60, 80 and 100.
        for (i in 1..5) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0))
        idle(100)
    }

    /**
     * Returns the first shown icon of that kind; a missing one fails through !!.
     */
    private fun icon(root: View, kind: Int) = find(root, PIcon::class.java) { it.kind == kind && it.isShown }!!

    @Test
    fun optionsAreParsedWithLimitsAndFallbacks() {
        // Unparsable options give the defaults: max 9, single false, mode all, send text 发送 and
        // editing allowed.
        val d = PickerOptions.parse("not json")
        assertEquals(listOf(9, false, "all", "发送", true), listOf(d.max, d.single, d.mode, d.sendText, d.allowEdit))
        // Out-of-range values are clamped or replaced: max 150 becomes 99, mode gif falls back to
        // all, and maxVideoSeconds -3 becomes 0.
        val o = PickerOptions.parse("""{"max":150,"mode":"gif","original":true,"maxVideoSeconds":-3,"maxVideoBytes":100,"dir":"/x","allowEdit":false}""")
        assertEquals(listOf(99, "all", true, 0, 100L, "/x", false), listOf(o.max, o.mode, o.original, o.maxVideoSeconds, o.maxVideoBytes, o.dir, o.allowEdit))
        // single forces max 1 and the send text 完成, unless sendText is given.
        val s = PickerOptions.parse("""{"single":true,"max":5,"mode":"video"}""")
        assertEquals(listOf(1, "完成", "video"), listOf(s.max, s.sendText, s.mode))
        assertEquals("好", PickerOptions.parse("""{"single":true,"sendText":"好"}""").sendText)
        // max 0 is raised to 1.
        assertEquals(1, PickerOptions.parse("""{"max":0}""").max)
    }

    @Test
    fun selectionKeepsOrderUpToMaxAndChecksVideoLengthAndSize() {
        // By date, the grid shows v4, v3, i2, i1, i5.
        image(1, 1000, 40, 30); image(2, 2000, 40, 30); image(5, 500, 40, 30)
        video(3, 3000, 10_000); video(4, 4000, 2_000, bytes = 9000)
        val o = open("""{"max":2,"maxVideoSeconds":5,"maxVideoBytes":8000}""", 5)
        val (v4, v3, i2, i1) = o.shown
        // v3 runs 10 s against a 5 s limit, so the dialog offers cropping, and 取消 closes it.
        tap(o.gridCellFor(v3)!!.check)
        assertNotNull(text(o, "视频时长超过 5 秒，可编辑裁剪后发送"))
        tap(text(find(o, PDialog::class.java)!!, "取消")!!)
        // v4's 9000 bytes exceed the 8000-byte limit; this dialog has only an acknowledge button
        // and no 取消.
        tap(o.gridCellFor(v4)!!.check)
        assertNotNull(text(o, "视频文件过大，暂不支持发送"))
        val dialog = find(o, PDialog::class.java)!!
        assertNull(text(dialog, "取消"))
        tap(text(dialog, "我知道了")!!)
        assertNull(find(o, PDialog::class.java))
        tap(o.gridCellFor(i1)!!.check); tap(o.gridCellFor(i2)!!.check)
        // A third pick past max 2 is refused with the limit message, and the selection stays [i1,
        // i2].
        tap(o.gridCellFor(o.shown[4])!!.check)
        assertNotNull(text(o, "你最多只能选择 2 张照片或视频"))
        assertEquals(listOf(i1, i2), o.selected)
        // Removing i1 renumbers i2 to 1 and leaves i1 at 0.
        tap(o.gridCellFor(i1)!!.check)
        assertEquals(1, o.gridCellFor(i2)!!.check.number)
        assertEquals(0, o.gridCellFor(i1)!!.check.number)
    }

    @Test
    fun cancelBusyAndUnavailable() {
        image(1, 1000, 40, 30)
        val o = open("{}", 1)
        // A second open while one is shown answers BUSY and leaves the first picker in place.
        openQuanovoPickerByJs("{}", callback)
        waitFor("busy") { events.isNotEmpty() }
        assertEquals("BUSY", JSONObject(events.removeAt(0)).getString("code"))
        tap((text(o, "图片和视频")!!.parent as View))
        assertNotNull(find(o, AlbumSheet::class.java))
        // The first back closes the album sheet without a result; the second cancels the picker.
        back(o)
        assertTrue(events.isEmpty())
        back(o)
        assertEquals("CANCELLED", result().getString("code"))
        events.clear()
        // With no host, the open answers UNAVAILABLE.
        UTSAndroid.setHost(null)
        openQuanovoPickerByJs("{}", callback)
        assertEquals("UNAVAILABLE", result().getString("code"))
    }

    @Test
    fun withoutPermissionShowsEmptyStateAndReportsPermission() {
        grant(false)
        image(1, 1000, 40, 30)
        openQuanovoPickerByJs("{}", callback)
        // A fixed wait is used, since the grid stays empty and there is no count to wait for.
        idle(1200)
        val o = overlay()!!
        assertEquals(0, o.shown.size)
        assertNotNull(text(o, "请在系统设置中允许 QuanoVo 访问照片和视频"))
        assertNotNull(text(o, "前往设置"))
        // Leaving the empty state reports PERMISSION.
        back(o)
        assertEquals("PERMISSION", result().getString("code"))
    }

    @Test
    fun albumsGroupByBucketAndSwitchFromTheSheet() {
        image(1, 1000, 40, 30, bucket = "Camera"); image(2, 2000, 40, 30, bucket = "Screenshots"); video(3, 3000, 1000, bucket = "Camera")
        image(6, 900, 40, 30, bucket = "")
        val o = open("{}", 4)
        // Album ids are __all and __video first, then b: followed by the lower-cased bucket; the
        // empty bucket gives just b:.
        assertEquals(listOf("__all", "__video", "b:camera", "b:screenshots", "b:"),
            MediaRepo.albums(o.shown, "all").map { it.id })
        // Camera comes before Screenshots when its video (date 3000) counts, and after it when
        // only images count, the newest image being 2000. The empty bucket is named 其他.
        assertEquals(listOf("所有照片", "截图", "相机", "其他"), MediaRepo.albums(o.shown.filter { !it.isVideo }, "image").map { it.name })
        tap((text(o, "图片和视频")!!.parent as View))
        val sheet = find(o, AlbumSheet::class.java)!!
        // Row labels sit two levels below the clickable album row.
        tap(text(sheet, "相机")!!.parent.parent as View)
        // Choosing the camera album shows only its items, newest first, and puts its name in the
        // title.
        assertEquals(listOf("v3", "i1"), o.shown.map { it.key })
        assertNotNull(text(o, "相机"))
    }

    @Test
    fun previewPagesTogglesSelectionAndOriginal() {
        image(1, 1000, 40, 30); image(2, 2000, 40, 30)
        val o = open("""{"dir":"${outDir.absolutePath}"}""", 2)
        // Tapping a cell, rather than its check, opens the preview at that item: 2 of 2.
        tap(o.gridCellFor(o.shown[1])!!)
        val pv = waitView(o, PreviewView::class.java)
        assertNotNull(text(pv, "2/2"))
        val pager = find(pv, androidx.recyclerview.widget.RecyclerView::class.java)!!
        // A rightward drag pages back to 1/2, and the leftward drag returns to 2/2.
        drag(pager, pager.width * 0.2f, pager.height / 2f, pager.width * 0.9f, pager.height / 2f)
        idle(1000)
        assertNotNull(text(pv, "1/2"))
        drag(pager, pager.width * 0.9f, pager.height / 2f, pager.width * 0.2f, pager.height / 2f)
        idle(1000)
        assertNotNull(text(pv, "2/2"))
        // The preview's check selects the current item.
        tap(find(pv, CheckCircle::class.java) { it.isShown }!!)
        assertEquals(listOf(o.shown[1]), o.selected)
        tap(find(pv, OriginalToggle::class.java)!!)
        assertTrue(o.original)
        tap(text(pv, "发送(1)")!!)
        val r = result()
        assertTrue(r.getBoolean("original"))
        assertEquals(1, r.getJSONArray("items").length())
    }

    /**
     * Reads the stage's private list field, so renaming that field breaks these tests.
     */
    @Suppress("UNCHECKED_CAST")
    private fun stickers(stage: StickerStage) =
        StickerStage::class.java.getDeclaredField("list").apply { isAccessible = true }.get(stage) as ArrayList<Sticker>

    private fun openEditor(o: PickerOverlay, m: PMedia): ImageEditorView {
        o.openImageEditor(m)
        val ed = waitView(o, ImageEditorView::class.java)
        val stage = find(ed, StickerStage::class.java)!!
        // contentW turns positive once the image is decoded.
        waitFor("image decoded") { stage.contentW > 0 }
        return ed
    }

    @Test
    fun editRotateUndoCropAndSendEditedImage() {
        image(1, 1000, 400, 200)
        val o = open("""{"dir":"${outDir.absolutePath}"}""", 1)
        val m = o.shown[0]
        val ed = openEditor(o, m)
        val stage = find(ed, StickerStage::class.java)!!
        tap(icon(ed, PIcon.ROTATE))
        // Rotating swaps 400×200 to 200×400, and undo restores 400×200.
        assertEquals(200 to 400, stage.contentW to stage.contentH)
        tap(icon(ed, PIcon.UNDO))
        assertEquals(400 to 200, stage.contentW to stage.contentH)
        tap(icon(ed, PIcon.CROP))
        val board = find(ed, ImageEditorView.Board::class.java)!!
        val fit = android.graphics.RectF().also { assertTrue(board.fit(it)) }
        // Dragging the crop's left edge from the frame's edge to its centre keeps about half the
        // width, 200 of 400, hence the 150..250 band.
        drag(board, fit.left + 1, fit.centerY(), fit.centerX(), fit.centerY())
        tap(text(ed, "确定")!!)
        assertTrue(stage.contentW in 150..250)
        tap(icon(ed, PIcon.TEXT))
        val panel = waitView(ed, StickerTextPanel::class.java)
        find(panel, android.widget.EditText::class.java)!!.setText("你好")
        tap(text(panel, "完成")!!)
        // A text sticker is added with the entered text, followed by an emoji sticker.
        assertEquals(listOf("你好"), stickers(stage).map { it.text })
        tap(icon(ed, PIcon.EMOJI))
        tap(find(waitView(ed, StickerEmojiPanel::class.java), TextView::class.java) { it.text == StickerEmojis.LIST[2] }!!)
        assertEquals(2, stickers(stage).size)
        tap(icon(ed, PIcon.ROTATE))
        // After rotating, the first sticker still sits at the vertical centre of the content,
        // within 1 px.
        assertEquals(stage.contentH / 2f, stickers(stage)[0].cy, 1f)
        val (w, h) = stage.contentW to stage.contentH
        tap(text(ed, "完成")!!)
        // Done writes the edited file and records its size, which matches the stage.
        waitFor("edited") { m.editedPath != null }
        assertEquals(w to h, m.editedWidth to m.editedHeight)
        // Finishing an edit selects the item.
        assertEquals(listOf(m), o.selected)
        o.send(null)
        val item = result().getJSONArray("items").getJSONObject(0)
        assertTrue(item.getBoolean("edited"))
        assertEquals(m.editedPath, item.getString("path"))
        assertEquals(listOf(w, h), listOf(item.getInt("width"), item.getInt("height")))
    }

    @Test
    fun editorDoneUnchangedSelectsAndCancelKeepsOriginal() {
        image(1, 1000, 400, 200)
        val o = open("{}", 1)
        val m = o.shown[0]
        // Done without changes selects the item but writes no edited file.
        tap(text(openEditor(o, m), "完成")!!)
        assertEquals(listOf(m), o.selected)
        assertNull(m.editedPath)
        val ed = openEditor(o, m)
        tap(icon(ed, PIcon.PEN))
        val board = find(ed, ImageEditorView.Board::class.java)!!
        val fit = android.graphics.RectF().also { assertTrue(board.fit(it)) }
        drag(board, fit.left + 5, fit.top + 5, fit.centerX(), fit.centerY())
        // A pen stroke raises undo's alpha to 1.
        assertEquals(1f, icon(ed, PIcon.UNDO).alpha)
        // Back with an unsaved stroke asks first; 放弃 closes the editor and keeps the source.
        back(o)
        tap(text(find(o, PDialog::class.java)!!, "放弃")!!)
        assertNull(find(o, ImageEditorView::class.java))
        assertNull(m.editedPath)
        val ed2 = openEditor(o, m)
        tap(icon(ed2, PIcon.MOSAIC))
        val b2 = find(ed2, ImageEditorView.Board::class.java)!!
        drag(b2, fit.left + 5, fit.top + 5, fit.centerX(), fit.centerY())
        tap(text(ed2, "完成")!!)
        waitFor("mosaic saved") { m.editedPath != null }
        // A mosaic edit keeps the 400×200 size.
        assertEquals(400 to 200, m.editedWidth to m.editedHeight)
    }

    @Test
    fun trimVideoAndSend() {
        val row = FakeMedia.addVideo(activity, 1, 1000, File(media, "v1.mp4"), 64, 48, 10, 0, "Camera")
        val o = open("""{"maxVideoSeconds":5,"dir":"${outDir.absolutePath}"}""", 1)
        val m = o.shown[0]
        tap(o.gridCellFor(m)!!)
        tap(text(waitView(o, PreviewView::class.java), "编辑")!!)
        val tv = waitView(o, VideoTrimView::class.java)
        // The trimmer opens on a 5 s span, matching maxVideoSeconds.
        waitFor("duration") { text(tv, "已选取 0:05") != null }
        tap(text(tv, "完成")!!)
        // Also stops on the export-failed message, so a failure shows up in the next assertion
        // instead of as a timeout.
        waitFor("trim done") { m.editedPath != null || text(o, "视频导出失败") != null }
        assertNotNull(m.editedPath)
        // The kept span runs from 0 to 5000 ms.
        assertEquals(0L to 5000L, m.trimStart to m.trimEnd)
        assertEquals(5000L, m.editedDuration)
        assertEquals(listOf(m), o.selected)
        o.send(null)
        val item = result().getJSONArray("items").getJSONObject(0)
        assertTrue(item.getBoolean("edited"))
        assertEquals(5000L, item.getLong("duration"))
        assertTrue(row.file.length() > 0)
    }

    @Test
    fun compressReportsDoneWithMessageOnFailureAndWithoutActivity() {
        // A missing path is answered with a message.
        quanovoCompressVideoByJs("{}", callback)
        waitFor("missing path") { events.isNotEmpty() }
        assertEquals("缺少视频路径", JSONObject(events.removeAt(0)).getString("message"))
        val bad = File(media, "bad.mp4").apply { writeBytes(ByteArray(100)) }
        // A file of 100 zero bytes fails and is answered as done with ok false.
        quanovoCompressVideoByJs("""{"path":"${bad.absolutePath}"}""", callback)
        waitFor("failed") { events.isNotEmpty() }
        val r = JSONObject(events.removeAt(0))
        assertEquals(listOf("done", false), listOf(r.getString("type"), r.getBoolean("ok")))
        assertEquals("视频压缩失败", r.getString("message"))
        UTSAndroid.setHost(null)
        // With no host, the answer comes before any idle, so events.single() needs no wait.
        quanovoCompressVideoByJs("""{"path":"${bad.absolutePath}"}""", callback)
        val n = JSONObject(events.single())
        assertEquals(listOf("done", false, "视频处理暂不可用"), listOf(n.getString("type"), n.getBoolean("ok"), n.getString("message")))
    }

    @Test
    fun exportSwapsSidesForExifRotationAndNamesByIndex() {
        // EXIF orientation 6 on this file and the orientation column 270 on the second row both
        // make a 40×30 source report 30×40.
        val row = image(1, 1000, 40, 30)
        android.media.ExifInterface(row.file.absolutePath).apply {
            setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6"); saveAttributes()
        }
        image(2, 2000, 40, 30, orientation = 270)
        val o = open("{}", 2)
        outDir.mkdirs()
        val a = Exporter.export(activity, o.shown.first { it.id == 1L }, outDir, 3)!!
        assertEquals(listOf(30, 40), listOf(a.getInt("width"), a.getInt("height")))
        // The index argument ends up in the name: 3 gives _3.jpg.
        assertTrue(a.getString("name").endsWith("_3.jpg"))
        val b = Exporter.export(activity, o.shown.first { it.id == 2L }, outDir, 0)!!
        assertEquals(listOf(30, 40), listOf(b.getInt("width"), b.getInt("height")))
    }

    @Test
    fun stickersAreAddedMovedToTrashAndReencodedOnExport() {
        video(1, 1000, 4_000)
        val o = open("{}", 1)
        val m = o.shown[0]
        o.openVideoEditor(m)
        val tv = waitView(o, VideoTrimView::class.java)
        waitFor("duration") { text(tv, "已选取 0:04") != null }
        tap(icon(tv, PIcon.EMOJI))
        val panel = waitView(tv, StickerEmojiPanel::class.java)
        idle(500)
        // Each emoji tap adds one sticker, and the panel is reopened for the second one.
        tap(find(panel, TextView::class.java) { it.text == StickerEmojis.LIST[0] }!!)
        tap(icon(tv, PIcon.EMOJI))
        idle(500)
        tap(find(waitView(tv, StickerEmojiPanel::class.java), TextView::class.java) { it.text == StickerEmojis.LIST[1] }!!)
        val stage = find(tv, StickerStage::class.java)!!
        val list = stickers(stage)
        assertEquals(2, list.size)
        val trash = find(tv, TextView::class.java) { it.text == "拖到此处删除" }!!.parent as View
        val cx = stage.width / 2f; val cy = stage.height / 2f
        val t = SystemClock.uptimeMillis()
        // Dragging a sticker from the stage centre shows the trash area while it moves.
        stage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0))
        stage.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cx + 40, cy + 40, 0))
        assertTrue(trash.isShown)
        val loc = IntArray(2).also { trash.getLocationOnScreen(it) }
        val sl = IntArray(2).also { stage.getLocationOnScreen(it) }
        val up = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0f, 0f, 0)
        // The up point is the trash centre converted to stage coordinates; dropping there removes
        // the sticker and hides the trash.
        up.setLocation(loc[0] + trash.width / 2f - sl[0], loc[1] + trash.height / 2f - sl[1])
        stage.dispatchTouchEvent(up)
        assertEquals(1, list.size)
        assertFalse(trash.isShown)
        tap(text(tv, "完成")!!)
        // The source file holds only filler bytes, so reencoding with stickers ends in the
        // export-failed message and leaves no edited path.
        waitFor("export ends") { text(o, "视频导出失败") != null || m.editedPath != null }
        assertNotNull(text(o, "视频导出失败"))
        assertNull(m.editedPath)
    }

    @Test
    fun dragSelectsAcrossCellsUpToMax() {
        for (i in 1L..4L) image(i, 1000L + i, 40, 30)
        val o = open("""{"max":3}""", 4)
        val grid = find(o, androidx.recyclerview.widget.RecyclerView::class.java)!!
        val c0 = o.gridCellFor(o.shown[0])!!; val c3 = o.gridCellFor(o.shown[3])!!
        // Dragging from the first cell to the fourth selects cells in order up to max 3, then
        // shows the limit message.
        drag(grid, c0.left + c0.width / 2f, c0.top + c0.height / 2f, c3.left + c3.width / 2f, c3.top + c3.height / 2f)
        assertEquals(o.shown.subList(0, 3), o.selected)
        assertNotNull(text(o, "你最多只能选择 3 张照片或视频"))
    }
}
