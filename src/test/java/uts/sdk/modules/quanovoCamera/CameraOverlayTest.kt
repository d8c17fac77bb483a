/*
 * Exercises the full-screen camera overlay opened by openQuanovoCameraByJs. The capture session,
 * compositor, JPEG reader and recorder are replaced by shadows, so photos and videos come out as
 * files with known dimensions. Each test opens the overlay on a host activity, drives it through
 * its labelled controls with touches and clicks, and checks the single JSON result the callback
 * receives, along with private fields read by reflection. Background writes are awaited by
 * alternating real sleeps with main-looper time. tearDown destroys the activity so an open overlay
 * reports back and the module is free for the next test.
 */
package uts.sdk.modules.quanovoCamera

import android.Manifest
import android.hardware.camera2.CameraDevice
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.camera.DeviceCamera
import standin.camera.DeviceCaptureSession
import standin.camera.DeviceCompositor
import standin.camera.DeviceRecorder
import standin.camera.JpegImageReader

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceCaptureSession::class, DeviceCompositor::class, JpegImageReader::class, DeviceRecorder::class])
class CameraOverlayTest {
  private lateinit var controller: ActivityController<HostActivity>
  private val activity get() = controller.get()
  /**
   * Holds every callback invocation in order; the tests expect exactly one result per open, or one
   * refusal code per refused open.
   */
  private val events = ArrayList<String>()
  private val callback = object : UTSCallback() {
    override fun invoke(vararg args: Any?) { events += args[0].toString() }
  }

  @Before
  fun setUp() {
    controller = Robolectric.buildActivity(HostActivity::class.java).setup()
  }

  @After
  fun tearDown() {
    // 销毁 Activity 让仍打开的相机层回调，RNCamera 不再 BUSY
    if (!activity.isDestroyed) controller.pause().stop().destroy()
    idle(0)
  }

  /**
   * Unlike the shared idle helper, this one always calls idleFor, so idle(0) runs only tasks
   * already due.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun grant(vararg p: String) = shadowOf(activity.application).grantPermissions(*p)

  private fun overlay(): CameraOverlay? {
    val decor = activity.window.decorView as ViewGroup
    return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<CameraOverlay>().firstOrNull()
  }

  private fun find(group: ViewGroup, desc: String): View = findOrNull(group, desc)!!

  private fun findOrNull(group: ViewGroup, desc: String): View? {
    val out = ArrayList<View>()
    // Matches content description as well as text; findViewsWithText matches by case-insensitive
    // containment, so the first hit wins when labels overlap.
    group.findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT)
    return out.firstOrNull()
  }

  /** 在有前后摄像头的设备上打开相机。 */
  private fun open(input: String = "{}"): CameraOverlay {
    grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    // The camera ids checked later are "0" at open and "1" after switching.
    DeviceCamera.install(activity)
    openQuanovoCameraByJs(input, callback)
    // 200 ms lets the camera open and the session configure before the overlay is looked up; a
    // missing overlay fails on the !! below.
    idle(200)
    return overlay()!!
  }

  private fun touch(v: View, action: Int) {
    val t = SystemClock.uptimeMillis()
    // Touches the centre of the view using its laid-out size, with the down time equal to the
    // event time.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0))
  }

  /**
   * Reads a private CameraOverlay field; a rename breaks these tests with NoSuchFieldException.
   */
  private fun field(o: Any, name: String): Any? =
    CameraOverlay::class.java.getDeclaredField(name).apply { isAccessible = true }.get(o)

  /** 按住快门开始录像；返回录像的输出文件。 */
  private fun holdAndRecord(o: CameraOverlay): File {
    touch(find(o, "拍摄"), MotionEvent.ACTION_DOWN)
    // Holding 50 ms past LONG_PRESS_MS turns the press into recording; the recorder field is then
    // set, and its shadow exposes the output path.
    idle(CameraOverlay.LONG_PRESS_MS + 50)
    return File(shadowOf(field(o, "recorder") as MediaRecorder).outputPath)
  }

