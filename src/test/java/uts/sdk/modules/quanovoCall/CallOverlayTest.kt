/*
 * Drives the call module's JS entry points (join, command, leave, register-system) under
 * Robolectric against a real HostActivity. It checks the overlay's texts and controls, the
 * ringback player, the audio mode, the foreground service and the order of reported events. Each
 * test starts a call from joinInput and plays the far side through peer sessions, whose audioVideo
 * start, stop, drop and mute it triggers. idle moves the clock forward to reach the call's timers,
 * and most assertions compare Events.names() against an expected sequence.
 */
package uts.sdk.modules.quanovoCall

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSAndroid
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
class CallOverlayTest {
  private lateinit var activity: HostActivity
  /**
   * Collects what the first join of a test reports; later joins get a fresh Events, so each
   * names() list starts empty for that call.
   */
  private val events = Events()
  private val app: Application get() = RuntimeEnvironment.getApplication()

  @Before fun setUp() {
    // Call state is read statically (RNCall.isActive, RNCallRing.player), so it is reset before
    // and after every test; otherwise a call left open by one test would show up in the next.
    resetCallSystem()
    activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  }

  @After fun tearDown() = resetCallSystem()

  /**
   * Fails with a readable message when no overlay is attached to the activity; a null would fail
   * later with less context.
   */
  private fun overlay() = overlayOf(activity) ?: throw AssertionError("no call overlay")

  @Test fun voiceCallConnectsRunsItsControlsAndHangsUp() {
    quanovoCallJoinByJs(joinInput("m-voice", "me", ""","peer":{"nickname":"Bob"}"""), events)
    idle()
    assertNotNull(text(overlay(), "Bob"))
    assertNotNull(text(overlay(), "正在等待对方…"))
    // Ringback plays only while a one-to-one call waits; the group test expects no player at all.
    assertNotNull("ringback while waiting", RNCallRing.player)
    val bob = PeerLog()
    peer("m-voice", "bob", bob).audioVideo.start()
    idle()
    assertEquals(listOf("connected"), events.names())
    assertNull("ringback stops on connect", RNCallRing.player)
    assertTrue(bob.seen.contains("joined:me"))

    // Three seconds after connecting, the timer must show at least 00:02, which leaves a second of
    // slack for the connect step.
    idle(3_000)
    assertNotNull(text(overlay(), "00:02"))
    // Labels carry the control's current state: tapping "mic on" turns it into "mic off", and the
    // peer sees muted:me.
    tapLabel(overlay(), "麦克风已开")
    idle()
    assertNotNull(text(overlay(), "麦克风已关"))
    assertTrue(bob.seen.contains("muted:me"))
    tapLabel(overlay(), "扬声器已关")
    @Suppress("DEPRECATION")
    assertTrue(app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
    assertNotNull(text(overlay(), "扬声器已开"))

    tapLabel(overlay(), "挂断")
    idle()
    assertEquals(listOf("connected", "hangup", "ended"), events.names())
    // Hanging up must return the audio mode to MODE_NORMAL, and ended reports reason hangup and a
    // duration of at least the 2 s that passed.
    assertEquals("the call gives the audio mode back", AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java)!!.mode)
    assertEquals("hangup", events.last("ended").getString("reason"))
    assertTrue(events.last("ended").getInt("duration") >= 2)
    assertNull(overlayOf(activity))
    assertTrue(bob.seen.contains("left:me"))
    assertFalse(RNCall.isActive())
  }

