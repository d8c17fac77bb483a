/*
 * Tests pieces of the native chat screen opened with quanovoChatOpenByJs: hold-to-talk, the packet
 * cover, the call banner, the media viewer, the text reader and the slide-in on resume. Opening
 * starts an intent from the host activity, which each test turns into a real RNChatActivity. The
 * screen is then reached through RNChat.screen and driven by touches, clicks and JSON commands to
 * quanovoChatCommandByJs, with every callback payload kept as parsed JSON. Back presses are
 * followed by 600 ms of clock so closing animations finish. Each back is checked to close the
 * topmost layer before the activity itself finishes.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ChatScreenPartsTest {
  private lateinit var host: Activity
  private var chat: ActivityController<RNChatActivity>? = null
  /**
   * Holds every callback payload, parsed; last(name) picks the most recent one with that event
   * name.
   */
  private val events = ArrayList<JSONObject>()
  private val cb = object : UTSCallback() { override fun invoke(vararg args: Any?) { events += JSONObject(args[0].toString()) } }
  private val items = """[
    {"id":"m1","kind":"text","text":"第一行很长的文字"},
    {"id":"m2","kind":"image","width":400,"height":300},
    {"id":"m3","kind":"image","video":true,"width":300,"height":400,"duration":9},
    {"id":"m5","kind":"packet","text":"恭喜发财"}]"""

  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  private fun last(name: String) = events.last { it.optString("event") == name }
  private fun screen() = RNChat.screen!!
  private fun act() = chat!!.get()
  /**
   * Maps a message id to its adapter position and then to the bound holder; a holder that is not
   * laid out gives null, and the cast fails.
   */
  private fun holder(id: String) = screen().list.findViewHolderForAdapterPosition(screen().adapter.items.indexOfFirst { it.id == id }) as MessageHolder
  private fun cmd(json: String) { quanovoChatCommandByJs(json); idle() }
  private fun back() { act().onBackPressed(); idle(600) }
  /**
   * Overlays such as the viewer and the packet cover are attached to the decor view, outside
   * screen().root.
   */
  private inline fun <reified T : View> onDecor() = act().window.decorView.find<T>()

  private fun open(input: String) {
    quanovoChatOpenByJs(input, cb); idle()
    // If no activity was started, chat keeps its previous controller.
    val intent = shadowOf(host).nextStartedActivity ?: return
    chat = Robolectric.buildActivity(RNChatActivity::class.java, intent).setup()
    idle()
  }

  @Before fun setUp() {
    host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    // Opening with videoMuted true is what ChatViewer.muted reflects later.
    open("""{"title":"阿明","items":$items,"videoMuted":true}""")
  }

  /**
   * Closes without animation, destroys the activity, then drains remaining posts for 600 ms.
   */
  @After fun tearDown() { RNChat.close(false); chat?.destroy(); idle(600) }

  private fun touch(v: View, action: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
  }

  @Test fun holdToTalkReleasesByZoneAndReportsThePanel() {
    // Clicking the composer's first child switches the input to the hold button.
    screen().composer.getChildAt(0).performClick()
    val hold = screen().holdButton
    assertEquals(View.VISIBLE, hold.visibility)
    val w = screen().root.width.toFloat(); val h = screen().root.height.toFloat()
    touch(hold, MotionEvent.ACTION_DOWN, w / 2, h - 10); idle(50)
    assertTrue(events.any { it.optString("event") == "voiceBegin" })
    val overlay = screen().root.find<VoiceOverlay>().single()
    assertEquals(View.VISIBLE, overlay.visibility)
    // Dragging to the top-left marks the cancel zone. Releasing at the top-right gives the text
    // zone, and the voice text sent before release fills the overlay's editor.
    touch(hold, MotionEvent.ACTION_MOVE, 10f, 100f)
    assertEquals("cancel", overlay.zone)
    cmd("""{"cmd":"voice","op":"text","text":"你好"}""")
    touch(hold, MotionEvent.ACTION_UP, w - 10, 100f)
    assertEquals("text", last("voiceRelease").getString("zone"))
    val editor = overlay.find<EditText>().single()
    assertEquals("你好", editor.text.toString())
    assertTrue(editor.requestFocus())
    // Later partial and final results keep updating the focused editor and are not dropped.
    cmd("""{"cmd":"voice","op":"text","text":"你好世"}""")
    cmd("""{"cmd":"voice","op":"done","text":"你好世界"}""")
    assertEquals("results still fill the focused editor", "你好世界", editor.text.toString())
    // Back closes the voice panel, reporting cancel with the current text; the overlay stays until
    // JS sends end.
    back()
    assertEquals("cancel", last("voicePanel").getString("action"))
    assertEquals("你好世界", last("voicePanel").getString("text"))
    assertFalse(act().isFinishing)
    cmd("""{"cmd":"voice","op":"end"}"""); idle(300)
    assertEquals(View.GONE, overlay.visibility)

    // Pressing and releasing at the bottom centre without moving gives the send zone, and the
    // overlay shows again.
    touch(hold, MotionEvent.ACTION_DOWN, w / 2, h - 10)
    touch(hold, MotionEvent.ACTION_UP, w / 2, h - 10)
    assertEquals("send", last("voiceRelease").getString("zone"))
    assertEquals(View.VISIBLE, overlay.visibility)
  }

  @Test fun packetTapIsReportedAndTheCoverReportsWithTheMessageId() {
    // Tapping a packet reports tap but opens no viewer; the cover appears only on the show
    // command.
    holder("m5").mediaBox.performClick()
    assertEquals("m5", last("tap").getString("id"))
    assertTrue(onDecor<ViewerOverlay>().isEmpty())
    cmd("""{"cmd":"packet","op":"show","id":"m5","sender":"阿明","title":"恭喜发财"}""")
    val cover = onDecor<PacketCover>().single()
    cover.find<TextView>().first { it.text == "開" }.performClick()
    assertEquals("m5", last("packetOpen").getString("id"))
    // After fail, the details link reports the same id, and back closes the cover with packetClose
    // instead of leaving the activity.
    cmd("""{"cmd":"packet","op":"fail","text":"手慢了"}""")
    cover.find<TextView>().first { it.text.startsWith("看看大家的手气") }.performClick()
    assertEquals("m5", last("packetDetails").getString("id"))
    back()
    assertEquals("m5", last("packetClose").getString("id"))
    assertNull(cover.parent)
    assertFalse(act().isFinishing)

    cmd("""{"cmd":"packet","op":"show","id":"m6"}""")
    val next = onDecor<PacketCover>().single()
    cmd("""{"cmd":"packet","op":"spin","on":true}""")
    // opened and fadeAway, each followed by an idle, let the cover animate out and detach without
    // a back press.
    cmd("""{"cmd":"packet","op":"opened"}"""); idle(300)
    cmd("""{"cmd":"packet","op":"fadeAway"}"""); idle(400)
    assertNull(next.parent)
  }

  @Test fun callBannerShowsUpdatesAndReportsJoin() {
    cmd("""{"cmd":"banner","text":"2 人正在语音通话","urls":["",""]}""")
    val banner = screen().root.find<CallBanner>().single()
    assertEquals("2 人正在语音通话", banner.find<TextView>().first().text.toString())
    cmd("""{"cmd":"banner","text":"3 人正在语音通话","urls":["","",""],"expanded":true}""")
    assertEquals("3 人正在语音通话", banner.find<TextView>().first().text.toString())
    // Tapping the banner's join label makes callJoin the latest event; hide then removes the
    // banner from the root.
    banner.find<TextView>().first { it.text == "加入" }.performClick()
    assertEquals("callJoin", events.last().getString("event"))
    cmd("""{"cmd":"banner","hide":true}""")
    assertTrue(screen().root.find<CallBanner>().isEmpty())
  }

  @Test fun mediaTapOpensTheViewerOverTheListAndBackClosesItFirst() {
    assertTrue(ChatViewer.muted)
    // Tapping a video with no url opens the viewer, which asks JS for it with a resolve action and
    // also reports an edge action; JS answers with update.
    holder("m3").mediaBox.performClick()
    assertEquals("m3", last("tap").getString("id"))
    idle(600)
    val overlay = onDecor<ViewerOverlay>().single()
    // 视频没有地址：查看器向 JS 要，JS 以 update 给出
    assertEquals("m3", events.first { it.optString("event") == "viewer" && it.optString("action") == "resolve" }.getString("id"))
    assertTrue(events.any { it.optString("action") == "edge" })
    cmd("""{"cmd":"viewer","op":"update","id":"m3","data":{"url":"/nope.mp4"}}""")
    cmd("""{"cmd":"viewer","op":"insert","items":[{"id":"x1","url":""}],"head":false}""")
    // The first back closes only the viewer, and the activity keeps running.
    back()
    assertFalse(overlay.isAttachedToWindow)
    assertFalse(act().isFinishing)

    // The viewer can also be opened and closed by command alone.
    cmd("""{"cmd":"viewer","op":"open","items":[{"id":"m2","width":400,"height":300}],"index":0}"""); idle(600)
    assertTrue(onDecor<ViewerOverlay>().single().isAttachedToWindow)
    cmd("""{"cmd":"viewer","op":"close"}"""); idle(600)
    assertTrue(onDecor<ViewerOverlay>().isEmpty())
  }

  @Test fun doubleTapOnTextOpensTheReaderWithSelectionMarkAndBackClosesIt() {
    val bubble = holder("m1").bubble
    // Two clicks open the reader, a ScrollView with one TextView holding the message text.
    bubble.performClick(); bubble.performClick()
    val reader = screen().root.find<ScrollView>().single()
    val tv = reader.find<TextView>().single()
    assertEquals("第一行很长的文字", tv.text.toString())
    // Setting a selection adds one SelectionMark span covering exactly the selected range, here 1
    // to 4.
    android.text.Selection.setSelection(tv.text as android.text.Spannable, 1, 4)
    val marks = (tv.text as Spanned).getSpans(0, tv.text.length, SelectionMark::class.java)
    assertEquals(1 to 4, marks.single().let { (tv.text as Spanned).getSpanStart(it) to (tv.text as Spanned).getSpanEnd(it) })
    // The first back closes the reader; the second reports back and finishes the activity.
    back()
    assertNull(reader.parent)
    assertFalse(act().isFinishing)
    back()
    assertEquals("back", events.last().getString("event"))
    assertTrue(act().isFinishing)
  }

  @Test fun resumeSlidesInOverTheSnapshotAndCloseSlidesOutBeforeFinishing() {
    // With resume true, the root starts at translationX equal to the display width, over a bitmap
    // background; only create has run, so no slide has started yet.
    quanovoChatOpenByJs("""{"title":"b","items":[],"resume":true}""", cb); idle()
    chat = Robolectric.buildActivity(RNChatActivity::class.java, shadowOf(host).nextStartedActivity).create()
    val root = screen().root
    assertEquals(act().resources.displayMetrics.widthPixels.toFloat(), root.translationX)
    assertTrue(act().window.decorView.background is android.graphics.drawable.BitmapDrawable)
    // After start, resume and visible, 400 ms slides the root to 0.
    chat!!.start().resume().visible(); idle(400)
    assertEquals(0f, root.translationX)
    // An animated close slides the root out by its width before the activity finishes.
    cmd("""{"cmd":"close","animated":true}"""); idle(400)
    assertEquals(root.width.toFloat(), root.translationX)
    assertTrue(act().isFinishing)
  }
}