  /** 等待后台线程写完结果并回到主线程。 */
  private fun awaitReview(o: CameraOverlay): View {
    // Runs up to 250 rounds of 20 ms real sleep plus 20 ms of looper time, about 5 s of each,
    // because the result is written off the main thread and then posted back.
    repeat(250) {
      findOrNull(o, "完成")?.let { if (it.isShown) return it }
      Thread.sleep(20)
      idle(20)
    }
    throw AssertionError("review not shown")
  }

  @Test
  fun opensWithControlsFocusFlashAndSwitch() {
    val o = open()
    assertTrue(events.isEmpty())
    for (d in listOf("关闭", "闪光灯", "拍摄", "切换摄像头")) assertTrue(d, find(o, d).isShown)
    assertNotNull(field(o, "session"))

    // Child 0 is the preview and child 1 the focus ring. A tap centres the ring on the touch point
    // (200, 300) at full alpha, and it fades to 0 within 2 s.
    val texture = o.getChildAt(0)
    val t = SystemClock.uptimeMillis()
    texture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
    texture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 300f, 0))
    val ring = o.getChildAt(1) as FocusRingView
    assertEquals(1f, ring.alpha, 0f)
    assertEquals(200f, ring.x + ring.width / 2f, 1f)
    assertEquals(300f, ring.y + ring.height / 2f, 1f)
    idle(2000)
    assertEquals(0f, ring.alpha, 0f)

    val flash = find(o, "闪光灯") as IconView
    flash.performClick()
    assertTrue(flash.active)
    flash.performClick()
    assertFalse(flash.active)

    // Switching reopens the camera with id "1" and builds a new session.
    assertEquals("0", (field(o, "device") as CameraDevice).id)
    find(o, "切换摄像头").performClick()
    idle(100)
    assertEquals("1", (field(o, "device") as CameraDevice).id)
    assertNotNull(field(o, "session"))
  }

  @Test
  fun closeCancels() {
    val o = open()
    find(o, "关闭").performClick()
    idle(500)
    // Cancelling reports ok false, code CANCELLED and an empty message, then removes the overlay
    // and clears the session.
    assertEquals(listOf("""{"ok":false,"code":"CANCELLED","message":""}"""), events)
    assertNull(overlay())
    assertNull(field(o, "session"))
  }

  @Test
  fun tapTakesPhotoThenConfirm() {
    val o = open()
    val shutter = find(o, "拍摄")
    touch(shutter, MotionEvent.ACTION_DOWN)
    idle(100)
    // A 100 ms press stays a tap, so no recorder is created and a photo is taken instead.
    touch(shutter, MotionEvent.ACTION_UP)
    assertNull(field(o, "recorder"))
    val confirm = awaitReview(o)
    // 复看按 EXIF 方向显示：竖拍是竖图
    val shown = ((confirm.parent as ViewGroup).getChildAt(0) as ImageView).drawable
    assertTrue(shown.intrinsicHeight > shown.intrinsicWidth)
    confirm.performClick()
    idle(500)
    val r = JSONObject(events.single())
    assertEquals("image", r.getString("type"))
    val f = File(r.getString("path"))
    assertEquals(f.length(), r.getLong("size"))
    assertTrue(f.length() > 0)
    // 后摄 1600x1200 的 JPEG，EXIF 方向旋转 90°
    assertEquals(1200, r.getInt("width"))
    assertEquals(1600, r.getInt("height"))
    assertFalse(r.has("duration"))
  }

  @Test
  fun videoRetakeThenConfirm() {
    val dir = File(activity.cacheDir, "out")
    val o = open("""{"dir":"file://${dir.absolutePath}"}""")
    val first = holdAndRecord(o)
    idle(1500)
    touch(find(o, "拍摄"), MotionEvent.ACTION_UP)
    awaitReview(o)
    find(o, "重拍").performClick()
    // Retake deletes the first recording and removes the review controls.
    assertFalse(first.exists())
    assertNull(findOrNull(o, "完成"))

    val f = holdAndRecord(o)
    idle(2000)
    touch(find(o, "拍摄"), MotionEvent.ACTION_UP)
    awaitReview(o).performClick()
    idle(500)
    assertEquals(1, events.size)
    val r = JSONObject(events[0])
    assertEquals(true, r.getBoolean("ok"))
    assertEquals("video", r.getString("type"))
    assertEquals(f.absolutePath, r.getString("path"))
    assertEquals(dir.absolutePath, f.parent)
    assertEquals(f.name, r.getString("name"))
    // 后摄录像 1920x1080，旋转 90°；时长为录制器记下的（动画推进的时钟也算在内）
    assertEquals(1080, r.getInt("width"))
    assertEquals(1920, r.getInt("height"))
    assertEquals(f.length(), r.getLong("size"))
    assertTrue(f.length() > 0)
    // The duration is the recorder's own measure; the 2 s hold plus the looper time that passes
    // while it stops keeps it within 2000 to 2500 ms.
    assertTrue(r.getLong("duration") in 2000L..2500L)
    assertNull(overlay())
  }

  @Test
  fun recordingStopsAtClampedMaxDurationAndActivityGoneCancelsOnce() {
    // A maxDuration of 1 is raised to a floor: recording is still running 2.8 s in and has stopped
    // by 3.2 s.
    val o = open("""{"maxDuration":1}""")
    val f = holdAndRecord(o)
    idle(2800)
    assertNotNull(field(o, "recorder"))
    idle(400)
    assertNull(field(o, "recorder"))
    awaitReview(o)
    // Destroying the activity during review cancels once and deletes the recorded file.
    controller.pause().stop().destroy()
    idle(100)
    assertEquals(listOf("""{"ok":false,"code":"CANCELLED","message":""}"""), events)
    assertFalse(f.exists())
  }

  @Test
  fun backKeyCancelsAndDoneIsCalledOnce() {
    val o = open()
    // Back, close and destroy each try to finish the overlay, but only the first one produces a
    // result.
    o.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    o.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    find(o, "关闭").performClick()
    controller.pause().stop().destroy()
    idle(500)
    assertEquals(listOf("""{"ok":false,"code":"CANCELLED","message":""}"""), events)
  }

  @Test
  fun busyWhileOpenThenFreeAfterDone() {
    val o = open()
    // A second open while the overlay is up replies BUSY and leaves the first overlay running.
    openQuanovoCameraByJs("{}", callback)
    idle(0)
    assertEquals("BUSY", JSONObject(events.single()).getString("code"))
    find(o, "关闭").performClick()
    idle(500)
    openQuanovoCameraByJs("{}", callback)
    idle(100)
    assertNotNull(overlay())
    // The two events are the BUSY reply and the CANCELLED from the close; the reopened overlay has
    // not reported yet.
    assertEquals(2, events.size)
  }

  @Test
  fun permissionDenied() {
    // No permissions were granted, so the open is refused with PERMISSION and no overlay is added.
    openQuanovoCameraByJs("{}", callback)
    idle(0)
    assertEquals("PERMISSION", JSONObject(events.single()).getString("code"))
    assertNull(overlay())
  }

  @Test
  fun unavailableWithoutActivityOrCamera() {
    // With no host activity the reply arrives synchronously, with no idle before the assertion.
    UTSAndroid.setHost(null)
    openQuanovoCameraByJs("{}", callback)
    assertEquals("UNAVAILABLE", JSONObject(events.single()).getString("code"))

    UTSAndroid.setHost(activity)
    // With the host back and camera permission granted, but no cameras set up, the open still ends
    // in UNAVAILABLE, this time after looper work.
    grant(Manifest.permission.CAMERA)
    openQuanovoCameraByJs("{}", callback)
    idle(500)
    assertEquals(listOf("UNAVAILABLE", "UNAVAILABLE"), events.map { JSONObject(it).getString("code") })
    assertNull(overlay())
  }
}
