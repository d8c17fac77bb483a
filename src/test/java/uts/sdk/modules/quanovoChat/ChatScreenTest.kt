/*
 * Robolectric tests for the chat screen, driven the way script code drives it. setUp builds a
 * HostActivity, calls quanovoChatOpenByJs with a JSON config and, when that call started an
 * activity, builds RNChatActivity from the recorded intent. The module answers through cb, whose
 * first argument is parsed into events, and last() picks the newest event with a given name. Tests
 * then read RNChat.screen and send further JSON commands through RNChat.command. tearDown closes
 * RNChat and destroys the activity, so no screen outlives a test.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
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

/**
 * The 1600dp height lets all nine rows of items be laid out at once. The child count check and
 * holder() rely on this, since findViewHolderForAdapterPosition returns null for rows that are not
 * laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ChatScreenTest {
  private lateinit var host: Activity
  /**
   * Stays null, or keeps the previous controller, when open() starts nothing;
   * closeAndParkEndTheScreen sets it to null after destroying it.
   */
  private var chat: ActivityController<RNChatActivity>? = null
  private val events = ArrayList<JSONObject>()
  /**
   * Each payload must be JSON text; anything else makes JSONObject throw inside the callback.
   */
  private val cb = object : UTSCallback() { override fun invoke(vararg args: Any?) { events += JSONObject(args[0].toString()) } }
  /**
   * Links are [start, end) character offsets into text. In m1, [2,14] covers the 12-character URL
   * after the two-character prefix, and s1's pairs cover characters 0–2 and 4–6. m7 is marked
   * noSelect for the multi-select test.
   */
  private val items = """[
    {"id":"t1","kind":"time","text":"10:00"},
    {"id":"m1","kind":"text","text":"看 https://a.cn 吧","links":[[2,14]],"name":"阿明","initial":"明"},
    {"id":"m2","kind":"image","width":400,"height":300,"mine":true},
    {"id":"m3","kind":"voice","seconds":12},
    {"id":"m4","kind":"call","text":"通话时长 00:12","mine":true},
    {"id":"m5","kind":"packet","text":"恭喜发财"},
    {"id":"m6","kind":"card","cardType":"link","text":"分享","cardLines":["一篇文章"]},
    {"id":"s1","kind":"system","text":"阿明邀请小红加入了群聊","links":[[0,2],[4,6]]},
    {"id":"m7","kind":"text","text":"最后一条","noSelect":true}]"""

  /**
   * Runs only the tasks already due on the main looper; work posted with a delay needs idleFor.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Throws NoSuchElementException, failing the test, when no event with that name arrived.
   */
  private fun last(name: String) = events.last { it.optString("event") == name }
  private fun screen() = RNChat.screen!!
  /**
   * Maps an id to its adapter position. An unknown id gives -1 and a row that is not laid out
   * gives null, and both end in a failed !!.
   */
  private fun holder(id: String) = screen().list.findViewHolderForAdapterPosition(screen().adapter.items.indexOfFirst { it.id == id })!!
  private fun bubble(id: String) = (holder(id) as MessageHolder).bubble

  /**
   * Sends the config and drains the looper. nextStartedActivity removes the intent it returns, so
   * each started intent is used once, and RNChatActivity is built from that exact intent.
   */
  private fun open(input: String) {
    quanovoChatOpenByJs(input, cb); idle()
    val intent = shadowOf(host).nextStartedActivity ?: return
    chat = Robolectric.buildActivity(RNChatActivity::class.java, intent).setup()
    idle()
  }

  @Before fun setUp() {
    host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    open("""{"title":"阿明","muted":true,"group":true,"items":$items,
      "menu":[{"key":"copy","label":"复制"},{"key":"multi","label":"多选"}],
      "plus":[{"key":"album","label":"相册","icon":"image"}],"stickers":true,
      "expressions":[{"token":"[微笑]","label":"微笑","path":"/x/smile.png"}],"recent":[]}""")
  }

  /**
   * RNChat is closed before the activity is destroyed, and the final idle runs the work that
   * closing posted, so none of it reaches the next test.
   */
  @After fun tearDown() { RNChat.close(false); chat?.destroy(); idle() }

  @Test fun openShowsItemsAndReportsTapsMenuLinkAndSend() {
    // One child per item: all nine rows are on screen.
    assertEquals(9, screen().list.childCount)
    assertEquals("阿明", screen().title.text.toString())
    // A voice row shows its seconds followed by ″, so 12 becomes "12″".
    assertEquals("12″", bubble("m3").text.toString())
    assertEquals("通话时长 00:12", bubble("m4").text.toString())
    assertTrue(((holder("m5") as MessageHolder).media.drawable) is RedPacketDrawable)
    assertTrue(((holder("m6") as MessageHolder).media.drawable) is ChatCardDrawable)
    assertEquals("阿明邀请小红加入了群聊", (holder("s1") as NoteHolder).label.text.toString())

    (holder("m2") as MessageHolder).mediaBox.performClick()
    assertEquals("m2", last("tap").getString("id"))
    (holder("m1") as MessageHolder).avatar.performClick()
    assertEquals("m1", last("avatarTap").getString("id"))

    // 系统通知里的链接 span
    val note = (holder("s1") as NoteHolder).label
    (note.text as android.text.Spanned).getSpans(0, note.text.length, android.text.style.ClickableSpan::class.java).last().onClick(note)
    // The last span belongs to the second pair in links, so the reported index is 1, a position in
    // that list rather than a character offset.
    assertEquals(1, last("link").getInt("index"))
    assertEquals("s1", last("link").getString("id"))

    // 长按 → 菜单，选中后上报并清除按下态
    val b = bubble("m1")
    // A long press records the row in heldId while the menu is open.
    b.performLongClick()
    assertEquals("m1", screen().adapter.heldId)
    // host() searches the chat activity's window, where the menu is attached.
    val menu = host(ChatMenu::class.java)!!
    // Menu entries are matched by a contentDescription equal to their label from the config.
    menu.find<FrameLayout>().first { it.contentDescription == "多选" }.performClick()
    idle()
    assertEquals("multi", last("menu").getString("key"))
    assertEquals("m1", last("menu").getString("id"))
    // Picking an entry resets heldId to an empty string.
    assertEquals("", screen().adapter.heldId)

    // 发送
    screen().field.setText("你好")
    // The send button is found by its text inside the composer, and sending clears the field.
    screen().composer.find<TextView>().first { it.text == "发送" }.performClick()
    assertEquals("你好", last("send").getString("text"))
    assertEquals("", screen().field.text.toString())
  }

  /**
   * Runs twice, with spin false and then true. Each pass first binds s1 as a note with links, then
   * replaces it under the same id with a tap/press note, so the reused row must drop its link
   * spans and answer touches itself.
   */
  @Test fun noteRowsReboundFromALinkNoteAnswerTapAndPress() {
    for (spin in listOf(false, true)) {
      RNChat.command(null, """{"cmd":"items","items":[{"id":"s1","kind":"system","text":"阿明邀请小红加入了群聊","links":[[0,2]]}]}"""); idle()
      RNChat.command(null, """{"cmd":"items","items":[{"id":"s1","kind":"system","text":"阿明撤回了一条消息","tap":true,"press":true,"spin":$spin}]}"""); idle()
      val note = (holder("s1") as NoteHolder).label
      val t = SystemClock.uptimeMillis()
      // All events share the down time t; ms sets how long after t each event happens.
      fun touch(action: Int, ms: Long) = note.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, action, 5f, 5f, 0))
      events.clear()
      touch(MotionEvent.ACTION_DOWN, 0); touch(MotionEvent.ACTION_UP, 50)
      // A 50 ms press counts as a tap, which is reported once 100 ms of looper time have passed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      assertEquals("s1", last("noteTap").getString("id"))
      touch(MotionEvent.ACTION_DOWN, 200)
      // A down with no up, held for 600 ms, becomes a press, which marks heldId.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
      assertEquals("s1", screen().adapter.heldId)
      // A back press on the chat activity ends each pass before the next one resends the items.
      chat!!.get().onBackPressed(); idle()
    }
  }

  @Test fun composerPanelsEditTheFieldAndReportKeys() {
    // Recent tokens are set before the expression panel opens, which then shows its recent header.
    RNChat.command(null, """{"cmd":"recent","tokens":["[微笑]"]}""")
    val c = screen().composer
    // The composer's first child switches to voice input: the hold button is shown and the text
    // field is gone.
    c.getChildAt(0).performClick()
    assertEquals(View.VISIBLE, screen().holdButton.visibility)
    assertEquals(View.GONE, screen().field.visibility)
    // The fifth child brings the field back and opens the plus panel, whose tile reports its key.
    c.getChildAt(4).performClick(); idle()
    assertEquals(View.VISIBLE, screen().field.visibility)
    screen().root.find<FrameLayout>().first { it.contentDescription == "相册" }.performClick()
    assertEquals("album", last("plus").getString("key"))

    // The fourth child opens the expression panel.
    c.getChildAt(3).performClick(); idle()
    assertTrue(screen().root.find<TextView>().any { it.text == "最近使用" })
    screen().field.setText("你好"); screen().field.setSelection(2)
    // The token is inserted at the cursor: with the cursor at 2, after "你好", the field becomes
    // "你好[微笑]".
    screen().root.find<ImageView>().first { it.contentDescription == "[微笑]" }.performClick()
    assertEquals("你好[微笑]", screen().field.text.toString())
    // Delete removes the whole token before the cursor, not one character, which restores "你好".
    screen().root.find<DeleteIcon>().single().performClick()
    assertEquals("你好", screen().field.text.toString())
    screen().field.setText("你好呀"); screen().field.setSelection(1, 3)
    screen().root.find<DeleteIcon>().single().performClick()
    assertEquals("a selection is deleted whole", "你", screen().field.text.toString())
    screen().root.find<ImageView>().first { it.contentDescription == "我的表情" }.performClick()
    // The sticker tile's event must be the newest of all events, not only the newest of its name.
    assertEquals("stickersOpen", events.last().getString("event"))
  }

  /**
   * Returns the first match in the chat activity's view tree, in pre-order.
   */
  private fun <T : View> host(cls: Class<T>): T? = chat!!.get().window.decorView.tree().firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }

  @Test fun multiSelectSkipsNoSelectAndToolbarReportsIds() {
    // Multi-select hides the composer.
    RNChat.command(null, """{"cmd":"multi","on":true}"""); idle()
    assertEquals(View.GONE, screen().composer.visibility)
    // In multi-select, taps select rows instead of reporting tap: m3 through its bubble and m1
    // through its row root. m7 is noSelect and is skipped, so the ids are [m3, m1] in tap order.
    bubble("m3").performClick()
    (holder("m1") as MessageHolder).root.performClick()
    bubble("m7").performClick()
    assertEquals(listOf("m3", "m1"), last("selected").getJSONArray("ids").let { a -> (0 until a.length()).map { a.getString(it) } })
    assertFalse(events.any { it.optString("event") == "tap" })
    // A second tap on m3 deselects it, leaving [m1].
    bubble("m3").performClick()
    // Collects the visible LineIcon buttons outside the composer, which form the multi-select
    // toolbar; the third one reports delete.
    val bar = screen().root.tree().filterIsInstance<ImageView>().filter { it.drawable is LineIcon && (it.parent as View).visibility == View.VISIBLE && it.parent !== screen().composer }
    bar[2].performClick()
    assertEquals("delete", last("multiAction").getString("action"))
    assertEquals("[\"m1\"]", last("multiAction").getJSONArray("ids").toString())
    // Back leaves multi-select and brings the composer back.
    chat!!.get().onBackPressed()
    assertFalse(screen().adapter.multi)
    assertEquals(View.VISIBLE, screen().composer.visibility)
  }

  @Test fun itemsCommandReplacesListByIdAndSignature() {
    // The list is replaced, not merged. m3 is kept with its new seconds (30 gives "30″"), m8 is
    // added and every other id is dropped.
    RNChat.command(null, """{"cmd":"items","items":[{"id":"m3","kind":"voice","seconds":30},{"id":"m8","kind":"text","text":"新消息"}]}""")
    idle()
    assertEquals(listOf("m3", "m8"), screen().adapter.items.map { it.id })
    assertEquals("30″", bubble("m3").text.toString())
    assertEquals("新消息", bubble("m8").text.toString())
  }

  @Test fun closeAndParkEndTheScreen() {
    val act = chat!!.get()
    // park with delay 300 clears RNChat.screen at once but finishes the activity only after the
    // delay. The activity is therefore still running here and finishing once 400 ms have passed.
    RNChat.command(null, """{"cmd":"park","delay":300}"""); idle()
    assertNull(RNChat.screen)
    assertFalse(act.isFinishing)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    assertTrue(act.isFinishing)

    // A thinking item gives its row a dots view.
    open("""{"title":"b","items":[{"id":"t1","kind":"text","thinking":"想一想"}]}""")
    val second = chat!!.get()
    val dots = (holder("t1") as MessageHolder).dots!!
    // close with animated false finishes the activity without waiting.
    RNChat.command(null, """{"cmd":"close","animated":false}"""); idle()
    assertTrue(second.isFinishing)
    assertNull(RNChat.screen)
    // Robolectric cuts an infinite repeat short, so the row's dots are started again here.
    dots.start()
    // Destroying the closed activity must pause the dots.
    chat!!.destroy(); chat = null
    assertTrue("the thinking dots stop with the closed list", dots.isPaused)
  }

  @Test fun badJsonReportsErrorAndStartsNothing() {
    events.clear()
    // Unparsable input yields exactly one error event and starts no activity.
    quanovoChatOpenByJs("not json", cb); idle()
    assertEquals("error", events.single().getString("event"))
    assertNull(shadowOf(host).nextStartedActivity)
  }
}
