/*
 * Gives the call tests their shared fixtures. Events records every JSON string the module passes
 * to a JS callback. PeerLog records the roster changes that a second session observes, and peer
 * builds that second meeting session so a test can join the same meeting as the code under test.
 * joinInput produces the JSON the join entry point parses, using the same IDs that peer uses, so
 * both sides agree on the meeting and the attendee. The view helpers walk a decor tree and click
 * only views whose whole parent chain is visible, and resetCallSystem runs before and after each
 * test because the call singletons outlive a single test.
 */
package uts.sdk.modules.quanovoCall

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.Attendee
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MediaPlacement
import com.amazonaws.services.chime.sdk.meetings.session.Meeting
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import io.dcloud.uts.UTSCallback
import java.lang.ref.WeakReference
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Shared by the quanovoCall tests: JS callbacks, a peer session in the stand-in's roster, view lookups. */
internal class Events : UTSCallback() {
  /**
   * Holds the raw first argument of every invoke, in call order; names and last parse it as JSON
   * again on each call.
   */
  val all = ArrayList<String>()
  override fun invoke(vararg args: Any?) { all += args[0].toString() }
  /** Event names, without the 1:1 "tiles" trace. */
  fun names() = all.map { JSONObject(it).optString("event") }.filter { it != "tiles" }
  /**
   * Returns the most recent event with that name and throws NoSuchElementException if none was
   * recorded.
   */
  fun last(name: String) = all.map { JSONObject(it) }.last { it.optString("event") == name }
}

internal class PeerLog : RealtimeObserver {
  val seen = ArrayList<String>()
  override fun onVolumeChanged(volumeUpdates: Array<out VolumeUpdate>) {}
  override fun onSignalStrengthChanged(signalUpdates: Array<out SignalUpdate>) {}
  /**
   * Each entry is "kind:externalUserId", for example "joined:bob" when an attendee with external
   * ID bob arrives.
   */
  override fun onAttendeesJoined(attendeeInfo: Array<out AttendeeInfo>) { attendeeInfo.forEach { seen += "joined:" + it.externalUserId } }
  override fun onAttendeesLeft(attendeeInfo: Array<out AttendeeInfo>) { attendeeInfo.forEach { seen += "left:" + it.externalUserId } }
  override fun onAttendeesDropped(attendeeInfo: Array<out AttendeeInfo>) { attendeeInfo.forEach { seen += "dropped:" + it.externalUserId } }
  override fun onAttendeesMuted(attendeeInfo: Array<out AttendeeInfo>) { attendeeInfo.forEach { seen += "muted:" + it.externalUserId } }
  override fun onAttendeesUnmuted(attendeeInfo: Array<out AttendeeInfo>) { attendeeInfo.forEach { seen += "unmuted:" + it.externalUserId } }
}

/**
 * With ms 0 it runs only tasks already due on the main looper; with ms above 0 it also advances
 * the clock, which fires delayed posts such as timeouts.
 */
internal fun idle(ms: Long = 0) {
  if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
}

/** The join JSON the app's server side hands to quanovoCallJoinByJs. */
internal fun joinInput(meeting: String, me: String, extra: String = ""): String =
  """{"meeting":{"MeetingId":"$meeting","ExternalMeetingId":"ext-$meeting","MediaRegion":"ap-east-1",
  "MediaPlacement":{"AudioFallbackUrl":"wss://a","AudioHostUrl":"a:3478","SignalingUrl":"wss://s","TurnControlUrl":"https://t"}},
  "attendee":{"AttendeeId":"att-$me","ExternalUserId":"$me","JoinToken":"tok"}$extra}"""

/**
 * Meeting ID, external ID "ext-" plus meeting, region and attendee ID "att-" plus id all match
 * joinInput, so this session lands in the same meeting as the one under test. It is not started
 * here; callers call audioVideo.start().
 */
internal fun peer(meeting: String, id: String, log: PeerLog? = null): DefaultMeetingSession {
  val session = DefaultMeetingSession(
    MeetingSessionConfiguration(
      CreateMeetingResponse(Meeting("ext-$meeting", MediaPlacement("a", "a", "a", "a"), "ap-east-1", meeting)),
      CreateAttendeeResponse(Attendee("att-$id", id, "tok")),
    ),
    ConsoleLogger(),
    RuntimeEnvironment.getApplication(),
  )
  // The observer is added before the caller starts the session, so no roster change is missed.
  log?.let { session.audioVideo.addRealtimeObserver(it) }
  return session
}

/**
 * Looks only at direct children of the decor view, so an overlay nested deeper is not found.
 */
internal fun overlayOf(activity: Activity): CallOverlay? =
  (activity.window.decorView as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { it is CallOverlay } as CallOverlay? }

/**
 * Returns root and all its descendants in depth-first pre-order; a leaf view yields a one-element
 * list.
 */
internal fun views(root: View): List<View> =
  if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

/**
 * True only if the view and every View ancestor are VISIBLE, so INVISIBLE or GONE anywhere up the
 * chain hides it; the walk stops at the first parent that is not a View.
 */
internal fun shown(v: View): Boolean = generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE }

/**
 * Matches the whole text exactly and skips hidden copies, so a label reused in a hidden layout
 * does not shadow the visible one.
 */
internal fun text(root: View, s: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == s && shown(it) }

/** Clicks the control button whose label reads [label]. */
internal fun tapLabel(root: View, label: String) {
  // The label's parent is clicked, because the TextView is only the caption inside the clickable
  // control.
  val tv = text(root, label) ?: throw AssertionError("no button '$label'")
  (tv.parent as View).performClick()
}

/** Clicks the button that holds the glyph [kind] (the hangup circle, the minimize button). */
internal fun tapGlyph(root: View, kind: String) {
  val g = views(root).filterIsInstance<CallGlyph>().first { it.kind == kind && shown(it) }
  val holder = g.parent as View
  // Clicks the glyph's parent when it has a listener, otherwise the grandparent, which covers
  // buttons where the glyph sits inside an extra wrapper.
  if (holder.hasOnClickListeners()) holder.performClick() else (holder.parent as View).performClick()
}

/** Clears RNCallSystem's process state between tests (Robolectric keeps the object across them). */
internal fun resetCallSystem() {
  // Robolectric's MediaPlayer plays any source once it is told the media's length.
  ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
  // Ends any call, card and ring before the reflection below; idle() then lets the posted teardown
  // run so no leftover task touches the cleared fields.
  RNCall.leave()
  RNCallCard.dismiss()
  RNCallRing.stop()
  idle()
  val c = RNCallSystem::class.java
  // Writes private fields of the RNCallSystem object by name; a renamed field makes
  // getDeclaredField throw NoSuchFieldException, and every test fails in setUp.
  fun set(name: String, value: Any?) = c.getDeclaredField(name).apply { isAccessible = true }.set(RNCallSystem, value)
  set("callback", null)
  set("lifecycleRegistered", false)
  set("resumed", null as WeakReference<Activity>?)
  (c.getDeclaredField("activities").apply { isAccessible = true }.get(RNCallSystem) as MutableList<*>).clear()
}