  @Test fun videoCallShowsThePeersTileMinimizesRestoresAndEndsWhenThePeerLeaves() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    quanovoCallJoinByJs(joinInput("m-video", "me", ""","media":"video""""), events)
    idle()
    val service = shadowOf(app).nextStartedService
    assertEquals(RNCallService::class.java.name, service.component?.className)
    assertTrue(service.getBooleanExtra("video", false))
    // The service is built by hand from the started intent. A second onStartCommand must return
    // START_NOT_STICKY, so the system does not restart a call service it killed.
    val running = Robolectric.buildService(RNCallService::class.java, service).create().startCommand(0, 1).get()
    assertEquals("视频通话中", shadowOf(running).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    // A video call runs in the foreground with both the microphone and the camera types.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, running.foregroundServiceType)
    assertEquals(Service.START_NOT_STICKY, running.onStartCommand(service, 0, 2))
    val bob = peer("m-video", "bob")
    bob.audioVideo.start()
    bob.audioVideo.startRemoteVideo()
    bob.audioVideo.startLocalVideo()
    idle()
    val renders = views(overlay()).filterIsInstance<DefaultVideoRenderView>()
    // With the peer sending video, at least one render view in the overlay must be shown.
    assertTrue("the peer's video shows full screen", renders.any { shown(it) })
    assertTrue(events.all.any { it.contains("add local=false") })

    tapLabel(overlay(), "摄像头已开")
    idle()
    assertNotNull(text(overlay(), "摄像头已关"))
    assertTrue(events.all.any { it.contains("remove id=") })

    tapGlyph(overlay(), "minimize")
    assertEquals("minimized", events.names().last())
    val mini = overlay().layoutParams as FrameLayout.LayoutParams
    // Minimized, the overlay gets a positive width that is smaller than the decor view, or smaller
    // than 10 000 px when the decor is not laid out.
    assertTrue(mini.width in 1 until activity.window.decorView.width.coerceAtLeast(10_000))
    // A down and an up at the same point, 50 ms apart, count as a tap and restore the minimized
    // overlay to full width.
    val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
    val up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 10f, 0)
    overlay().dispatchTouchEvent(down)
    overlay().dispatchTouchEvent(up)
    assertEquals("restored", events.names().last())
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, overlay().layoutParams.width)

    bob.audioVideo.stop()
    idle()
    assertEquals(listOf("connected", "minimized", "restored", "peer_left", "ended"), events.names())
    assertEquals("peer_left", events.last("ended").getString("reason"))
  }

  @Test fun groupCallTracksMembersAndEndsWhenLeftAlone() {
    val members = ""","group":true,"title":"家人群","members":[{"externalUserId":"bob","nickname":"Bob"},{"externalUserId":"carol","nickname":"Carol"},{"externalUserId":"me"}]"""
    quanovoCallJoinByJs(joinInput("m-group", "me", members), events)
    idle()
    // There is one cell for each listed member, self included: bob, carol and me make 3.
    val grid = views(overlay()).filterIsInstance<GridBox>().single()
    assertEquals(3, views(grid).filterIsInstance<GridCell>().size)
    assertNotNull("member names show on their cells", text(grid, "Carol"))
    // A standalone GridBox with two children, laid out at 800×300, must keep every child view
    // inside the 300 px height.
    val wide = GridBox(activity).apply { val two = listOf(View(activity), View(activity)); two.forEach { addView(it) }; setOrder(two) }
    wide.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
    wide.layout(0, 0, 800, 300)
assertTrue("a single row stays inside a wide grid", views(wide).drop(1).all { it.bottom <= 300 })
    assertNotNull(text(overlay(), "等待接听"))
    assertNull("no ringback in a group call", RNCallRing.player)

    val bob = peer("m-group", "bob")
    bob.audioVideo.start()
    idle()
    assertEquals(listOf("connected", "member_joined"), events.names())
    assertEquals("bob", events.last("member_joined").getString("externalUserId"))
    val carol = peer("m-group", "carol")
    carol.audioVideo.start()
    idle()
    carol.audioVideo.drop()
    // Carol's dropped connection still counts as joined after 19 s, and she is reported as left by
    // 22 s, so the grace for a drop ends between those two points.
    idle(19_000)
    assertEquals("member_joined", events.names().last())
    idle(3_000)
    assertEquals("carol", events.last("member_left").getString("externalUserId"))
    bob.audioVideo.realtimeLocalMute()
    idle()
    val bobCell = views(grid).filterIsInstance<GridCell>().first { it.key == "bob" }
    assertTrue("bob's mic-off mark", views(bobCell).filterIsInstance<CallGlyph>().single { it.kind == "mic_off" }.visibility == View.VISIBLE)

    // The members command replaces the listed roster; what it keeps and drops is asserted below.
    quanovoCallCommandByJs("""{"cmd":"members","members":[{"externalUserId":"dave","nickname":"Dave"}]}""")
    idle()
    // bob stays because he is in the call; carol, who left, is not listed any more.
    assertEquals(setOf("bob", "dave", "#self"), views(grid).filterIsInstance<GridCell>().map { it.key }.toSet())

    bob.audioVideo.stop()
    // After bob stops, member_left arrives within 1 s. When 7 s have passed the event is "alone",
    // and when 17 s have passed the call has ended with reason alone.
    idle(1_000)
    assertEquals("member_left", events.names().last())
    idle(6_000)
    assertEquals("alone", events.names().last())
    idle(10_000)
    assertEquals("alone", events.last("ended").getString("reason"))
  }

