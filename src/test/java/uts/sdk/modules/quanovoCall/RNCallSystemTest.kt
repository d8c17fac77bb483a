/*
 * Drives the system-level call surface through its JS entry points: incoming-call notifications
 * with their open, answer and decline actions, the in-app call card with its ringtone, and the
 * full-screen intent check. Each notification action is delivered the way the system would, either
 * as an activity launch from the saved intent or as a direct receiver call. The test then asserts
 * the JSON that reaches the registered callback. A fresh host activity is built for each test,
 * with notification permission granted after the shared state is reset. The clock is advanced to
 * reach timeouts such as the 45 s notification window.
 */
package uts.sdk.modules.quanovoCall

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import io.dcloud.host.HostActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNCallSystemTest {
  private lateinit var activity: HostActivity
  private val events = Events()
  private val app: Application get() = RuntimeEnvironment.getApplication()
  /**
   * Shadow of the application's NotificationManager, read to see which notifications are currently
   * posted.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

  @Before fun setUp() {
    resetCallSystem()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  }

  @After fun tearDown() = resetCallSystem()

  /**
   * Posts a video call notification and expects it to be the only one; single() fails if an
   * earlier notification is still shown.
   */
  private fun incoming(callNo: String, extra: String = ""): Notification {
    quanovoCallIncomingByJs("""{"call_no":"$callNo","media":"video","title":"Alice"$extra}""")
    idle()
    return notifications.allNotifications.single()
  }

  /** The CallStyle's intent, or the plain button's where CallStyle is not used. */
  private fun button(n: Notification, extra: String, title: String): PendingIntent =
    n.extras.getParcelable(extra, PendingIntent::class.java) ?: n.actions.first { it.title == title }.actionIntent
  private fun answerIntent(n: Notification) = button(n, Notification.EXTRA_ANSWER_INTENT, "接听")
  private fun declineIntent(n: Notification) = button(n, Notification.EXTRA_DECLINE_INTENT, "拒绝")

  /** What the system does with an open/accept PendingIntent: start RNCallActionActivity. */
  private fun launch(pi: PendingIntent) {
    val intent = shadowOf(pi).savedIntent
    assertEquals(RNCallActionActivity::class.java.name, intent.component?.className)
    // The action activity must forward the event and finish during create, which the isFinishing
    // check confirms.
    val action = Robolectric.buildActivity(RNCallActionActivity::class.java, intent).setup()
    assertTrue(action.get().isFinishing)
    idle()
  }

  private fun decline(pi: PendingIntent) {
    // Decline goes to a broadcast receiver rather than an activity, so its saved intent is handed
    // straight to onReceive.
    RNCallActionReceiver().onReceive(app, shadowOf(pi).savedIntent)
    idle()
  }

  @Test fun incomingNotificationActionsReachTheRegisteredCallback() {
    quanovoCallRegisterSystemByJs(events)
    val n = incoming("c1")
    assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("邀请你视频通话", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(Notification.CATEGORY_CALL, n.category)

    // Tapping the notification body reports open, clears the notification and starts the launcher
    // activity.
    launch(n.contentIntent)
    assertEquals("""{"event":"open","call_no":"c1"}""", events.all.last())
    assertTrue(notifications.allNotifications.isEmpty())
    val front = shadowOf(app).nextStartedActivity
    assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, front.component)
    assertNull("the launcher is brought up without the call extras", front.getStringExtra(RNCallSystem.EXTRA_CALL))

    launch(answerIntent(incoming("c2")))
    assertEquals("""{"event":"answer","call_no":"c2"}""", events.all.last())

    // A group call also declines through the receiver; after three actions there are exactly three
    // events, one per action.
    decline(declineIntent(incoming("c3", ""","group":true""")))
    assertEquals("""{"event":"decline","call_no":"c3"}""", events.all.last())
    assertTrue(notifications.allNotifications.isEmpty())
    assertEquals(3, events.all.size)
  }

  /**
   * Events that arrive with no callback registered are queued, delivered in order to the first
   * callback registered, and not delivered again.
   */
  @Test fun actionsWithoutACallbackAreStoredAndReplayedOnRegister() {
    launch(answerIntent(incoming("c4")))
    decline(declineIntent(incoming("c5")))
    assertTrue(events.all.isEmpty())
    quanovoCallRegisterSystemByJs(events)
    idle()
    assertEquals(listOf("answer:c4", "decline:c5"), events.all.map { JSONObject(it).let { o -> o.getString("event") + ":" + o.getString("call_no") } })
    quanovoCallRegisterSystemByJs(Events())
    idle()
    // The second registration uses a fresh Events, so this list must still hold only the two
    // replayed entries.
    assertEquals("replayed once", 2, events.all.size)
  }

  @Test fun dismissTimeoutAndNoPermission() {
    incoming("c6")
    quanovoCallDismissIncomingByJs("c6")
    assertTrue(notifications.allNotifications.isEmpty())

    incoming("c7")
    // Two waits of 44 s pass the 45 s limit only if the repeat post did not restart the timer; one
    // remaining notification shows it did, and 2 s more (46 s after the repost) clears it.
    idle(44_000)
    incoming("c7")
    idle(44_000)
    assertEquals("a repeated call restarts the 45 s window", 1, notifications.allNotifications.size)
    idle(2_000)
    assertTrue(notifications.allNotifications.isEmpty())

    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // With the permission denied, nothing is posted and no exception reaches the test.
    quanovoCallIncomingByJs("""{"call_no":"c8"}""")
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test fun fullScreenCheckAndSettings() {
    val check = JSONObject(quanovoCallCheckFullScreenByJs())
    assertTrue(check.getBoolean("supported"))
    assertTrue(check.has("granted"))
    quanovoCallOpenFullScreenSettingsByJs()
    idle()
    val started = shadowOf(activity).nextStartedActivity
    // The settings screen is started from the host activity, with this package as the data URI.
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", started.action)
    assertEquals("package:" + app.packageName, started.dataString)
  }

  @Test fun callCardShowsRingsReportsAndFollowsTheHost() {
    quanovoCallRegisterSystemByJs(events)
    quanovoCallCommandByJs("""{"cmd":"card","call_no":"c9","name":"Alice","media":"voice"}""")
    idle()
    val card = views(activity.window.decorView).filterIsInstance<CallCardView>().single()
    assertNotNull(text(card, "Alice"))
    // RNCallRing.ringer is non-null while the card is shown, and answering from the card clears
    // it.
    assertNotNull("rings while shown", RNCallRing.ringer)
    tapGlyph(card, "phone")
    idle()
    assertEquals("""{"event":"answer","call_no":"c9"}""", events.all.last())
    assertNull(RNCallRing.ringer)

    quanovoCallCommandByJs("""{"cmd":"card","call_no":"c10","group":true,"name":"Bob"}""")
    idle()
    // A host activity created while the card is up must get the card in its own decor, which
    // single() below requires.
    val next = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    idle()
    val moved = views(next.window.decorView).filterIsInstance<CallCardView>().single()
    tapGlyph(moved, "hangup")
    idle()
    assertEquals("""{"event":"decline","call_no":"c10"}""", events.all.last())

    quanovoCallCommandByJs("""{"cmd":"card","call_no":"c11"}""")
    idle()
    assertNotNull(text(next.window.decorView, "忽略"))
    // Ignoring c11 sends no event and card_hide removes c12 without one, so the count stays at the
    // two from c9 and c10. The 1 s idle lets the hide finish before the views are checked.
    tapLabel(next.window.decorView, "忽略")
    quanovoCallCommandByJs("""{"cmd":"card","call_no":"c12"}""")
    quanovoCallCommandByJs("""{"cmd":"card_hide"}""")
    idle(1_000)
    assertEquals(2, events.all.size)
    assertTrue(views(next.window.decorView).none { it is CallCardView })
    assertFalse(RNCall.isActive())
  }

  /**
   * RNCallRing.ringer (card ring) and RNCallRing.player (ringback while joining) are separate.
   * Hiding the card leaves the ringback playing, and a peer connecting stops the ringback but not
   * the card ring.
   */
  @Test fun cardRingAndRingbackKeepTheirOwnPlayers() {
    quanovoCallCommandByJs("""{"cmd":"card","call_no":"c1"}""")
    quanovoCallJoinByJs(joinInput("m-ring", "me"), events)
    idle()
    assertTrue("a join leaves the card ringing", RNCallRing.ringer!!.isPlaying)
    quanovoCallCommandByJs("""{"cmd":"card_hide"}""")
    idle()
    assertTrue("hiding the card leaves the ringback", RNCallRing.player!!.isPlaying)
    quanovoCallCommandByJs("""{"cmd":"card","call_no":"c2"}""")
    // Starting a second session in meeting m-ring makes the joined call count as connected.
    peer("m-ring", "bob").audioVideo.start()
    idle()
    assertNull("ringback stops on connect", RNCallRing.player)
    assertTrue("connecting leaves the card ringing", RNCallRing.ringer!!.isPlaying)
  }
}
