/*
 * Runs a 1:1 or group, voice or video call as a full-screen view over the host Activity's decor
 * view, driven by a Chime meeting session built from the options JSON. start() builds the views,
 * attaches the overlay, registers it as the session's audio/video, realtime, tile and device
 * observer, and starts a one-second tick. SDK callbacks are moved to the main thread by onMain;
 * they update roster, tile and routing state, and render() then decides which views show. Call
 * events go out as JSON strings through emit. finish() is the one teardown path, and the finished
 * flag makes it run only once. The overlay can shrink to a draggable mini card or move to another
 * Activity, and in group calls it subscribes only to the remote video it shows.
 */
package uts.sdk.modules.quanovoCall

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.RemoteVideoSource
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoPriority
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoResolution
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSubscriptionConfiguration
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl.TextureRenderView
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.Attendee
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MediaPlacement
import com.amazonaws.services.chime.sdk.meetings.session.Meeting
import com.amazonaws.services.chime.sdk.meetings.session.MeetingFeatures
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The class implements all four session observer interfaces, so one instance is both the view and
 * the listener. emit receives every outgoing event as a JSON string with an event field. options
 * carries the meeting, attendee, peer, self and members data read in start() and buildViews().
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
internal class CallOverlay(
    private val activity: Activity,
    private val options: JSONObject,
    private val emit: (String) -> Unit,
) : FrameLayout(activity),
    AudioVideoObserver,
    RealtimeObserver,
    VideoTileObserver,
    DeviceChangeObserver {

    /**
     * Main-thread handler that runs the tick, the no-peer timeout and every SDK callback that
     * onMain posts from another thread. finish() removes its tick and waitPeer callbacks.
     */
    private val main = Handler(Looper.getMainLooper())
    private var hostActivity: Activity = activity   // the Activity currently hosting the overlay
    /**
     * Set once by finish() and never cleared. Almost every callback and posted block checks it
     * first, so nothing touches views or the session after teardown.
     */
    private var finished = false
    /**
     * True while the overlay is the draggable mini card. render(), bindSingle(), bindGridTiles()
     * and updateSubscriptions() all branch on it.
     */
    private var minimized = false
    private var session: DefaultMeetingSession? = null

    // ── Configuration & call participants ────────────────────────────────────
    private val group = options.optBoolean("group", false)
    /**
     * Mutable because switchToVoice() turns a 1:1 video call into a voice call. Only the exact
     * media value video starts the call with video.
     */
    private var video = options.optString("media") == "video"
    /**
     * Call time limit in seconds, counted from the first peer join. 0 turns off both the countdown
     * text and the timeout in tick.
     */
    private val remaining = options.optInt("remaining", 0)
    /**
     * Both self ids fall back to empty when the attendee object is missing. In that case start()
     * throws on getJSONObject, and the call ends with an error event.
     */
    private val selfExternalId = options.optJSONObject("attendee")?.optString("ExternalUserId") ?: ""
    private val selfAttendeeId = options.optJSONObject("attendee")?.optString("AttendeeId") ?: ""
    /**
     * Grid and cells key for the local user, kept apart from external ids so self always has its
     * own cell.
     */
    private val selfKey = "#self"
    private var muted = options.optBoolean("muted", false)
    /**
     * An explicit speaker option wins. Without one, video and group calls start on the
     * loudspeaker.
     */
    private var speakerOn = when {
        options.has("speaker") -> options.optBoolean("speaker")
        video || group -> true
        else -> false   // voice call defaults to the earpiece
    }
    private var audioPick = ""      // "" = auto-route, "handset" = earpiece, else an external device key
    /**
     * Starts equal to video. start() sets it false when camera permission is missing, and the
     * camera button toggles it.
     */
    private var cameraOn = video
    /**
     * Records whether the foreground service was last started with the camera flag. The camera
     * button restarts the service with the flag only the first time the camera is turned on.
     */
    private var cameraServiceOn = false

    // ── 1:1 media ────────────────────────────────────────────────────────────
    private val remoteView = DefaultVideoRenderView(activity)   // main view, full screen
    private val localView = TextureRenderView(activity)         // small window
    /**
     * When true, the local tile fills the screen and the remote tile sits in the small window.
     * Tile removal, minimize() and switchToVoice() reset it.
     */
    private var swapped = false
    /**
     * Tile ids are -1 while no tile of that kind exists. bindSingle() and render() pick the main
     * and small views from these two values.
     */
    private var remoteTileId = -1
    private var localTileId = -1
    /**
     * Chrome means the controls, status text, minimize and lock buttons. A tap on connected 1:1
     * video toggles this flag, and render() also hides the status bar while it is set.
     */
    private var chromeHidden = false
    /**
     * Set by the lock button. While it is set, render() keeps the controls and the minimize button
     * hidden, and the small self window ignores touches.
     */
    private var screenLocked = false
    /**
     * Position of the 1:1 small window as left/top margins in pixels. -1 means not yet placed, and
     * onSizeChanged() fills in the default on the first size.
     */
    private var smallX = -1
    private var smallY = -1
    private var smallAnimator: ValueAnimator? = null

    // ── Drag state ───────────────────────────────────────────────────────────
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    /**
     * Raw screen coordinates at ACTION_DOWN and the starting margins, shared by the mini-card drag
     * and the small-window drag. Only one of the two gets touches at a time, because render()
     * hides the small window while minimized.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    private var dragStartX = 0
    private var dragStartY = 0
    /**
     * Becomes true only once a move passes touchSlop on either axis. This separates a tap (restore
     * or swap) from a drag (move and snap).
     */
    private var dragging = false

    // ── Group: members & grid ────────────────────────────────────────────────
    private val members = LinkedHashMap<String, MemberInfo>()   // externalUserId -> info (insertion ordered)
    private val present = HashMap<String, String>()             // attendeeId -> externalUserId
    private val droppedAt = HashMap<String, Long>()             // externalUserId -> elapsedRealtime
    private val tiles = HashMap<Int, String>()                  // tileId -> attendeeId
    private val cells = HashMap<String, GridCell>()             // key -> cell (key = externalUserId | selfKey)
    /**
     * Keys in on-screen order from the last refreshGrid(): present peers, then absent visible
     * members, capped at eight, then selfKey last.
     */
    private var gridKeys: List<String> = emptyList()
    /**
     * Elapsed-realtime of the first peer join. 0 means not yet connected, and that zero gates the
     * clock, the no-peer timeout, duration reporting and the screen lock.
     */
    private var peerJoinedAt = 0L
    /**
     * 1:1 only: when the peer dropped, or 0 when not dropped. tick ends the call 20 s after a drop
     * unless onAttendeesJoined clears it first.
     */
    private var peerDroppedAt = 0L
    /**
     * Group only: when the last peer left after connecting. aloneSent records that the ended text
     * was already shown and the alone event sent.
     */
    private var aloneSince = 0L
    private var aloneSent = false

    // ── Group: speaking indicator & adaptive video subscription ───────────────
    private val levels = HashMap<String, Int>()                 // key -> last volume value
    /**
     * The group member currently featured in the mini card. candidate is a louder member being
     * timed from candidateSince before it takes over.
     */
    private var featured: String? = null
    private var candidate: String? = null
    private var candidateSince = 0L
    /**
     * Key of the grid cell tapped to focus, or null. updateSubscriptions() reads it when choosing
     * which sources to request.
     */
    private var focusKey: String? = null
    /**
     * External audio device keys seen last time. It stays null until start() records the baseline,
     * so a device change before then never counts as a hot-plug.
     */
    private var externalsSeen: Set<String>? = null
    private val lastSpoke = HashMap<String, Long>()             // key -> elapsedRealtime last heard
    private val poorNetwork = HashSet<String>()                 // keys whose signal drops
    private val videoSources = LinkedHashMap<String, RemoteVideoSource>() // attendeeId -> source
    private val subscribed = HashMap<String, VideoResolution>() // attendeeId -> resolution
    /**
     * False until the first successful subscription update. Until then, updateSubscriptions()
     * unsubscribes every unwanted source, not only the ones it subscribed.
     */
    private var subscriptionsManaged = false

    // ── Mini-mode handles ────────────────────────────────────────────────────
    private var miniX = -1
    private var miniY = -1
    private var miniAnimator: ValueAnimator? = null

    // ── Views ────────────────────────────────────────────────────────────────
    private var deviceSheet: FrameLayout? = null
    private val avatar = ImageView(activity)
    private val name = TextView(activity)
    private val status = TextView(activity)
    private val controls = LinearLayout(activity)
    /**
     * Each call button is a box built by button(). The label passed here shows until style()
     * rewrites it through refreshButtons() or render().
     */
    private val muteButton = button("静音")
    private val speakerButton = button("免提")
    private val cameraButton = button("摄像头")
    private val flipButton = button("翻转")
    private val hangupButton = button("挂断")
    private val minimizeButton = FrameLayout(activity)
    private val backdrop = ImageView(activity)
    private val switchVoiceButton = TextView(activity)
    // Group-only views
    private val groupTitle = TextView(activity)
    private val groupStatus = TextView(activity)
    private val addMemberButton = FrameLayout(activity)
    private val lockButton = FrameLayout(activity)
    private val lockGlyph = CallGlyph(activity)
    private val flipTopButton = TextView(activity)
    private val grid = GridBox(activity)
    // Mini-mode views
    private val miniPanel = LinearLayout(activity)
    private val miniIcon = ImageView(activity)
    private val miniAvatar = ImageView(activity)
    /**
     * URL last requested for miniAvatar. The load callback applies its bitmap only if this URL is
     * still current.
     */
    private var miniAvatarUrl = ""
    private val miniTime = TextView(activity)
    private val miniVideo = TextureRenderView(activity)         // mini-mode video
    /**
     * Tile currently bound to miniVideo, or -1 if none. moveTo() and restore() reset it so the
     * next mini render binds again.
     */
    private var miniTileId = -1

    /**
     * One-second heartbeat first posted by start(). It updates the live clock, enforces the time
     * limit, ends a 1:1 call 20 s after a drop, and runs groupTick(). It reposts itself only while
     * the call is not finished, and a throw inside is swallowed so the loop keeps going.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (finished) return
            // Applied again every second so the white status icons stay in force over the
            // full-screen call.
            if (!minimized) whiteStatusIcons(true)
            try {
                val now = SystemClock.elapsedRealtime()
                if (peerJoinedAt > 0) {
                    // Example: a peer joined 250 s ago with remaining 300 gives secs 250 and left
                    // 50. That lies in 1..60, so the status reads 04:10 followed by the 50 seconds
                    // left. At left 61 only the clock shows.
                    val secs = ((now - peerJoinedAt) / 1000).toInt()
                    val left = remaining - secs
                    val live = if (remaining > 0 && left in 1..60) "${clock(secs)}  ·  剩余 $left 秒" else clock(secs)
                    if (group) {
                        // Once the alone state has written its ended text, the clock stops
                        // overwriting it.
                        if (!aloneSent) groupStatus.text = live
                    } else if (peerDroppedAt == 0L) {
                        // Reached only while no 1:1 drop is pending, so the unstable-network text
                        // stays until the peer rejoins.
                        status.text = live
                    }
                    if (!aloneSent) miniTime.text = clock(secs)
                    // When secs reaches remaining, left is 0: the timeout event is sent and the
                    // call finishes without a hangup event. The return skips the repost.
                    if (remaining > 0 && left <= 0) { send("timeout"); finish("timeout", false); return }
                }
                // Grace window for a dropped 1:1 peer. More than 20 000 ms after
                // onAttendeesDropped, the call ends as peer_left.
                if (!group && peerDroppedAt > 0 && now - peerDroppedAt > 20_000L) { send("peer_left"); finish("peer_left", false); return }
                if (group) groupTick(now)
            } catch (_: Throwable) {}
            if (!finished) main.postDelayed(this, 1000)
        }
    }
    /**
     * Fires once after the wait delay set in start(). onAttendeesJoined cancels it on the first
     * peer, so it only ends calls that never connected.
     */
    private val waitPeer = Runnable {
        safe { if (!finished && peerJoinedAt == 0L) { send("no_peer"); finish("no_peer", false) } }
    }

    /**
     * Called once on the main thread. A missing or malformed meeting or attendee field throws
     * inside the try below, and the call ends with an error event.
     */
    fun start() {
        // Members are loaded first so that the refreshGrid() at the end of start has names and
        // avatars for the cells.
        if (group) loadMembers(options.optJSONArray("members"))
        // Views are built before the overlay is added to the host's decor view with match-parent
        // params, so it covers the whole host window from its first frame.
        buildViews()
        (hostActivity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // An elevation of 100 dp keeps the overlay drawn above the other children of the decor
        // view.
        elevation = dp(100f)
        keepScreenOn = true
        // Focus is needed so the key listener below receives the back and volume keys.
        isFocusableInTouchMode = true
        requestFocus()
        // Volume keys drive the call stream for the whole call
        claimVolumeKeys(hostActivity)
        // Volume keys adjust the voice-call stream while the overlay has focus. Back closes the
        // device sheet or minimizes on release. When minimized, back returns false so the host
        // Activity handles it.
        setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    // Consume both key events, adjust only on key down
                    if (event.action == KeyEvent.ACTION_DOWN) safe {
                        (activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                            ?.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI)
                    }
                    // Returning true for both down and up keeps the host from also changing its
                    // own stream.
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    if (!minimized) {
                        // Acted on at ACTION_UP only. The matching down event is still consumed by
                        // returning true.
                        if (event.action == KeyEvent.ACTION_UP) safe {
                            when {
                                deviceSheet != null -> closeDeviceSheet()
                                else -> minimize()
                            }
                        }
                        true
                    } else false
                }
                else -> false
            }
        }
        // The foreground service gets the camera flag only for a video call with camera
        // permission.
        cameraServiceOn = video && hasCamera()
        startForegroundService(cameraServiceOn)
        // The proximity lock is taken only for 1:1 voice calls.
        if (!video && !group) acquireProximity()
        try {
            // getJSONObject and getString throw on a missing required field, which lands in the
            // catch and ends the call. EventIngestionUrl is optional and becomes null when empty.
            val meeting = options.getJSONObject("meeting")
            val placement = meeting.getJSONObject("MediaPlacement")
            val attendee = options.getJSONObject("attendee")
            val config = MeetingSessionConfiguration(
                CreateMeetingResponse(
                    Meeting(
                        meeting.optString("ExternalMeetingId"),
                        MediaPlacement(
                            placement.getString("AudioFallbackUrl"),
                            placement.getString("AudioHostUrl"),
                            placement.getString("SignalingUrl"),
                            placement.getString("TurnControlUrl"),
                            placement.optString("EventIngestionUrl").ifEmpty { null },
                        ),
                        meeting.getString("MediaRegion"),
                        meeting.getString("MeetingId"),
                        MeetingFeatures(),
                    )
                ),
                CreateAttendeeResponse(
                    Attendee(
                        attendee.getString("AttendeeId"),
                        attendee.getString("ExternalUserId"),
                        attendee.getString("JoinToken"),
                    )
                ),
            )
            // WARN level limits the SDK console log to warnings and errors.
            val meetingSession = DefaultMeetingSession(
                configuration = config,
                logger = ConsoleLogger(LogLevel.WARN),
                context = activity.applicationContext,
            )
            session = meetingSession
            // All four observers are registered before audioVideo.start(), so no early session
            // callback is missed.
            meetingSession.audioVideo.addAudioVideoObserver(this)
            meetingSession.audioVideo.addRealtimeObserver(this)
            meetingSession.audioVideo.addVideoTileObserver(this)
            meetingSession.audioVideo.addDeviceChangeObserver(this)
            meetingSession.audioVideo.start()
            // Baseline of external devices at start, so a hot-plug during the call is detectable
            externalsSeen = audioDevices().filter { isExternal(it) }.map { deviceKey(it) }.toSet()
            // Remote video is started for voice calls too. onRemoteVideoSourceAvailable decides
            // what is actually subscribed.
            meetingSession.audioVideo.startRemoteVideo()
            // Without camera permission, a video call runs receive-only and the camera button
            // shows off.
            if (video && hasCamera()) meetingSession.audioVideo.startLocalVideo() else cameraOn = false
            refreshButtons()
            setStatusText("正在连接…")
            if (group) refreshGrid()
            render()
            val wait = options.optInt("wait", 0)
            // Example: wait 20 gives (20 + 5) * 1000 = 25 000 ms. With no wait, a group call gets
            // 60 s and a 1:1 call 30 s before no_peer ends it.
            main.postDelayed(waitPeer, if (wait > 0) (wait + 5) * 1000L else if (group) 60_000L else 30_000L)
            main.post(tick)
        } catch (e: Exception) {
            send("error", "通话连接失败")
            finish("error", false)
        }
    }

    /** Report a connection failure and close locally. */
    fun failAndFinish() {
        // The finished guard keeps a late failure report from emitting a second error after the
        // call has already ended.
        if (finished) return
        send("error", "通话连接失败")
        finish("error", false)
    }

    /** Remove the UI and tear down the session. [notify] sends a hangup event (local user ended). */
    fun finish(reason: String, notify: Boolean) {
        // finished is set before anything else, so callbacks already queued by onMain and the
        // posted tick see it and return.
        if (finished) return
        finished = true
        RNCallRing.stop()
        hideStatusBar(false)
        whiteStatusIcons(false)
        main.removeCallbacks(tick)
        main.removeCallbacks(waitPeer)
        try {
            miniAnimator?.cancel()
            smallAnimator?.cancel()
        } catch (_: Throwable) {}
        // Replaced and error endings skip RNCallTone.ended(). Every other reason, including hangup
        // and timeout, calls it.
        if (reason != "replaced" && reason != "error") {
            RNCallTone.ended()
        }
        // Duration = connected phase only
        val duration = if (peerJoinedAt > 0) ((SystemClock.elapsedRealtime() - peerJoinedAt) / 1000).toInt() else 0
        try {
            // Observers are removed before the session is stopped. All steps share one try, so a
            // throw skips the rest of the session teardown but not the view and service cleanup
            // below.
            session?.audioVideo?.let {
                it.removeAudioVideoObserver(this)
                it.removeRealtimeObserver(this)
                it.removeVideoTileObserver(this)
                it.removeDeviceChangeObserver(this)
                it.stopLocalVideo()
                it.stopRemoteVideo()
                it.stop()
            }
        } catch (_: Throwable) {}
        // Cleared so later button taps and updateSubscriptions() find no session.
        session = null
        closeDeviceSheet()
        // Gives the host Activity back the volume stream saved by claimVolumeKeys().
        releaseVolumeKeys(hostActivity)

        // Release the renderers
        try { remoteView.release(); localView.release() } catch (_: Throwable) {}
        try { miniVideo.release() } catch (_: Throwable) {}
        // Grid cells own their own renderers, which are released and forgotten here. refreshGrid()
        // returns early once finished, so the cells are not recreated.
        cells.values.forEach { try { it.renderView.release() } catch (_: Throwable) {} }
        cells.clear()

        try { proximity?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        // Stops the foreground service started in start() or by the camera button.
        try { activity.stopService(Intent(activity, RNCallService::class.java)) } catch (_: Throwable) {}
        try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {}
        RNCall.released(this)
        try { RNCallSystem.callFinished() } catch (_: Throwable) {}
        // The hangup event goes out only for a local hangup. The ended event below always follows,
        // carrying the reason and the connected duration.
        if (notify) send("hangup")
        try {
            emit(JSONObject().put("event", "ended").put("reason", reason).put("duration", duration).toString())
        } catch (_: Throwable) {}
    }

    /** Re-parent the live overlay into another Activity. */
    fun moveTo(target: Activity) {
        // Does nothing when finished, when the target already hosts the overlay, or when the
        // target is finishing. Otherwise the view moves to the new decor view with the same layout
        // params, so a mini card keeps its size and margins.
        if (finished || target === hostActivity || target.isFinishing) return
        val root = target.window?.decorView as? ViewGroup ?: return
        hideStatusBar(false)
        whiteStatusIcons(false)
        val current = layoutParams as? LayoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        try { (parent as? ViewGroup)?.removeView(this) } catch (_: Throwable) {}
        // The old host gets its volume stream back before the new host is claimed, because
        // claimVolumeKeys() saves only when nothing is saved.
        releaseVolumeKeys(hostActivity)
        hostActivity = target
        claimVolumeKeys(target)   // the stream claim follows the new Activity
        root.addView(this, current)
        // The mini binding is forgotten so that render() binds the mini tile again in the new
        // window.
        miniTileId = -1
        if (minimized) {
            render()
            // applyMiniFrame() reads the parent size, so it is deferred with post until the new
            // parent has laid out.
            post {
                safe {
                    if (minimized && !finished) applyMiniFrame()
                }
            }
        } else {
            // Full screen: tiles are bound again to the grid cells or the 1:1 views, and focus is
            // requested again for the key listener.
            if (group) { bindGridTiles(); render() } else bindSingle()
            requestFocus()
        }
    }

    /** Handle a command sent to the live call. */
    fun command(json: JSONObject) {
        // Commands after finish are ignored, and unknown cmd values do nothing.
        if (finished) return
        when (json.optString("cmd")) {
            "minimize" -> minimize()
            "restore" -> restore()
            "members" -> if (group) {
                // A members command is acted on only in a group call. Loading is followed by
                // refreshGrid() so the cells match the new list at once.
                loadMembers(json.optJSONArray("members"))
                refreshGrid()
            }
            "voice" -> if (!group) switchToVoice(false)
        }
    }

    /**
     * Once connected, every event carries the seconds since the first peer join. Failures while
     * building or emitting are swallowed.
     */
    private fun send(event: String, message: String = "") {
        try {
            val o = JSONObject().put("event", event)
            if (message.isNotEmpty()) o.put("message", message)
            if (peerJoinedAt > 0) o.put("duration", ((SystemClock.elapsedRealtime() - peerJoinedAt) / 1000).toInt())
            emit(o.toString())
        } catch (_: Throwable) {}
    }

    /**
     * Member events carry only the external user id, with no duration.
     */
    private fun sendMember(event: String, externalUserId: String) {
        try {
            emit(JSONObject().put("event", event).put("externalUserId", externalUserId).toString())
        } catch (_: Throwable) {}
    }

    /** Run [block] swallowing any throwable. */
    private fun safe(block: () -> Unit) {
        try { block() } catch (_: Throwable) {}
    }

    /** Marshal a callback (may arrive on a non-main thread) onto the main thread, crash-proof. */
    private fun onMain(block: () -> Unit) {
        // Callbacks already on the main thread run inline, and others are posted. Either way, a
        // throw inside block is swallowed.
        if (Looper.myLooper() == Looper.getMainLooper()) safe(block) else main.post { safe(block) }
    }

    // Status line: the group header status or the 1:1 status.
    private fun setStatusText(text: String) {
        (if (group) groupStatus else status).text = text
    }

    // ── Roster & grid (group) ────────────────────────────────────────────────

    private fun isPeer(info: AttendeeInfo): Boolean =
        info.externalUserId != selfExternalId && info.attendeeId != selfAttendeeId &&
            !info.attendeeId.contains("#content")   // screen-share content is not a person

    /** Grid key for an attendee (self -> selfKey), null for content shares. */
    private fun keyOf(info: AttendeeInfo): String? = when {
        // Checked in this order, so a content share from the local user maps to null rather than
        // selfKey. A second device of the local user maps to selfKey through its external id.
        info.attendeeId.contains("#content") -> null
        info.attendeeId == selfAttendeeId || info.externalUserId == selfExternalId -> selfKey
        else -> info.externalUserId
    }

    /**
     * Linear scan over the present values. It is true while any device of that member is in the
     * call.
     */
    private fun isPresent(externalUserId: String) = present.values.contains(externalUserId)

    // ── AudioVideoObserver ───────────────────────────────────────────────────

    override fun onAudioSessionStartedConnecting(reconnecting: Boolean) {
        // Only reconnect attempts change the status. The first connect keeps the text set in
        // start().
        onMain {
            if (reconnecting && !finished) {
                setStatusText("网络不稳定，正在重连…")
                send("reconnecting")
            }
        }
    }

    override fun onAudioSessionStarted(reconnecting: Boolean) {
        onMain {
            if (finished) return@onMain
            // Runs on every session start, including after a reconnect, so the chosen route is
            // applied again.
            routeAudio()
            // Apply the initial mute once the session is up
            if (muted && !reconnecting) session?.audioVideo?.realtimeLocalMute()
            // Retries local video when the camera should be on but no local tile exists yet.
            if (video && cameraOn && localTileId < 0 && hasCamera()) {
                try { session?.audioVideo?.startLocalVideo() } catch (_: Throwable) {}
            }
            // Before a peer joins, the status moves from connecting to waiting.
            if (peerJoinedAt == 0L) setStatusText(if (group) "等待接听" else "正在等待对方…")
        }
    }

    override fun onAudioSessionDropped() {
        onMain { if (!finished) setStatusText("网络不稳定，正在重连…") }
    }

    override fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus) {
        onMain {
            // The finished guard means a stop caused by finish() itself does not send a second
            // error. A stop from the session side ends the call with reason stopped.
            if (finished) return@onMain
            send("error", "通话已断开")
            finish("stopped", false)
        }
    }

    /**
     * Called when the session gives up reconnecting. The call ends with reason network.
     */
    override fun onAudioSessionCancelledReconnect() {
        onMain {
            if (finished) return@onMain
            send("error", "网络中断，通话已结束")
            finish("network", false)
        }
    }

    /**
     * Only shown once connected. tick writes the clock back each second, so this text lasts about
     * a second unless the alone or drop text blocks the clock.
     */
    override fun onConnectionBecamePoor() {
        onMain { if (peerJoinedAt > 0 && !finished) setStatusText("当前网络较差") }
    }

    override fun onConnectionRecovered() {}

    override fun onVideoSessionStartedConnecting() {}

    override fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus) {}

    override fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus) {}

    override fun onCameraSendAvailabilityUpdated(available: Boolean) {}

    // ── RealtimeObserver (remote video) ──────────────────────────────────────

    override fun onRemoteVideoSourceAvailable(sources: List<RemoteVideoSource>) {
        // Copied before posting, so the main-thread block works on its own list.
        val list = ArrayList(sources)
        // 1:1: subscribe every non-content, non-self source at high quality
        if (!group) {
            onMain {
                if (finished) return@onMain
                session?.audioVideo?.let {
                    // A tiles event carries the source count as diagnostic text.
                    send("tiles", "sources n=${list.size}")
                    val configs = LinkedHashMap<RemoteVideoSource, VideoSubscriptionConfiguration>()
                    for (s in list) {
                        if (s.attendeeId.contains("#content") || s.attendeeId == selfAttendeeId) continue
                        // 1:1 subscribes every remaining source at high priority and high
                        // resolution and never unsubscribes. An empty map skips the SDK call.
                        configs[s] = VideoSubscriptionConfiguration(VideoPriority.High, VideoResolution.High)
                    }
                    if (configs.isNotEmpty()) {
                        safe { it.updateVideoSourceSubscriptions(configs, arrayOf()) }
                    }
                }
            }
            return
        }
        // Group: record the sources, then recompute subscriptions
        onMain {
            if (finished) return@onMain
            for (s in list) {
                val aid = s.attendeeId
                if (aid.contains("#content") || aid == selfAttendeeId) continue
                // A new source object for this attendee needs a fresh subscription
                if (videoSources[aid] !== s) subscribed.remove(aid)
                videoSources[aid] = s
            }
            updateSubscriptions()
        }
    }

    override fun onRemoteVideoSourceUnavailable(sources: List<RemoteVideoSource>) {
        // 1:1 keeps its subscriptions as they are; only group state is cleaned up.
        if (!group) return
        val list = ArrayList(sources)
        onMain {
            if (finished) return@onMain
            for (s in list) {
                videoSources.remove(s.attendeeId)
                subscribed.remove(s.attendeeId)
            }
            updateSubscriptions()
        }
    }

    // ── AudioVideoObserver (participants) ─────────────────────────────────────

    override fun onVolumeChanged(volumeUpdates: Array<out VolumeUpdate>) {
        // Volume matters only for the group grid and the featured choice. Self levels are never
        // stored, so self can never become featured.
        if (!group) return
        onMain {
            val now = SystemClock.elapsedRealtime()
            for (u in volumeUpdates) {
                val key = keyOf(u.attendeeInfo) ?: continue
                val lv = u.volumeLevel.value
                if (key != selfKey) {
                    levels[key] = lv
                    if (lv >= VolumeLevel.Low.value) lastSpoke[key] = now   // recency for featured fallback
                }
                cells[key]?.let {
                    // Any level at or above Low lights the speaking state. A Muted level also
                    // marks the cell muted, which only onAttendeesUnmuted clears.
                    it.setSpeaking(lv >= VolumeLevel.Low.value)
                    if (u.volumeLevel == VolumeLevel.Muted) it.setMuted(true)
                }
            }
            // Runs after the whole batch, so the leader is chosen from fresh levels.
            updateFeatured(now)
        }
    }

    override fun onSignalStrengthChanged(signalUpdates: Array<out SignalUpdate>) {
        if (!group) return
        onMain {
            for (u in signalUpdates) {
                val key = keyOf(u.attendeeInfo) ?: continue
                // Treat anything below High as poor network
                val poor = u.signalStrength != SignalStrength.High
                if (poor) poorNetwork.add(key) else poorNetwork.remove(key)
                cells[key]?.setPoorNetwork(poor)
            }
        }
    }

    override fun onAttendeesJoined(attendeeInfo: Array<out AttendeeInfo>) {
        // A batch that holds only self or content-share attendees is ignored entirely.
        if (attendeeInfo.none { isPeer(it) }) return
        onMain {
            if (finished) return@onMain
            // first is true only for the first peer ever, so later rejoins neither reset the clock
            // nor send connected again.
            val first = peerJoinedAt == 0L
            if (first) {
                // Connected phase opens: the clock starts at zero
                peerJoinedAt = SystemClock.elapsedRealtime()
                main.removeCallbacks(waitPeer)
                setStatusText("00:00")
                miniTime.text = "00:00"
            }
            if (!group) {
                // A 1:1 rejoin after a drop cancels the 20 s peer_left countdown in tick.
                peerDroppedAt = 0L
                if (first) {
                    RNCallTone.connected()
                    send("connected")
                    render()
                }
                return@onMain
            }
            if (first) { RNCallTone.connected(); send("connected") }
            for (u in attendeeInfo) {
                if (!isPeer(u)) continue
                val ext = u.externalUserId
                // Checked before this device is added, so a second device of a present member does
                // not emit member_joined again.
                val wasIn = isPresent(ext)
                present[u.attendeeId] = ext
                // Joining clears any pending drop. Unknown joiners get a member entry with empty
                // nickname and avatar, so they still get a grid seat.
                droppedAt.remove(ext)
                (members.getOrPut(ext) { MemberInfo(ext, "", "", "joined") }).state = "joined"
                if (!wasIn) sendMember("member_joined", ext)
            }
            // Any peer join cancels the alone countdown and its ended text.
            aloneSince = 0L
            aloneSent = false
            refreshGrid()
        }
    }

    override fun onAttendeesLeft(attendeeInfo: Array<out AttendeeInfo>) {
        if (attendeeInfo.none { isPeer(it) }) return
        onMain {
            if (finished) return@onMain
            // In 1:1, a peer leaving ends the call at once, unlike a drop, which waits 20 s.
            if (!group) { send("peer_left"); finish("peer_left", false); return@onMain }
            for (u in attendeeInfo) {
                if (!isPeer(u)) continue
                present.remove(u.attendeeId)
                val ext = u.externalUserId
                // Only if no other device of the same member is still in
                if (!isPresent(ext)) {
                    droppedAt.remove(ext)
                    // markLeft() emits member_left, so the event goes out once per member, not
                    // once per device.
                    markLeft(ext)
                }
            }
            // Must follow the removal loop, so present is already empty when the alone timer
            // starts.
            checkAlone()
            refreshGrid()
        }
    }

    override fun onAttendeesDropped(attendeeInfo: Array<out AttendeeInfo>) {
        if (attendeeInfo.none { isPeer(it) }) return
        onMain {
            if (finished) return@onMain
            if (!group) {
                // Starts the 20 s countdown checked in tick. The status text stays until the peer
                // rejoins or the call ends.
                peerDroppedAt = SystemClock.elapsedRealtime()
                status.text = "对方网络不稳定…"
                return@onMain
            }
            val now = SystemClock.elapsedRealtime()
            for (u in attendeeInfo) {
                // Only members still present get a drop time. Their entries stay in present until
                // groupTick() promotes them to left after 20 s.
                if (!isPeer(u) || !isPresent(u.externalUserId)) continue
                droppedAt[u.externalUserId] = now
            }
            refreshGrid()
        }
    }

    /**
     * Mute events update only existing cells; members without a cell are skipped.
     */
    override fun onAttendeesMuted(attendeeInfo: Array<out AttendeeInfo>) {
        if (!group) return
        onMain {
            for (u in attendeeInfo) {
                val key = keyOf(u) ?: continue
                cells[key]?.setMuted(true)
            }
        }
    }

    override fun onAttendeesUnmuted(attendeeInfo: Array<out AttendeeInfo>) {
        if (!group) return
        onMain {
            for (u in attendeeInfo) {
                val key = keyOf(u) ?: continue
                cells[key]?.setMuted(false)
            }
        }
    }

    // ── VideoTileObserver ────────────────────────────────────────────────────

    override fun onVideoTileAdded(tileState: VideoTileState) {
        onMain {
            if (finished || session == null) return@onMain
            // Content-share tiles from remote attendees are skipped. Local tiles always pass.
            if (!tileState.isLocalTile && tileState.attendeeId.contains("#content")) return@onMain // never show screen-share content
            if (group) {
                // Local tiles are stored under selfAttendeeId, so bindGridTiles() maps them to
                // selfKey.
                tiles[tileState.tileId] = if (tileState.isLocalTile) selfAttendeeId else tileState.attendeeId
                bindGridTiles()
                // In mini mode, render() lets bindMini() pick up a new featured tile.
                if (minimized) render()
            } else {
                // 1:1 keeps only the latest tile of each kind. A second remote tile replaces the
                // first id.
                if (tileState.isLocalTile) localTileId = tileState.tileId else remoteTileId = tileState.tileId
                send("tiles", "add local=${tileState.isLocalTile} id=${tileState.tileId} L=$localTileId R=$remoteTileId")
                bindSingle()
            }
        }
    }

    override fun onVideoTileRemoved(tileState: VideoTileState) {
        onMain {
            // The removed tile is unbound in both modes, and a failing unbind is ignored.
            try { session?.audioVideo?.unbindVideoView(tileState.tileId) } catch (_: Throwable) {}
            if (tileState.tileId == miniTileId) miniTileId = -1
            if (group) {
                tiles.remove(tileState.tileId)
                cells.values.forEach { cell ->
                    if (cell.tileId == tileState.tileId) { cell.tileId = -1; cell.showVideo(false) }
                }
                bindGridTiles()
                if (minimized) render()
            } else {
                if (tileState.tileId == localTileId) localTileId = -1
                if (tileState.tileId == remoteTileId) remoteTileId = -1
                send("tiles", "remove id=${tileState.tileId} L=$localTileId R=$remoteTileId")
                // Any removal resets the swap, so bindSingle() starts from the default
                // arrangement.
                swapped = false
                bindSingle()
            }
        }
    }

    // ── 1:1 video ────────────────────────────────────────────────────────────

    /** Single-call layout: peer full screen + self small window, tap to swap. Ends with render(). */
    private fun bindSingle() {
        // Nothing is bound in voice, group or mini mode, but render() still runs so the views
        // follow state.
        val audio = session?.audioVideo
        if (audio != null && video && !group && !minimized) {
            // Only the local tile so far: it takes the main view
            val hasRemote = remoteTileId >= 0
            val hasLocal = localTileId >= 0
            // With only a local tile, self fills the main view mirrored and the small window stays
            // empty.
            val selfFirst = !hasRemote && hasLocal
            // Example: remote 3 and local 5, not swapped: main binds 3 unmirrored and small binds
            // 5 mirrored. When swapped, main binds 5 mirrored and small binds 3 unmirrored.
            val bindMain = if (selfFirst || swapped) localTileId else remoteTileId
            val bindSmall = when {
                selfFirst -> -1
                swapped -> remoteTileId
                else -> localTileId
            }
            if (selfFirst) {
                remoteView.mirror = true
                audio.bindVideoView(remoteView, bindMain)
                render()
                return
            }
            if (bindMain >= 0) { remoteView.mirror = swapped; audio.bindVideoView(remoteView, bindMain) }
            if (bindSmall >= 0) { localView.mirror = !swapped; audio.bindVideoView(localView, bindSmall) }
        }
        render()
    }

    private fun swapVideo() {
        // Swapping needs both tiles; otherwise a tap on the small window does nothing.
        if (!video || group || localTileId < 0 || remoteTileId < 0) return
        swapped = !swapped
        bindSingle()
    }

    /** Drop video and continue as a voice call. */
    private fun switchToVoice(notify: Boolean) {
        // One-way only: nothing here turns video back on, and group calls never switch.
        if (!video || group) return
        video = false
        swapped = false
        cameraOn = false
        val av = session?.audioVideo
        av?.let { try { it.stopLocalVideo() } catch (_: Throwable) {} }
        av?.let { try { it.stopRemoteVideo() } catch (_: Throwable) {} }
        // The control rows change from the two-row video layout with camera and flip to the single
        // voice row.
        layoutControls()
        refreshButtons()
        render()
        if (!speakerOn) acquireProximity()   // the voice earpiece needs the proximity lock
        if (notify) send("switch_voice")
    }

    // ── Group roster/grid helpers ────────────────────────────────────────────

    /** Rebuild the member map from a JSON array. */
    private fun loadMembers(list: JSONArray?) {
        // Members still present in the call are kept even if the new list drops them
        val merged = LinkedHashMap<String, MemberInfo>()
        // Entries without an external id, or for the local user, are skipped. A missing state
        // becomes invited, and a duplicate id keeps its last entry.
        list?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val ext = o.optString("externalUserId"); if (ext.isEmpty() || ext == selfExternalId) continue
                merged[ext] = MemberInfo(ext, o.optString("nickname"), o.optString("avatar"),
                    o.optString("state").ifEmpty { "invited" })
            }
        }
        // Present members left out of the new list are carried over after the listed ones, in
        // their old order.
        members.forEach { (ext, member) -> if (ext !in merged && isPresent(ext)) merged[ext] = member }
        // Anyone present counts as joined, whatever state the list gave.
        merged.forEach { (ext, member) -> if (isPresent(ext)) member.state = "joined" }
        // Replaced in place, so the insertion order of merged becomes the base order for
        // refreshGrid().
        members.clear(); members.putAll(merged)
    }

    /**
     * A member in state left, or in any other state, is hidden unless a device is still present.
     */
    private fun isVisible(m: MemberInfo) = isPresent(m.externalUserId) || m.state == "invited" || m.state == "joined"

    /**
     * Clears the member's level and poor-network flag so they stop counting for the featured
     * choice and the cell badge, then emits member_left.
     */
    private fun markLeft(ext: String) {
        members[ext]?.state = "left"
        levels.remove(ext)
        poorNetwork.remove(ext)
        sendMember("member_left", ext)
    }

    /** Start the alone timer once no peer is present. */
    private fun checkAlone() {
        // Starts only after connection and only on the first transition, so repeated leaves do not
        // restart the timer.
        if (peerJoinedAt > 0 && present.isEmpty() && aloneSince == 0L) {
            aloneSince = SystemClock.elapsedRealtime()
        }
    }

    // ── Group heartbeat (1s): drop timeout + alone detection ─────────────────

    private fun groupTick(now: Long) {
        // Promote dropped -> left after the 20s grace window
        val expired = droppedAt.filterValues { now - it > 20_000L }.keys.toList()
        // Collected into a list first because the loop removes from droppedAt. Each expired member
        // loses every present device before markLeft().
        if (expired.isNotEmpty()) {
            for (ext in expired) {
                droppedAt.remove(ext)
                // Removes every attendee id of that member, because a drop time is tracked per
                // member.
                present.filterValues { it == ext }.keys.toList().forEach { present.remove(it) }
                markLeft(ext)
            }
            checkAlone()
            refreshGrid()
        }

        // Called every second, so a candidate that stays loudest can take over even without new
        // volume events.
        updateFeatured(now)

        // Alone: after 5s show the call as ended, after 15s finish
        if (aloneSince > 0) {
            // Example: alone from t=100 000 ms. The tick after 105 000 shows ended and sends
            // alone, and the first tick after 115 000 finishes. A join in between resets both.
            if (!aloneSent && now - aloneSince > 5_000L) {
                aloneSent = true
                groupStatus.text = "通话已结束"
                miniTime.text = "已结束"
                send("alone")
            } else if (aloneSent && now - aloneSince > 15_000L) {
                finish("alone", false)
            }
        }
    }

    /** Rebuild the grid order (at most 8 peers + self) and reconcile the GridCell set. */
    private fun refreshGrid() {
        if (!group || finished) return
        val order = ArrayList<String>()
        val absent = ArrayList<String>()   // visible members not yet in the call
        // Example: 10 visible members with 3 present gives the 3 present, then 5 absent in member
        // order (trimmed to 8), then self, making 9 cells.
        for ((ext, info) in members) if (isVisible(info)) { if (isPresent(ext)) order.add(ext) else absent.add(ext) }
        order.addAll(absent)
        // Cap at 8 peers before self is appended, so self is never trimmed
        while (order.size > 8) order.removeAt(order.size - 1)
        order.add(selfKey)
        val wanted = order.toSet()

        // Remove cells no longer in the order
        val stale = cells.keys.filter { it !in wanted }
        // Stale cells give up their tile and renderer before leaving the grid, so a returning
        // member gets a fresh cell.
        for (key in stale) {
            val cell = cells.remove(key) ?: continue
            if (cell.tileId >= 0) { try { session?.audioVideo?.unbindVideoView(cell.tileId) } catch (_: Throwable) {}; tiles.remove(cell.tileId) }
            try { cell.renderView.release() } catch (_: Throwable) {}
            grid.removeView(cell)
        }

        val ordered = ArrayList<GridCell>()
        for (key in order) {
            var cell = cells[key]
            // A cell is created once per key and keeps its click handler; existing cells are only
            // restyled.
            if (cell == null) {
                cell = GridCell(activity, key)
                cells[key] = cell
                cell.setOnClickListener { toggleFocus(key) }
                grid.addView(cell)
            }
            if (key == selfKey) {
                // Self's avatar comes from the options self object, and self's status is always
                // blank.
                val s = options.optJSONObject("self")
                cell.setName("我")
                cell.setStatus("", false)
                cell.setMuted(muted)
                loadCellAvatar(cell, s?.optString("avatar") ?: "")
            } else {
                val m = members[key]
                cell.setName(m?.nickname?.takeIf { it.isNotEmpty() } ?: "群成员")
                // A member who is not present reads as connecting if already joined, otherwise as
                // waiting to answer. A member who is present but dropped shows unstable network.
                if (!isPresent(key)) {
                    cell.setStatus(if (m?.state == "joined") "连接中…" else "等待接听…", true)
                } else if (droppedAt.containsKey(key)) {
                    cell.setStatus("网络不稳定…", false)
                } else {
                    cell.setStatus("", false)
                }
                loadCellAvatar(cell, m?.avatar ?: "")
            }
            cell.setPoorNetwork(key in poorNetwork)
            ordered.add(cell)
        }
        // The grid receives the full ordered cell list, with self last.
        grid.setOrder(ordered)
        gridKeys = order
        bindGridTiles()
        // Dim add-member when the grid is full
        addMemberButton.alpha = if (order.size >= 9) 0.4f else 1f
        // The new order can change the fallback featured seat and which sources are on screen.
        updateFeatured(SystemClock.elapsedRealtime())
        updateSubscriptions()
        if (minimized) render()
    }

    private fun toggleFocus(key: String?) {
        if (!group || finished) return
        var k = key
        // Tapping the focused cell again, or any tap when there is at most one cell, clears focus.
        if (focusKey == k || cells.size <= 1) k = null
        focusKey = k
        grid.focused = k?.let { cells[it] }
        if (grid.focused == null) focusKey = null   // focused cell vanished; allow a fresh tap
        updateSubscriptions()
    }

    // ── Featured speaker: switch only after a new speaker leads for 2s ────────

    /** The present member heard most recently. */
    private fun recentSpeaker(): String? {
        // Members no longer present are skipped. With no recorded speech it returns null.
        var best: String? = null
        var bestAt = 0L
        for ((member, at) in lastSpoke) {
            if (!isPresent(member)) continue
            if (at > bestAt) { bestAt = at; best = member }
        }
        return best
    }

    /** Keep featured sticky; without one, take the most recent speaker, then the first present seat. */
    private fun updateFeatured(now: Long) {
        if (!group || finished) return
        // floor is one below Low, so only levels at or above Low can lead. On equal volume, the
        // first key met keeps the lead.
        val floor = VolumeLevel.Low.value - 1
        var leader: String? = null
        var leaderVol = floor
        for ((key, vol) in levels) {
            if (!isPresent(key)) continue
            if (vol > leaderVol) { leaderVol = vol; leader = key }
        }
        val current = featured
        // Example: A is featured and B leads at t=10 000, so B becomes the candidate. At 11 000 B
        // still leads and A stays. At 12 000, 2 000 ms on, B is featured. If A or silence leads in
        // between, the candidate is dropped and the count restarts.
        val next: String?
        if (current == null || !isPresent(current)) {
            // No featured yet or it left — adopt the most recent speaker, else the first peer seat
            next = recentSpeaker() ?: gridKeys.firstOrNull { it != selfKey && isPresent(it) }
            // A featured member who left is replaced at once, without the 2 s wait. With nobody
            // present, next is null.
            candidate = null
        } else if (leader == null || leader == current) {
            candidate = null                               // current still talking (or silence) — stay pinned
            next = current
        } else if (candidate != leader) {
            candidate = leader; candidateSince = now; next = current   // first sighting — start the timer
        } else if (now - candidateSince >= 2_000L) {
            next = leader; candidate = null                // sustained 2s louder — switch
        } else {
            next = current
        }
        // No change means nothing to bind again.
        if (next == featured) return
        featured = next
        // Featured drives the mini thumbnail subscription; rebind when minimized
        if (minimized) { updateSubscriptions(); render() }
    }

    // ── Adaptive video subscription ───────────────────────────────────────────

    /** The tile id carrying the featured member's video, or -1. */
    private fun featuredTile(): Int {
        // Scans tiles for a remote tile whose attendee maps through present to the featured
        // member. Self tiles are skipped.
        val f = featured ?: return -1
        for ((tile, attendee) in tiles) {
            if (attendee == selfAttendeeId) continue
            if (present[attendee] == f) return tile
        }
        return -1
    }

    /** Subscribe only to what is on screen: the mini feed, or the focused cell and the grid seats. */
    private fun updateSubscriptions() {
        if (!group || finished) return
        val session = session ?: return
        val audio = session.audioVideo ?: return
        val wanted = LinkedHashMap<String, VideoResolution>()   // attendeeId -> resolution
        if (minimized) {
            // Minimized: only the featured member's feed, at low resolution
            val featuredId = featured
            if (featuredId != null) {
                // Only the first attendee id of the featured member that has a source is taken.
                for ((att, ext) in present) {
                    if (ext == featuredId && videoSources.containsKey(att)) { wanted[att] = VideoResolution.Low; break }
                }
            }
        } else {
            // A focused cell gets high resolution
            val focus = focusKey?.takeIf { it != selfKey && grid.focused != null }
            if (focus != null) {
                for ((att, ext) in present) {
                    if (ext == focus && videoSources.containsKey(att)) wanted[att] = VideoResolution.High
                }
            }
            // Example: six grid keys (five peers plus self) are more than four, so each peer seat
            // with a source is requested at Low. With four keys or fewer, seats get High.
            val seatRes = if (gridKeys.size > 4) VideoResolution.Low else VideoResolution.High
            for (k in gridKeys) {
                if (k == selfKey) continue
                for ((att, ext) in present) {
                    // The cap of eight is checked both per device and per seat, so a member with
                    // several devices cannot push past it.
                    if (ext == k && videoSources.containsKey(att)) { if (wanted.size >= 8) break; wanted[att] = seatRes }
                }
                if (wanted.size >= 8) break
            }
        }
        // Only push what changed
        val deliver = LinkedHashMap<RemoteVideoSource, VideoSubscriptionConfiguration>()
        for ((att, res) in wanted) {
            // Sources already at the wanted resolution are not sent again.
            if (subscribed[att] == res) continue
            val source = videoSources[att] ?: continue
            deliver[source] = VideoSubscriptionConfiguration(VideoPriority.High, res)
        }
        // Unsubscribe sources no longer wanted; before the first push, every unwanted source
        val unsubscribe = ArrayList<RemoteVideoSource>()
        for ((att, source) in videoSources) {
            if (att in wanted) continue
            // Before the first successful push, every unwanted source is unsubscribed, including
            // ones never recorded in subscribed.
            if (att in subscribed || !subscriptionsManaged) unsubscribe.add(source)
        }
        // Nothing changed, so there is no SDK call.
        if (deliver.isEmpty() && unsubscribe.isEmpty()) return
        try {
            audio.updateVideoSourceSubscriptions(deliver, unsubscribe.toTypedArray())
            subscriptionsManaged = true
            // subscribed is made to mirror wanted only after the SDK call returns without
            // throwing.
            subscribed.clear()
            subscribed.putAll(wanted)
        } catch (_: Throwable) {
            // Keep the previous subscribed set; the next event retries
        }
    }

    /** Load a small avatar for a grid cell, re-checking the URL so it is not applied stale. */
    private fun loadCellAvatar(cell: GridCell, url: String) {
        // Empty URLs and the URL already requested are skipped, so repeated refreshGrid() calls do
        // not reload.
        if (url.isEmpty() || cell.avatarUrl == url) return
        cell.avatarUrl = url
        // The callback checks the URL again, so a slower earlier load cannot overwrite a newer
        // avatar.
        AvatarLoader.load(url) { bmp -> if (!finished && cell.avatarUrl == url) cell.avatarView.setImageBitmap(bmp) }
    }

    /** Bind each grid cell to its member's video tile, if any. */
    private fun bindGridTiles() {
        // Grid binding pauses while minimized; restore() and moveTo() call this again.
        if (!group || minimized) return
        val session = session ?: return
        val audio = session.audioVideo ?: return
        for ((key, cell) in cells) {
            var tileId = -1
            for ((tid, attendee) in tiles) {
                // Local tiles map to selfKey and remote tiles map through present. A tile whose
                // attendee is no longer present matches no cell.
                val ownerKey = if (attendee == selfAttendeeId) selfKey else present[attendee]
                if (ownerKey == key) { tileId = tid; break }
            }
            if (tileId >= 0) {
                // Binds only when the tile id changed. If the bind throws, cell.tileId keeps its
                // old value.
                if (cell.tileId != tileId) {
                    cell.renderView.mirror = (key == selfKey)
                    try { audio.bindVideoView(cell.renderView, tileId); cell.tileId = tileId } catch (_: Throwable) {}
                }
                // Video shows only once a bind has succeeded for this cell.
                cell.showVideo(cell.tileId >= 0)
            } else {
                cell.tileId = -1
                cell.showVideo(false)
            }
        }
    }

    /** Mini with a bound tile shows video; otherwise the audio panel. */
    private fun miniShowsVideo() = minimized && miniTileId >= 0

    private fun bindMini() {
        val audio = session?.audioVideo
        // 1:1 shows the remote tile; group shows the featured member's tile
        val target = if (!group) (if (video) remoteTileId else -1) else featuredTile()
        // A 1:1 voice call, or a featured member without a tile, leaves target at -1, and the mini
        // card shows the audio panel.
        if (audio != null && target >= 0) {
            // Already bound to this tile, so there is nothing to do.
            if (target == miniTileId) return
            miniVideo.mirror = false
            try { audio.bindVideoView(miniVideo, target); miniTileId = target } catch (_: Throwable) {
                miniTileId = -1
            }
        } else {
            miniTileId = -1
        }
    }

    /** Mini panel: call icon, or the featured member's avatar in group calls. */
    private fun refreshMiniPanel() {
        // 1:1 calls always show the call icon; group calls show it only while nobody is featured.
        val f = if (group) featured else null
        if (f == null) { miniIcon.visibility = VISIBLE; miniAvatar.visibility = GONE; return }
        miniIcon.visibility = GONE
        miniAvatar.visibility = VISIBLE
        val url = members[f]?.avatar ?: ""
        if (url != miniAvatarUrl) {
            miniAvatarUrl = url
            // Cleared so the previous member's face is not shown while the new one loads.
            miniAvatar.setImageDrawable(null)
            AvatarLoader.load(url) { bmp -> if (!finished && miniAvatarUrl == url) miniAvatar.setImageBitmap(bmp) }
        }
    }

    // ── Mini window: shrink to a draggable card ───────────────────────────────

    private fun minimize() {
        // Ignored when already minimized or finished.
        if (minimized || finished) return
        closeDeviceSheet()
        // An active swap is undone while still full screen, so the full-size views hold their
        // default tiles when restored.
        if (swapped) { swapped = false; bindSingle() }
        minimized = true
        // Grid cells give up their tiles while minimized
        if (group) {
            // Cells drop their tile ids so bindGridTiles() binds them again on restore. Featured
            // is refreshed because it now drives the mini feed.
            cells.values.forEach { it.tileId = -1; it.showVideo(false) }
            updateFeatured(SystemClock.elapsedRealtime())
        }
        try { clearFocus() } catch (_: Throwable) {}
        // No longer focusable while minimized, so key events stay with the host Activity.
        isFocusableInTouchMode = false
        isFocusable = false
        render()
        // Switches group subscriptions to the single low-resolution featured feed.
        updateSubscriptions()
        send("minimized")
    }

    private fun restore() {
        if (!minimized || finished) return
        minimized = false
        try { miniAnimator?.cancel() } catch (_: Throwable) {}
        // Full-screen params replace the mini card's sized ones. The mini margins stay in
        // miniX/miniY for the next minimize.
        layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        clipToOutline = false
        // Same dark background as buildViews(), replacing the rounded card background set by
        // applyMiniFrame().
        setBackgroundColor(Color.rgb(17, 19, 24))
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        miniTileId = -1    // big video tiles return
        if (group) { bindGridTiles(); render() } else bindSingle()
        updateSubscriptions()
        send("restored")
    }

    /** Size and place the mini window inside the parent. */
    private fun applyMiniFrame() {
        val pr = parent as? View ?: return
        val mv = miniShowsVideo()
        // Example: at density 3, a video card is 300 × 480 px and an audio card is 252 × 288 px.
        val w = dpi(if (mv) 100f else 84f)
        val h = dpi(if (mv) 160f else 96f)
        val pw = pr.width; val ph = pr.height
        // First placement is 12 dp from the right edge and 120 dp from the top. After that the
        // stored position is kept and only clamped.
        if (miniX < 0 || miniY < 0) { miniX = pw - w - dpi(12f); miniY = dpi(120f) }
        // Clamped to 8 dp from the sides and 24 dp from the top and bottom, so a rotation or a
        // smaller parent pulls the card back on screen.
        miniX = clamp(miniX, dpi(8f), pw - w - dpi(8f))
        miniY = clamp(miniY, dpi(24f), ph - h - dpi(24f))
        layoutParams = LayoutParams(w, h).apply { gravity = Gravity.TOP or Gravity.START; leftMargin = miniX; topMargin = miniY }
        // Dark card for video, white for the audio panel
        background = GradientDrawable().apply {
            cornerRadius = dp(12f)
            setColor(if (mv) Color.rgb(17, 19, 24) else Color.WHITE)
        }
        // The outline from the rounded background, plus clipping, crops the video to rounded
        // corners.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
    }

    /** Apply the mini window position. */
    private fun moveMini() {
        (layoutParams as? LayoutParams)?.let { lp -> lp.leftMargin = miniX; lp.topMargin = miniY; layoutParams = lp }
    }

    /** Animate the mini window to the nearer side. */
    private fun snapMini() {
        val pr = parent as? View ?: return
        // Example: parent 1080 px and card 252 px at x 300. The centre, 426, is left of 540, so
        // the card snaps to dpi(8).
        val targetX = if (miniX + width / 2 < pr.width / 2) dpi(8f) else pr.width - width - dpi(8f)
        try { miniAnimator?.cancel() } catch (_: Throwable) {}
        miniAnimator = ValueAnimator.ofInt(miniX, targetX).apply {
            duration = 320
            // Overshoots slightly past the target edge before settling.
            interpolator = OvershootInterpolator(0.8f)
            addUpdateListener { a -> safe {
                // Frames that arrive after restore are ignored, so they do not move the
                // full-screen overlay.
                if (minimized) {
                    miniX = a.animatedValue as Int
                    moveMini()
                }
            } }
            start()
        }
    }

    // While minimized, the overlay takes all touches: a tap restores, a drag moves and snaps.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Children never see touches in mini mode.
        if (minimized) return true
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Full screen: touches on empty areas are consumed so they do not reach the content
        // beneath the overlay.
        if (!minimized) return true   // swallow touches behind the full-screen call
        safe {
            when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a running snap, so the drag starts from where the card is now.
                try { miniAnimator?.cancel() } catch (_: Throwable) {}
                downRawX = event.rawX
                downRawY = event.rawY
                dragStartX = miniX
                dragStartY = miniY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                if (dragging) {
                    val pr = parent as? View ?: return@safe
                    // The horizontal drag may reach the edges exactly; the vertical drag keeps 24
                    // dp from the top and bottom.
                    miniX = clamp(dragStartX + dx.toInt(), 0, pr.width - width)
                    miniY = clamp(dragStartY + dy.toInt(), dpi(24f), pr.height - height - dpi(24f))
                    moveMini()
                }
            }
            // A release without passing the slop counts as a tap and restores; a drag snaps to the
            // nearer side.
            MotionEvent.ACTION_UP -> { if (dragging) snapMini() else restore() }
            // A cancelled tap does nothing; a cancelled drag still snaps.
            MotionEvent.ACTION_CANCEL -> { if (dragging) snapMini() }
            }
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Only the 1:1 full-screen layout uses the small window; group and mini mode skip it.
        if (!minimized && !group && w > 0 && h > 0) {
            // Example: width 1080 px at density 3. The 108 dp window is 324 px, so the default x
            // is 1080 - 324 - 24 = 732 and y is 264.
            if (smallX < 0) { smallX = w - dpi(108f) - dpi(8f); smallY = dpi(88f) }
            smallX = clamp(smallX, 0, w - dpi(108f))
            // The 192 dp window height plus 24 dp margins bound the vertical range. clamp()
            // returns the low bound when the screen is too short.
            smallY = clamp(smallY, dpi(24f), h - dpi(192f) - dpi(24f))
            // Posted so the margin change happens after the current layout pass.
            post { safe { moveSmall() } }
        }
    }

    /**
     * Forces top-start gravity, so the margins are measured from the top-left corner.
     */
    private fun moveSmall() {
        val lp = localView.layoutParams as? LayoutParams ?: return
        lp.gravity = Gravity.TOP or Gravity.START
        lp.leftMargin = smallX
        lp.topMargin = smallY
        localView.layoutParams = lp
    }

    private fun snapSmall() {
        // Same nearer-side rule as snapMini(), measured against the overlay's own width.
        val targetX = if (smallX + localView.width / 2 < width / 2) dpi(8f) else width - localView.width - dpi(8f)
        try { smallAnimator?.cancel() } catch (_: Throwable) {}
        smallAnimator = ValueAnimator.ofInt(smallX, targetX).apply {
            duration = 320
            interpolator = OvershootInterpolator(0.8f)
            addUpdateListener { a -> safe {
                smallX = a.animatedValue as Int
                moveSmall()
            } }
            start()
        }
    }

    /**
     * Works like the mini-card drag but moves the small window, and a tap swaps main and small
     * video instead of restoring.
     */
    private fun onSmallTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                try { smallAnimator?.cancel() } catch (_: Throwable) {}
                downRawX = event.rawX
                downRawY = event.rawY
                dragStartX = smallX
                dragStartY = smallY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                if (dragging) {
                    smallX = clamp(dragStartX + dx.toInt(), 0, width - localView.width)
                    smallY = clamp(dragStartY + dy.toInt(), dpi(24f), height - localView.height - dpi(24f))
                    moveSmall()
                }
            }
            // A tap swaps the two videos; a drag snaps to the nearer side.
            MotionEvent.ACTION_UP -> { if (dragging) snapSmall() else swapVideo() }
            MotionEvent.ACTION_CANCEL -> { if (dragging) snapSmall() }
        }
    }

    // ── Layout authority ─────────────────────────────────────────────────────

    private fun render() {
        // No-op after finish. Callers change state first and then call this to bring every view's
        // visibility in line.
        if (finished) return
        // allViews lists the full-screen views hidden in mini mode; remoteView is handled
        // separately below.
        val allViews = listOf(avatar, name, status, controls, minimizeButton, switchVoiceButton,
            lockButton, groupTitle, groupStatus, addMemberButton, flipTopButton, grid, localView, backdrop)
        if (minimized) {
            // Mini mode: everything hidden except the mini video or the mini panel
            allViews.forEach { it.visibility = GONE }
            // Leaving full screen clears hidden chrome and gives the host back its status bar and
            // icon colour.
            chromeHidden = false
            hideStatusBar(false)
            whiteStatusIcons(false)
            remoteView.visibility = GONE
            // The mini tile is bound before the video/panel choice, because miniShowsVideo()
            // depends on the bind result.
            bindMini()
            val mv = miniShowsVideo()
            miniVideo.visibility = if (mv) VISIBLE else GONE
            miniPanel.visibility = if (mv) GONE else VISIBLE
            refreshMiniPanel()
            applyMiniFrame()
            return
        }
        miniVideo.visibility = GONE
        miniPanel.visibility = GONE
        whiteStatusIcons(true)
        minimizeButton.visibility = VISIBLE
        controls.visibility = VISIBLE

        if (group) {
            grid.visibility = VISIBLE
            groupStatus.visibility = VISIBLE
            addMemberButton.visibility = VISIBLE
            // Group: the flip pill replaces the bottom flip button and shows only while the camera
            // is on.
            flipTopButton.visibility = if (cameraOn) VISIBLE else GONE
            // The group hang-up button has no label.
            style(hangupButton, false, "", "hangup", Color.rgb(230, 72, 66))
            groupTitle.visibility = GONE
            listOf(avatar, name, status, switchVoiceButton, remoteView, localView, lockButton).forEach { it.visibility = GONE }
            backdrop.visibility = VISIBLE
            return
        }

        // ── 1:1 ──
        grid.visibility = GONE
        groupTitle.visibility = GONE
        groupStatus.visibility = GONE
        addMemberButton.visibility = GONE
        flipTopButton.visibility = GONE

        // Same main/small choice as bindSingle()
        val hasRemote = remoteTileId >= 0
        val hasLocal = localTileId >= 0
        val selfFirst = !hasRemote && hasLocal
        val main = if (selfFirst || swapped) localTileId else remoteTileId
        val small = when {
            selfFirst -> -1
            swapped -> remoteTileId
            else -> localTileId
        }
        // The main video shows only in a video call with a bound main tile.
        val rendering = main >= 0 && video

        remoteView.visibility = if (rendering) VISIBLE else GONE
        localView.visibility = if (small >= 0 && video) VISIBLE else GONE
        // A video call not yet connected keeps the avatar, moved up
        val showPortrait = video && peerJoinedAt == 0L
        // Avatar and name show whenever the main video is hidden, and also over a video call still
        // waiting for the peer.
        avatar.visibility = if (remoteView.visibility == VISIBLE && !showPortrait) GONE else VISIBLE
        name.visibility = avatar.visibility
        (avatar.layoutParams as? LayoutParams)?.let { lp ->
            val top = dpi(if (showPortrait) 136f else 205f)
            // Margins are written only when they change, which avoids a relayout on every render.
            if (lp.topMargin != top) { lp.topMargin = top; avatar.layoutParams = lp }
        }
        (name.layoutParams as? LayoutParams)?.let { lp ->
            val top = dpi(if (showPortrait) 231f else 300f)
            if (lp.topMargin != top) { lp.topMargin = top; name.layoutParams = lp }
        }
        status.visibility = VISIBLE
        switchVoiceButton.visibility = GONE
        backdrop.visibility = if (video) GONE else VISIBLE

        // Video calls get a dark translucent circle behind the minimize glyph
        minimizeButton.background = if (video) InsetDrawable(
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(90, 0, 0, 0)) },
            dpi(4f),
        ) else null
        // Hidden chrome only applies over visible video, so it resets otherwise.
        if (!video || remoteView.visibility != VISIBLE) chromeHidden = false

        // Screen lock is available only while connected video is showing
        val canScreenLock = video && remoteView.visibility == VISIBLE && peerJoinedAt > 0
        // Losing the video or the connection unlocks the screen.
        if (!canScreenLock) screenLocked = false
        if (screenLocked) chromeHidden = false
        lockGlyph.kind = if (screenLocked) "lock" else "lock_open"
        lockButton.visibility = if (canScreenLock) VISIBLE else GONE

        // Locked: controls and minimize hide, but status and the lock button stay so the user can
        // unlock. Chrome hidden: the lock button and status hide too.
        val hideTransient = screenLocked || chromeHidden
        if (hideTransient) {
            listOf(controls, minimizeButton).forEach { it.visibility = GONE }
        }
        if (chromeHidden) {
            listOf(controls, status, minimizeButton, lockButton)
                .forEach { it.visibility = GONE }
        }
        hideStatusBar(chromeHidden)
        // Voice calls label the hang-up button; video calls leave it unlabelled.
        style(hangupButton, false, if (video) "" else "挂断", "hangup", Color.rgb(230, 72, 66))
    }

    /** Show or hide the status bar of the hosting Activity. */
    private fun hideStatusBar(hide: Boolean) {
        // Only the fullscreen flag is added or cleared; the host's other system UI flags are kept.
        try {
            @Suppress("DEPRECATION")
            hostActivity.window.decorView.systemUiVisibility = when {
                hide -> hostActivity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                else -> hostActivity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            }
        } catch (_: Throwable) {}
    }

    /**
     * The host's light-status-bar state from before the overlay whitened the icons; null while not
     * whitened.
     */
    private var savedLightBar: Boolean? = null

    /** White status bar icons over the call; turning off restores the saved light-bar state. */
    @Suppress("DEPRECATION")
    private fun whiteStatusIcons(on: Boolean) {
        try {
            val decor = hostActivity.window.decorView
            if (on) {
                // Example: a host with light icons makes the first call save true and clear the
                // flag; later calls see the flag clear but keep the saved true. A host without
                // light icons saves false, and turning off then leaves the flag alone.
                val wasLight = (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0
                // Remember the real state; repeated calls must not overwrite it with icons we set
                if (savedLightBar == null || wasLight) savedLightBar = wasLight
                if (wasLight) decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                savedLightBar?.let {
                    // Only a saved true sets the flag back, and the saved state is then forgotten.
                    if (it) decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    savedLightBar = null
                }
            }
        } catch (_: Throwable) {}
    }

    // ── Audio routing ────────────────────────────────────────────────────────

    private fun routeAudio() {
        val audio = session?.audioVideo ?: return
        val devices = audioDevices()
        // Speaker wins; otherwise an external device, then the handset. If nothing matches, no
        // device is chosen and the current route stays.
        val target: MediaDevice? = if (speakerOn) {
            devices.firstOrNull { it.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER }
        } else {
            // Current external device, else the handset
            currentExternal(devices) ?: devices.firstOrNull { it.type == MediaDeviceType.AUDIO_HANDSET }
        }
        target?.let { audio.chooseAudioDevice(it) }
    }

    /**
     * Example: a device of type AUDIO_BLUETOOTH labelled X gives AUDIO_BLUETOOTH:X. audioPick
     * stores this form, so two devices of the same type and label share a key.
     */
    private fun deviceKey(d: MediaDevice) = "${d.type.name}:${d.label}"

    /**
     * Bluetooth, wired and USB headsets count as external; they drive the picker sheet and
     * hot-plug routing.
     */
    private fun isExternal(d: MediaDevice) =
        d.type == MediaDeviceType.AUDIO_BLUETOOTH ||
            d.type == MediaDeviceType.AUDIO_WIRED_HEADSET ||
            d.type == MediaDeviceType.AUDIO_USB_HEADSET

    /**
     * Bluetooth and any other type show the device label, falling back to a fixed Bluetooth
     * headset name when the label is blank.
     */
    private fun deviceName(d: MediaDevice) = when (d.type) {
        MediaDeviceType.AUDIO_WIRED_HEADSET -> "有线耳机"
        MediaDeviceType.AUDIO_USB_HEADSET -> "USB 耳机"
        else -> d.label.ifBlank { "蓝牙耳机" }
    }

    /**
     * Devices of type OTHER are dropped. Without a session, or on a throw, the list is empty,
     * which callers read as no external devices.
     */
    private fun audioDevices(): List<MediaDevice> = try {
        session?.audioVideo?.listAudioDevices()?.filter { it.type != MediaDeviceType.OTHER } ?: emptyList()
    } catch (_: Throwable) {
        emptyList()
    }

    private fun currentExternal(devices: List<MediaDevice>): MediaDevice? {
        // Speaker or an explicit handset pick means no external device is in use. Otherwise it
        // returns the picked device if still listed, else the first external.
        if (speakerOn || audioPick == "handset") return null
        val externals = devices.filter { isExternal(it) }
        return externals.firstOrNull { deviceKey(it) == audioPick } ?: externals.firstOrNull()
    }

    override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
        onMain {
            if (finished) return@onMain
            val externals = freshAudioDeviceList.filter { isExternal(it) }
            val keys = externals.map { deviceKey(it) }.toSet()
            // A newly plugged external becomes the route
            val seen = externalsSeen
            // Example: the baseline holds a Bluetooth key and a wired headset is plugged in. Its
            // key is new, so speaker turns off and audioPick points at the headset. With several
            // new devices, only the first is taken.
            val added = if (seen != null) externals.firstOrNull { !seen.contains(deviceKey(it)) } else null
            if (added != null) {
                speakerOn = false
                audioPick = deviceKey(added)
            } else if (audioPick != "" && audioPick != "handset" && audioPick !in keys) {
                audioPick = ""   // a specifically-picked device was unplugged
            }
            // With no external devices left, a handset pick is cleared back to auto. routeAudio()
            // still chooses the handset while speaker is off.
            if (keys.isEmpty() && audioPick == "handset") audioPick = ""
            // The baseline moves forward, so the same device is not treated as new again.
            externalsSeen = keys
            routeAudio()
            refreshButtons()
            // An open sheet is rebuilt with the new list without replaying its entrance animation,
            // or closed when no external device is left.
            if (deviceSheet != null) { if (keys.isEmpty()) closeDeviceSheet() else showDeviceSheet() }
        }
    }

    // ── Audio-output sheet ────────────────────────────────────────────────────

    /** Any external device present -> picker sheet; otherwise toggle handset/speaker. */
    private fun onAudioButton() {
        val devices = audioDevices()
        val externals = devices.filter { isExternal(it) }
        // With any external device, the button opens the picker. Otherwise it toggles earpiece and
        // speaker and clears any pick.
        if (externals.isNotEmpty()) { showDeviceSheet(); return }
        speakerOn = !speakerOn
        audioPick = ""
        routeAudio()
        refreshButtons()
    }

    private fun showDeviceSheet() {
        // True when a sheet is already open, which means this is a rebuild. The entrance animation
        // runs only when it is false.
        val animateIn = deviceSheet != null   // rebuild after a device change — no replay
        closeDeviceSheet()
        val devices = audioDevices()
        val externals = devices.filter { isExternal(it) }
        val current = currentExternal(devices)

        data class Row(val title: String, val active: Boolean, val select: () -> Unit)
        val rows = ArrayList<Row>()
        // The handset row appears only if the device list has a handset. It is marked active when
        // speaker is off and no external device is in use.
        if (devices.any { it.type == MediaDeviceType.AUDIO_HANDSET }) {
            rows.add(
                Row("手机听筒", !speakerOn && current == null) {
                    speakerOn = false
                    audioPick = "handset"
                },
            )
        }
        // The speaker row is always offered.
        rows.add(Row("扬声器", speakerOn) {
            speakerOn = true
            audioPick = ""
        })
        for (device in externals) {
            // Exactly one external row is marked: the one currentExternal() resolves to.
            val key = deviceKey(device)
            rows.add(
                Row(deviceName(device), current != null && deviceKey(current) == key) {
                    speakerOn = false
                    audioPick = key
                },
            )
        }

        val sheet = FrameLayout(activity).apply {
            // Full-size dim layer. A tap outside the panel closes the sheet.
            setBackgroundColor(Color.argb(110, 0, 0, 0))
            isClickable = true
            setOnClickListener { closeDeviceSheet() }
        }
        val radius = dp(14f)
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true   // taps inside must not fall through to the backdrop dismiss
            background = GradientDrawable().apply {
                setColor(Color.rgb(44, 44, 46))
                // Radius pairs run top-left, top-right, bottom-right, bottom-left, so only the top
                // corners are rounded.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            }
            // Bottom padding takes the bottom system window inset on API 23 and later, and 0 when
            // none is available.
            setPadding(0, dpi(6f), 0, if (Build.VERSION.SDK_INT >= 23) rootWindowInsets?.systemWindowInsetBottom ?: 0 else 0)
        }
        for (row in rows) {
            val item = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpi(24f), 0, dpi(24f), 0)
                addView(TextView(activity).apply {
                    text = row.title
                    setTextColor(Color.WHITE)
                    textSize = 17f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(activity).apply {
                    text = if (row.active) "✓" else ""
                    setTextColor(Color.rgb(7, 193, 96))
                    textSize = 18f
                })
                // Selecting a row sets speakerOn and audioPick; then the sheet closes, and routing
                // and buttons follow the new choice.
                setOnClickListener {
                    safe {
                        row.select()
                        closeDeviceSheet()
                        routeAudio()
                        refreshButtons()
                    }
                }
            }
            panel.addView(item, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpi(56f)))
        }
        panel.addView(View(activity).apply { setBackgroundColor(Color.rgb(28, 28, 30)) },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpi(8f)))
        panel.addView(TextView(activity).apply {
            text = "取消"
            setTextColor(Color.WHITE)
            textSize = 17f
            gravity = Gravity.CENTER
            setOnClickListener { closeDeviceSheet() }
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpi(56f)))

        sheet.addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Added last, so the sheet draws above every other child of the overlay.
        addView(sheet, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        deviceSheet = sheet

        if (!animateIn) {
            sheet.alpha = 0f
            sheet.animate().alpha(1f).setDuration(200).start()
            // The panel slides up from 400 dp below while the dim layer fades in.
            panel.translationY = dp(400f)
            panel.animate().translationY(0f).setDuration(260).setInterpolator(DecelerateInterpolator(2f)).start()
        }
    }

    private fun closeDeviceSheet() {
        val sheet = deviceSheet ?: return
        // The reference is cleared before removal, so the back key and showDeviceSheet() see the
        // sheet as closed even if removal throws.
        deviceSheet = null
        try { removeView(sheet) } catch (_: Throwable) {}
    }

    // ── Volume keys ────────────────────────────────────────────────────────────

    private var savedVolumeStream: Int? = null

    /** Route the Activity's volume keys to the voice-call stream; the previous stream is saved for release. */
    private fun claimVolumeKeys(host: Activity) {
        try {
            // Saved only the first time, so claiming twice does not record the voice-call stream
            // as the original.
            if (savedVolumeStream == null) savedVolumeStream = host.volumeControlStream
            host.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        } catch (_: Throwable) {}
    }

    private fun releaseVolumeKeys(host: Activity) {
        // Restores the saved stream on the given host and forgets it, ready for the next claim.
        try { savedVolumeStream?.let { host.volumeControlStream = it } } catch (_: Throwable) {}
        savedVolumeStream = null
    }

    private fun refreshButtons() {
        // The active style is a white circle; here it means the microphone is on.
        style(muteButton, !muted, if (muted) "麦克风已关" else "麦克风已开", if (muted) "mic_off" else "mic")
        val devices = audioDevices()
        val external = currentExternal(devices)
        if (external != null) {
            val label = deviceName(external)
            // Example: a 10-character label is cut to its first 7 characters plus an ellipsis.
            // Labels of 8 characters or fewer show whole.
            style(speakerButton, true, if (label.length > 8) label.take(7) + "…" else label, "headset")
        } else {
            style(
                speakerButton, speakerOn,
                when {
                    speakerOn -> "扬声器已开"
                    // Speaker off, with an external device connected but the handset picked, gives
                    // the earpiece label.
                    devices.any { isExternal(it) } -> "听筒"
                    else -> "扬声器已关"
                },
                if (speakerOn) "speaker" else "speaker_off",
            )
        }
        style(cameraButton, cameraOn, if (cameraOn) "摄像头已开" else "摄像头已关", if (cameraOn) "camera" else "camera_off")
        // Flip always uses the inactive style and dims to 40% while the camera is off; its taps do
        // nothing then.
        style(flipButton, false, "", "flip", 0)
        flipButton.alpha = if (cameraOn) 1f else 0.4f
        // Keeps the group flip pill in step with the camera without a full render().
        if (group && !minimized) flipTopButton.visibility = if (cameraOn) VISIBLE else GONE
    }

    private fun layoutControls() {
        // Buttons are detached from their old rows first, since a view can only have one parent.
        controls.removeAllViews()
        for (view in listOf(muteButton, speakerButton, cameraButton, flipButton, hangupButton)) {
            view.visibility = VISIBLE
            (view.parent as? ViewGroup)?.removeView(view)
        }
        // Each row has three equal-weight columns. Null slots become empty zero-height views, so
        // hang-up stays centred under the middle button.
        val rows = when {
            group -> listOf(
                listOf(muteButton, speakerButton, cameraButton),
                listOf(null, hangupButton, null),
            )
            video -> listOf(
                listOf(muteButton, speakerButton, cameraButton),
                listOf(null, hangupButton, flipButton),
            )
            else -> listOf(listOf(muteButton, hangupButton, speakerButton))
        }
        for ((rowIndex, row) in rows.withIndex()) {
            controls.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    row.forEach { child ->
                        addView(child ?: View(activity), LinearLayout.LayoutParams(0, if (child == null) 0 else LayoutParams.WRAP_CONTENT, 1f))
                    }
                },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    if (rowIndex > 0) topMargin = dpi(22f)
                },
            )
        }
    }

    /**
     * Translucent white rounded pill, used by the group flip button and the switch-to-voice
     * button.
     */
    private fun pill(view: TextView, text: String) {
        view.text = text
        view.setTextColor(Color.WHITE)
        view.textSize = 14f
        view.gravity = Gravity.CENTER
        view.setPadding(dpi(14f), dpi(7f), dpi(14f), dpi(7f))
        view.background = GradientDrawable().apply { cornerRadius = dp(18f); setColor(Color.argb(72, 255, 255, 255)) }
    }

    // ── View construction ────────────────────────────────────────────────────

    private fun buildViews() {
        // Views are added in drawing order: backdrop, main video, small video, text, grid, header,
        // buttons, controls, then the mini views on top.
        setBackgroundColor(Color.rgb(17, 19, 24))

        backdrop.scaleType = ImageView.ScaleType.CENTER_CROP
        // Dark filter over whatever bitmap is set, so the white text stays readable.
        backdrop.setColorFilter(Color.argb(190, 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        remoteView.visibility = GONE
        // Tap the connected video to hide or show the controls
        remoteView.setOnClickListener {
            safe {
                // Only connected 1:1 video toggles the chrome, and a locked screen ignores taps.
                if (video && !group && peerJoinedAt > 0 && !screenLocked) {
                    chromeHidden = !chromeHidden
                    render()
                }
            }
        }
        remoteView.scalingType = VideoScalingType.AspectFill
        addView(remoteView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        localView.visibility = GONE
        localView.mirror = true
        localView.scalingType = VideoScalingType.AspectFill
        localView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp(8f))
            }
        }
        localView.clipToOutline = true
        addView(
            localView,
            LayoutParams(dpi(108f), dpi(192f), Gravity.TOP or Gravity.START).apply {
                topMargin = dpi(88f)
            },
        )
        // Drag and tap handling for the small window. The touch is always consumed, and a locked
        // screen ignores it.
        localView.setOnTouchListener { _, event ->
            safe { if (!screenLocked) onSmallTouch(event) }; true
        }

        // Avatar / name / status
        val avatarSize = dpi(86f)
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        avatar.background = GradientDrawable().apply { cornerRadius = dp(10f); setColor(Color.BLACK) }
        avatar.outlineProvider = ViewOutlineProvider.BACKGROUND
        avatar.clipToOutline = true
        addView(avatar, LayoutParams(avatarSize, avatarSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dpi(205f) })
        if (!group) {
            // 1:1 only: the peer avatar fills the portrait. In voice calls, a 12 × 12 downscale of
            // it, stretched by CENTER_CROP, becomes the backdrop.
            AvatarLoader.load(options.optJSONObject("peer")?.optString("avatar") ?: "") { bitmap ->
                if (!finished) {
                    avatar.setImageBitmap(bitmap)
                    if (!video) backdrop.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 12, 12, true))
                }
            }
        }
        // Falls back to a fixed name when the peer has no nickname.
        name.text = options.optJSONObject("peer")?.optString("nickname")?.takeIf { it.isNotEmpty() } ?: "QuanoVo 好友"
        name.setTextColor(Color.WHITE)
        name.textSize = 21f
        name.gravity = Gravity.CENTER
        name.setShadowLayer(dp(3f), 0f, 0f, Color.argb(140, 0, 0, 0))
        addView(name, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dpi(300f) })

        status.setTextColor(Color.WHITE)
        status.textSize = 16f
        status.gravity = Gravity.CENTER
        status.setShadowLayer(dp(3f), 0f, 0f, Color.argb(140, 0, 0, 0))
        // Status sits near the top at 55 dp. The avatar and name sit below at 205 and 300 dp, or
        // at 136 and 231 dp before a video peer joins, as set in render().
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dpi(55f) })

        // Group grid (between header and controls)
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { topMargin = dpi(85f); bottomMargin = dpi(176f) })

        // Group header
        val title = options.optString("title")
        groupTitle.text = title.ifEmpty { "群通话" }
        groupTitle.setTextColor(Color.WHITE)
        groupTitle.textSize = 17f
        groupTitle.typeface = Typeface.DEFAULT_BOLD
        groupTitle.gravity = Gravity.CENTER
        groupTitle.maxLines = 1
        groupTitle.setPadding(dpi(96f), 0, dpi(96f), 0)
        addView(groupTitle, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dpi(38f) })
        groupStatus.setTextColor(Color.WHITE)
        groupStatus.textSize = 17f
        groupStatus.gravity = Gravity.CENTER
        addView(groupStatus, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dpi(53f) })

        // Group: self avatar, scaled down, as the backdrop
        if (group) {
            // The group backdrop uses the local user's avatar in the same 12 × 12 form.
            AvatarLoader.load(options.optJSONObject("self")?.optString("avatar") ?: "") { bmp ->
                if (!finished) backdrop.setImageBitmap(Bitmap.createScaledBitmap(bmp, 12, 12, true))
            }
        }

        // Group top-right: add-member glyph + flip pill
        val addGlyph = CallGlyph(activity); addGlyph.kind = "add_person"
        addMemberButton.addView(addGlyph, FrameLayout.LayoutParams(dpi(26f), dpi(26f), Gravity.CENTER))
        // Same top-right slot as the 1:1 lock button; render() shows only one of the two for each
        // call type.
        addView(addMemberButton, LayoutParams(dpi(44f), dpi(44f), Gravity.TOP or Gravity.END).apply { topMargin = dpi(43f); rightMargin = dpi(12f) })
        pill(flipTopButton, "翻转")
        addView(flipTopButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { topMargin = dpi(84f); rightMargin = dpi(16f) })

        // Minimize button
        val minGlyph = CallGlyph(activity)
        minGlyph.kind = "minimize"
        minimizeButton.addView(minGlyph, FrameLayout.LayoutParams(dpi(26f), dpi(26f), Gravity.CENTER))
        addView(
            minimizeButton,
            LayoutParams(dpi(44f), dpi(44f), Gravity.TOP or Gravity.START).apply {
                topMargin = dpi(43f)
                leftMargin = dpi(12f)
            },
        )

        // 1:1 top-right lock button, visible only on connected video
        lockGlyph.kind = "lock_open"
        lockButton.addView(lockGlyph, FrameLayout.LayoutParams(dpi(24f), dpi(24f), Gravity.CENTER))
        lockButton.background = InsetDrawable(
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(90, 0, 0, 0)) },
            dpi(4f),
        )
        lockButton.visibility = GONE
        addView(
            lockButton,
            LayoutParams(dpi(44f), dpi(44f), Gravity.TOP or Gravity.END).apply {
                topMargin = dpi(43f)
                rightMargin = dpi(12f)
            },
        )

        // 切到语音通话 pill
        pill(switchVoiceButton, "切到语音通话")
        switchVoiceButton.visibility = GONE
        addView(switchVoiceButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dpi(184f) })

        // Controls (bottom)
        controls.orientation = LinearLayout.VERTICAL
        controls.gravity = Gravity.CENTER
        controls.setPadding(dpi(26f), 0, dpi(26f), 0)
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = dpi(40f) })
        // Must come after the buttons exist; it uses the current group and video flags to pick the
        // rows.
        layoutControls()

        // Mini-mode video
        miniVideo.visibility = GONE
        miniVideo.scalingType = VideoScalingType.AspectFill
        addView(miniVideo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Mini audio panel: call icon or avatar above the call time
        miniPanel.orientation = LinearLayout.VERTICAL
        miniPanel.gravity = Gravity.CENTER
        // Platform call icon tinted green for the audio mini card.
        miniIcon.setImageResource(android.R.drawable.sym_action_call)
        miniIcon.setColorFilter(Color.rgb(7, 193, 96))
        miniPanel.addView(miniIcon, LinearLayout.LayoutParams(dpi(34f), dpi(34f)))
        miniAvatar.scaleType = ImageView.ScaleType.CENTER_CROP
        miniAvatar.background = GradientDrawable().apply { cornerRadius = dp(8f); setColor(Color.BLACK) }
        miniAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
        miniAvatar.clipToOutline = true
        miniAvatar.visibility = GONE
        miniPanel.addView(miniAvatar, LinearLayout.LayoutParams(dpi(40f), dpi(40f)))
        miniTime.text = "等待接听"
        miniTime.setTextColor(Color.rgb(7, 193, 96))
        miniTime.textSize = 13f
        miniTime.gravity = Gravity.CENTER
        miniPanel.addView(miniTime, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dpi(6f) })
        miniPanel.visibility = GONE
        addView(miniPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        muteButton.setOnClickListener {
            safe {
                val av = session?.audioVideo ?: return@safe
                // The SDK's return value decides the toggle, so a refused mute leaves the state
                // and the button unchanged.
                val ok = if (muted) av.realtimeLocalUnmute() else av.realtimeLocalMute()
                if (ok) {
                    muted = !muted
                    refreshButtons()
                    // Self's grid cell follows at once instead of waiting for a mute event.
                    cells[selfKey]?.setMuted(muted)
                }
            }
        }
        speakerButton.setOnClickListener { safe { onAudioButton() } }
        cameraButton.setOnClickListener {
            safe {
                val av = session?.audioVideo ?: return@safe
                if (cameraOn) {
                    av.stopLocalVideo()
                    cameraOn = false
                } else {
                    // Without permission, a short toast asks for it and nothing changes.
                    if (!hasCamera()) {
                        Toast.makeText(activity, "请在系统设置中允许 QuanoVo 使用摄像头", Toast.LENGTH_SHORT).show()
                        return@safe
                    }
                    // Restart the foreground service with the camera type
                    if (!cameraServiceOn) { cameraServiceOn = true; startForegroundService(true) }
                    av.startLocalVideo()
                    cameraOn = true
                }
                refreshButtons()
                render()
            }
        }
        // Both flip controls switch cameras only while the camera is on.
        flipButton.setOnClickListener { safe { if (cameraOn) session?.audioVideo?.switchCamera() } }
        flipTopButton.setOnClickListener { safe { if (cameraOn) session?.audioVideo?.switchCamera() } }
        // A user hang-up is the only finish that sends the hangup event.
        hangupButton.setOnClickListener { safe { finish("hangup", true) } }
        minimizeButton.setOnClickListener { safe { minimize() } }
        // Tap lock: toggle, tip 已锁定屏幕，防止误触/已解锁, redraw
        lockButton.setOnClickListener {
            safe {
                screenLocked = !screenLocked
                Toast.makeText(activity, if (screenLocked) "已锁定屏幕，防止误触" else "已解锁", Toast.LENGTH_SHORT).show()
                render()
            }
        }
        switchVoiceButton.setOnClickListener { safe { switchToVoice(true) } }
        addMemberButton.setOnClickListener {
            safe {
                // Nine cells means eight peers plus self, the grid's cap, so adding more is
                // refused with a toast. Otherwise add_member goes out through emit.
                if (cells.size >= 9) Toast.makeText(activity, "群通话最多 9 人", Toast.LENGTH_SHORT).show()
                else send("add_member")
            }
        }

        // Initial hang-up style; render() labels it again for each call type.
        style(hangupButton, false, "挂断", "hangup", Color.rgb(230, 72, 66))
        refreshButtons()
    }

    /**
     * Child 0 is the 64 dp circle holding a CallGlyph and child 1 is the label. style() relies on
     * these positions and casts.
     */
    private fun button(label: String): LinearLayout {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        box.addView(
            FrameLayout(activity).apply {
                addView(CallGlyph(activity), FrameLayout.LayoutParams(dpi(38f), dpi(38f), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dpi(64f), dpi(64f))
        )
        box.addView(
            TextView(activity).apply {
                text = label
                setTextColor(Color.argb(220, 255, 255, 255))
                textSize = 14f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dpi(8f) }
        )
        return box
    }

    private fun style(box: LinearLayout, active: Boolean, label: String, glyph: String, color: Int? = null) {
        val circle = box.getChildAt(0) as FrameLayout
        val icon = circle.getChildAt(0) as CallGlyph
        val text = box.getChildAt(1) as TextView
        text.text = label
        text.visibility = if (label.isEmpty()) GONE else VISIBLE
        icon.kind = glyph
        // A given color wins over active: it fills the circle and keeps the icon white. Without a
        // color, active means a white circle with a dark icon, and inactive a translucent dark
        // circle with a white icon.
        icon.color = if (active && color == null) Color.rgb(17, 19, 24) else Color.WHITE
        circle.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color ?: if (active) Color.WHITE else Color.argb(90, 0, 0, 0))
        }
    }

    /**
     * Checks only the runtime permission, not whether a camera exists.
     */
    private fun hasCamera() = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    // ── Proximity / foreground service ────────────────────────────────────────

    private var proximity: PowerManager.WakeLock? = null

    /**
     * The wake lock is kept in proximity; finish() releases it if still held.
     */
    @Suppress("DEPRECATION")
    private fun acquireProximity() {
        try {
            // Only one lock: a lock already held is left alone.
            if (proximity?.isHeld == true) return
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Devices that do not support the proximity wake lock level get no lock.
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "quanovo:call")
                // Held for at most 4 hours
                proximity?.acquire(14_400 * 1000L)
            }
        } catch (_: Exception) {}
    }

    private fun startForegroundService(withCamera: Boolean) {
        try {
            // The video extra passes withCamera to the service. On API 26 and later the service is
            // started with startForegroundService.
            val intent = Intent(activity, RNCallService::class.java).putExtra("video", withCamera)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent)
            else activity.startService(intent)
        } catch (_: Exception) {}
    }

    // ── Small helpers ────────────────────────────────────────────────────────

    private fun clamp(value: Int, lo: Int, hi: Int): Int = if (hi < lo) lo else max(lo, min(hi, value))

    /**
     * Example: clock(125) gives 02:05 and clock(3725) gives 62:05; minutes are not wrapped into
     * hours.
     */
    private fun clock(seconds: Int) = String.format("%02d:%02d", seconds / 60, seconds % 60)

    /**
     * Converts dp to pixels using the overlay's display metrics.
     */
    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    /**
     * Truncates toward zero, so a 0.6 px result becomes 0.
     */
    private fun dpi(value: Float) = dp(value).toInt()
}