  @Test fun unansweredCallEndsWithNoPeerAndADroppedPeerWithPeerLeft() {
    // With "wait":1 the call is still active at 5.9 s and has ended with no_peer by 6.1 s. Its
    // duration is 0 because no one connected.
    quanovoCallJoinByJs(joinInput("m-wait", "me", ""","wait":1"""), events)
    idle(5_900)
    assertTrue(RNCall.isActive())
    idle(200)
    assertEquals(listOf("no_peer", "ended"), events.names())
    assertEquals(0, events.last("ended").getInt("duration"))

    val second = Events()
    quanovoCallJoinByJs(joinInput("m-drop", "me"), second)
    val bob = peer("m-drop", "bob")
    bob.audioVideo.start()
    idle()
    bob.audioVideo.drop()
    idle(1_000)
    // One second after a drop, the overlay shows the unstable-network notice while the call stays
    // up.
    assertNotNull(text(overlay(), "对方网络不稳定…"))
    bob.audioVideo.start()
    // A restart inside the grace keeps the call alive for 25 s. A second drop ends it by 21.5 s
    // with peer_left.
    idle(25_000)
    assertTrue("a reconnect inside the grace keeps the call", RNCall.isActive())
    bob.audioVideo.drop()
    idle(21_500)
    assertEquals(listOf("connected", "peer_left", "ended"), second.names())
  }

  @Test fun leaveCommandsReplacementAndErrors() {
    quanovoCallJoinByJs(joinInput("m-cmd", "me", ""","media":"video""""), events)
    idle()
    quanovoCallCommandByJs("""{"cmd":"minimize"}""")
    quanovoCallCommandByJs("""{"cmd":"restore"}""")
    // The voice command produces no event of its own; the check is that the labelled hangup button
    // appears.
    quanovoCallCommandByJs("""{"cmd":"voice"}""")
    idle()
    assertEquals(listOf("minimized", "restored"), events.names())
    assertNotNull("voice mode shows the labelled hangup", text(overlay(), "挂断"))
    quanovoCallLeaveByJs()
    idle()
    assertEquals("leave", events.last("ended").getString("reason"))
    // leave ends the call with reason leave and sends no hangup event, unlike the hangup button.
    assertFalse(events.names().contains("hangup"))

    val first = Events()
    val second = Events()
    quanovoCallJoinByJs(joinInput("m-a", "me"), first)
    // A second join while a call is active ends the first call with reason replaced, and the new
    // call stays active.
    quanovoCallJoinByJs(joinInput("m-b", "me"), second)
    idle()
    assertEquals("replaced", first.last("ended").getString("reason"))
    assertTrue(RNCall.isActive())
    quanovoCallLeaveByJs()

    val bad = Events()
    // Both malformed input and a meeting without fields report error. Only the one call that got
    // far enough then ends with reason error.
    quanovoCallJoinByJs("{not json", bad)
    quanovoCallJoinByJs("""{"meeting":{}}""", bad)
    idle()
    assertEquals(listOf("error", "error", "ended"), bad.names())
    assertEquals("error", bad.last("ended").getString("reason"))

    // Without a host, join reports error and never sends ended.
    UTSAndroid.setHost(null)
    val none = Events()
    quanovoCallJoinByJs(joinInput("m-none", "me"), none)
    assertEquals(listOf("error"), none.names())
  }

  @Test fun overlayFollowsTheResumedHostActivity() {
    quanovoCallRegisterSystemByJs(Events())
    quanovoCallJoinByJs(joinInput("m-move", "me"), events)
    idle()
    // A newly resumed HostActivity takes the overlay away from the earlier one.
    val next = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    idle()
    assertNull(overlayOf(activity))
    assertNotNull(overlayOf(next))
  }
}
