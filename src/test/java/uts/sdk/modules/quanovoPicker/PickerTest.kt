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

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private lateinit var controller: ActivityController<HostActivity>
    private val activity get() = controller.get()
    private val events = ArrayList<String>()
    private val callback = object : UTSCallback() {
        override fun invoke(vararg args: Any?) { events += args[0].toString() }
    }
    private lateinit var media: File
    private lateinit var outDir: File

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        FakeMedia.rows.clear()
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        media = File(activity.cacheDir, "store").apply { mkdirs() }
        outDir = File(activity.cacheDir, "out")
        grant(true)
    }

    @After
    fun tearDown() {
        overlay()?.finish("{}")
        idle(300)
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun grant(on: Boolean) {
        val app = shadowOf(activity.application)
        val perms = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        if (on) app.grantPermissions(*perms) else app.denyPermissions(*perms)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) { if (cond()) return; Thread.sleep(10); idle(20) }
        throw AssertionError("timed out: $what; events=$events; shown=${overlay()?.shown?.size}")
    }

    private fun image(id: Long, dateSec: Long, w: Int, h: Int, bucket: String = "Camera", orientation: Int = 0, mime: String = "image/jpeg"): FakeMedia.Row {
        val f = File(media, "i$id.jpg")
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f)
        return FakeMedia.Row(id, false, mime, dateSec, f, w, h, bucket, orientation = orientation).also { FakeMedia.rows += it }
    }

    private fun video(id: Long, dateSec: Long, durationMs: Long, bytes: Int = 4096, bucket: String = "Camera"): FakeMedia.Row {
        val f = File(media, "v$id.mp4").apply { writeBytes(ByteArray(bytes) { 1 }) }
        return FakeMedia.Row(id, true, "video/mp4", dateSec, f, 64, 48, bucket, durationMs).also { FakeMedia.rows += it }
    }

    private fun <T> find(root: View, type: Class<T>, pred: (T) -> Boolean = { true }): T? {
        if (type.isInstance(root) && pred(type.cast(root))) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, pred)?.let { return it }
        return null
    }

    private fun text(root: View, t: String): TextView? = find(root, TextView::class.java) { it.text.toString() == t && it.isShown }

    private fun overlay(): PickerOverlay? = find(activity.window.decorView, PickerOverlay::class.java)

    private fun open(opts: String, loaded: Int): PickerOverlay {
        openQuanovoPickerByJs(opts, callback)
        waitFor("grid loaded") { overlay()?.shown?.size == loaded }
        return overlay()!!
    }

    private fun result(): JSONObject {
        waitFor("result") { events.isNotEmpty() }
        return JSONObject(events.single())
    }

    @Test
    fun openShowsNewestFirstAndSendsSelectionInOrder() {
        image(1, 1000, 40, 30)
        image(2, 3000, 30, 20, bucket = "Screenshots")
        video(3, 2000, 5000)
        val o = open("""{"dir":"${outDir.absolutePath}"}""", 3)
        assertEquals(listOf("i2", "v3", "i1"), o.shown.map { it.key })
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
        assertTrue(a.getString("name"), a.getString("name").matches(Regex("IMG_\\d+_0\\.jpg")))
        assertEquals(40, a.getInt("width")); assertEquals(30, a.getInt("height"))
        assertEquals(File(a.getString("path")).parentFile, outDir)
        assertEquals(FakeMedia.rows[0].file.length(), File(a.getString("path")).length())
        assertEquals("video", b.getString("type"))
        assertEquals(5000L, b.getLong("duration"))
        assertEquals(64, b.getInt("width"))
        assertFalse(b.getBoolean("edited"))
    }
}
