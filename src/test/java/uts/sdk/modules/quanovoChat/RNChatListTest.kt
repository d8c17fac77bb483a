/*
 * Tests the chat list overlay that quanovoChatListOpenByJs adds to the host's decor view, with
 * rows and a head taken from a JSON config. quanovoChatListCommandByJs then sends commands, and
 * gestures come back through cb as JSON events. The file also defines tree() and find(), the view
 * search that the other tests in this package use.
 */
package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Pre-order: the view itself, then each child's subtree in child order. A view that is not a
 * ViewGroup yields just itself.
 */
internal fun View.tree(): List<View> =
  listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
/**
 * Keeps tree() order, so first() is the earliest match in pre-order.
 */
internal inline fun <reified T : View> View.find(): List<T> = tree().filterIsInstance<T>()

@RunWith(RobolectricTestRunner::class)
class RNChatListTest {
  private lateinit var host: Activity
  private val events = ArrayList<JSONObject>()
  private val cb = object : UTSCallback() { override fun invoke(vararg args: Any?) { events += JSONObject(args[0].toString()) } }

  // extra is pasted raw before the closing brace, so it must begin with a comma.
  private fun row(id: String, extra: String = "") = """{"id":"$id","title":"会话$id","text":"你好","time":"10:00"$extra}"""
  // Ids run from r0 to r(n-1), and only r1 gets a two-entry menu, so rows(3) has exactly one row
  // with a menu.
  private fun rows(n: Int) = (0 until n).joinToString(",", "[", "]") { row("r$it", if (it == 1) ""","menu":["置顶","删除"]""" else "") }
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  private fun decor() = host.window.decorView
  private fun recycler() = decor().find<ChatListView>().single().find<RecyclerView>().single()
  private fun rowViews() = recycler().find<ListRowView>()
  private fun last(name: String) = events.last { it.optString("event") == name }

  @Before fun setUp() {
    host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    // The i18n map turns "收取中…" into "Receiving…", and the head must show the translated text.
    quanovoChatListOpenByJs("""{"rows":${rows(3)},"footer":"","top":0,"height":700,
      "i18n":{"收取中…":"Receiving…"},
      "head":{"headerH":50,"height":80,"tagTop":50,"tags":[{"label":"全部","active":true},{"label":"群聊"}],"plus":[{"label":"发起群聊","icon":"group"}]}}""", cb)
    idle()
  }

  @After fun tearDown() { quanovoChatListCommandByJs("""{"cmd":"close"}"""); idle() }

  @Test fun openShowsRowsHeadAndTagsAndReportsGestures() {
    assertEquals(1, decor().find<ChatListHead>().size)
    assertEquals(3, rowViews().size)
    val chips = decor().find<ChatListHead>().single().find<TextView>()
    assertTrue(chips.any { it.text == "群聊" })
    assertTrue("i18n applied before the head is built", chips.any { it.text == "Receiving…" })

    rowViews()[0].performClick()
    assertEquals("r0", last("tap").getString("id"))
    rowViews()[0].performLongClick()
    assertEquals("r0", last("long").getString("id"))
    // r1 has a menu, so its long press opens a popup instead of reporting long; the count of long
    // events stays at 1.
    rowViews()[1].performLongClick()
    shadowOf(host.application).latestPopupWindow.contentView.find<TextView>().first { it.text == "删除" }.performClick()
    assertEquals("r1", last("menu").getString("id"))
    // index is the entry's position in the row's menu list.
    assertEquals(1, last("menu").getInt("index"))
    assertEquals(1, events.count { it.optString("event") == "long" })
    chips.first { it.text == "群聊" }.performClick()
    assertEquals(1, last("tag").getInt("index"))

    // 左滑动作区第三格 = delete
    val actions = rowViews()[2].find<TextView>().filter { it.parent !== rowViews()[2] && (it.parent as ViewGroup).childCount == 3 }
    actions[2].performClick()
    assertEquals("r2", last("swipe").getString("id"))
    assertEquals("delete", last("swipe").getString("action"))
  }

  @Test fun commandsUpdateRowsAskForMoreAndClose() {
    quanovoChatListCommandByJs("""{"cmd":"rows","rows":${rows(12)},"footer":"加载失败，点击重试"}""")
    idle()
    // Scrolls to the end, gives the list a real size and nudges it, so that the end-of-list check
    // fires and loadMore is sent.
    recycler().scrollToPosition(12); idle()
    recycler().layout(0, 0, 1080, 1800)
    recycler().scrollBy(0, 10); idle()
    assertTrue(events.any { it.optString("event") == "loadMore" })
    // The footer row shows the retry text, and a tap on it reports one footer event.
    recycler().find<TextView>().last { it.text.contains("重试") }.performClick()
    assertEquals(1, events.count { it.optString("event") == "footer" })

    quanovoChatListCommandByJs("""{"cmd":"tip","text":"网络不可用"}"""); idle()
    decor().find<ChatListView>().single().find<TextView>().first { it.text == "网络不可用" }.performClick()
    assertEquals("网络不可用", last("tip").getString("text"))

    quanovoChatListCommandByJs("""{"cmd":"shown","shown":false}"""); idle()
    assertEquals(View.GONE, decor().find<ChatListView>().single().visibility)

    quanovoChatListCommandByJs("""{"cmd":"close"}"""); idle()
    assertTrue(decor().find<ChatListView>().isEmpty())
    assertTrue(decor().find<ChatListHead>().isEmpty())
    // 关闭后的命令不再作用
    quanovoChatListCommandByJs("""{"cmd":"rows","rows":${rows(1)}}"""); idle()
    assertTrue(decor().find<ChatListView>().isEmpty())
  }

  @Test fun badInputReportsErrorAndLeavesNothingOpen() {
    // Closes the list from setUp first, so the bad open is the only attempt.
    quanovoChatListCommandByJs("""{"cmd":"close"}"""); idle()
    events.clear()
    quanovoChatListOpenByJs("{bad", cb); idle()
    assertEquals("error", events.single().getString("event"))
    assertNull(decor().find<ChatListView>().firstOrNull())
  }
}
