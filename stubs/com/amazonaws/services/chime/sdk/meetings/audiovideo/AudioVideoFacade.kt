// Stand-in for the Amazon Chime SDK's audio/video facade, with the in-process roster behind
// DefaultMeetingSession: sessions with the same MeetingId form one meeting. Everything reported
// comes from the sessions' own calls (start/stop, mute, local video, subscriptions) and, for the
// audio devices, from AudioManager. drop() stands for a lost network (there is none here): the
// others see the attendee dropped until start() reconnects it. Callbacks arrive on the main looper.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.RemoteVideoSource
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoSubscriptionConfiguration
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

class AudioVideoFacade internal constructor(
    configuration: MeetingSessionConfiguration,
    private val logger: Logger,
    context: Context,
) {
    private companion object {
        val meetings = HashMap<String, MutableList<AudioVideoFacade>>()
        var nextTile = 1
    }

    private val meetingId = configuration.createMeetingResponse.meeting.meetingId
    private val self = configuration.createAttendeeResponse.attendee.let { AttendeeInfo(it.attendeeId, it.externalUserId) }
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    private val avObservers = LinkedHashSet<AudioVideoObserver>()
    private val realtimeObservers = LinkedHashSet<RealtimeObserver>()
    private val tileObservers = LinkedHashSet<VideoTileObserver>()
    private val deviceObservers = LinkedHashSet<DeviceChangeObserver>()
    private var joined = false
    private var dropped = false
    private var muted = false
    private var localTile = -1
    private var remoteVideo = false
    private val remoteTiles = HashMap<String, Int>()   // attendeeId -> tile id
    private val bound = HashMap<Int, VideoRenderView>()
    private var frontCamera = true
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = devicesChanged()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = devicesChanged()
    }

    fun addAudioVideoObserver(o: AudioVideoObserver) { avObservers.add(o) }
    fun removeAudioVideoObserver(o: AudioVideoObserver) { avObservers.remove(o) }
    fun addRealtimeObserver(o: RealtimeObserver) { realtimeObservers.add(o) }
    fun removeRealtimeObserver(o: RealtimeObserver) { realtimeObservers.remove(o) }
    fun addVideoTileObserver(o: VideoTileObserver) { tileObservers.add(o) }
    fun removeVideoTileObserver(o: VideoTileObserver) { tileObservers.remove(o) }
    fun addDeviceChangeObserver(o: DeviceChangeObserver) { deviceObservers.add(o) }
    fun removeDeviceChangeObserver(o: DeviceChangeObserver) { deviceObservers.remove(o) }

    private fun peers() = meetings[meetingId].orEmpty().filter { it !== this }

    private fun av(block: AudioVideoObserver.() -> Unit) = main.post { avObservers.toList().forEach(block) }
    private fun rt(block: RealtimeObserver.() -> Unit) = main.post { realtimeObservers.toList().forEach(block) }
    private fun tiles(block: VideoTileObserver.() -> Unit) = main.post { tileObservers.toList().forEach(block) }

    /** Joins the meeting (or reconnects after drop()) and reports who is there. */
    fun start() {
        if (joined && !dropped) return
        val reconnecting = dropped
        dropped = false
        av { onAudioSessionStartedConnecting(reconnecting) }
        if (!joined) {
            joined = true
            meetings.getOrPut(meetingId) { ArrayList() }.add(this)
            audio.registerAudioDeviceCallback(deviceCallback, main)
            logger.info("AudioVideoFacade", "joined $meetingId as ${self.attendeeId}")
        }
        av { onAudioSessionStarted(reconnecting) }
        val others = peers().filter { !it.dropped }
        val present = (others.map { it.self } + self).toTypedArray()
        rt { onAttendeesJoined(present) }
        others.filter { it.muted }.map { it.self }.toTypedArray().takeIf { it.isNotEmpty() }?.let { m ->
            rt { onAttendeesMuted(m); onVolumeChanged(m.map { VolumeUpdate(it, VolumeLevel.Muted) }.toTypedArray()) }
        }
        others.filter { it.localTile >= 0 }.map { RemoteVideoSource(it.self.attendeeId) }.takeIf { it.isNotEmpty() }?.let { s ->
            av { onRemoteVideoSourceAvailable(s) }
        }
        for (p in others) {
            p.rt { onAttendeesJoined(arrayOf(self)) }
            if (localTile >= 0) p.av { onRemoteVideoSourceAvailable(listOf(RemoteVideoSource(self.attendeeId))) }
        }
    }

    /** Leaves the meeting and gives the audio mode back (normal, speaker off). */
    fun stop() {
        if (!joined) return
        stopLocalVideo()
        stopRemoteVideo()
        audio.mode = AudioManager.MODE_NORMAL
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = false
        joined = false
        dropped = false
        meetings[meetingId]?.remove(this)
        audio.unregisterAudioDeviceCallback(deviceCallback)
        for (p in peers()) p.rt { onAttendeesLeft(arrayOf(self)) }
        av { onAudioSessionStopped(MeetingSessionStatus()) }
    }

    /** The network is lost: the others see this attendee dropped; start() reconnects. */
    internal fun drop() {
        if (!joined || dropped) return
        dropped = true
        for (p in peers()) p.rt { onAttendeesDropped(arrayOf(self)) }
        av { onAudioSessionDropped() }
    }

    fun realtimeLocalMute(): Boolean = setMuted(true)

    fun realtimeLocalUnmute(): Boolean = setMuted(false)

    private fun setMuted(on: Boolean): Boolean {
        if (!joined) return false
        muted = on
        val who = arrayOf(self)
        val level = arrayOf(VolumeUpdate(self, if (on) VolumeLevel.Muted else VolumeLevel.NotSpeaking))
        for (f in peers() + this) f.rt {
            if (on) onAttendeesMuted(who) else onAttendeesUnmuted(who)
            onVolumeChanged(level)
        }
        return true
    }

    fun startLocalVideo() {
        if (!joined || localTile >= 0) return
        localTile = nextTile++
        val state = VideoTileState(localTile, self.attendeeId, true)
        tiles { onVideoTileAdded(state) }
        for (p in peers()) p.av { onRemoteVideoSourceAvailable(listOf(RemoteVideoSource(self.attendeeId))) }
    }

    fun stopLocalVideo() {
        if (localTile < 0) return
        val state = VideoTileState(localTile, self.attendeeId, true)
        localTile = -1
        tiles { onVideoTileRemoved(state) }
        for (p in peers()) {
            p.av { onRemoteVideoSourceUnavailable(listOf(RemoteVideoSource(self.attendeeId))) }
            p.removeRemoteTile(self.attendeeId)
        }
    }

    /**
     * Only flips a flag and touches no camera, unlike the Chime SDK, which switches capture
     * between the front and back cameras.
     */
    fun switchCamera() { frontCamera = !frontCamera }

    /**
     * Only sets the flag checked by updateVideoSourceSubscriptions. No remote video is received,
     * unlike the SDK, which starts receiving remote video.
     */
    fun startRemoteVideo() { remoteVideo = true }

    fun stopRemoteVideo() {
        remoteVideo = false
        remoteTiles.keys.toList().forEach { removeRemoteTile(it) }
    }

    /** A subscribed source whose attendee sends video becomes a remote tile. */
    fun updateVideoSourceSubscriptions(
        addedOrUpdated: Map<RemoteVideoSource, VideoSubscriptionConfiguration>,
        removed: Array<RemoteVideoSource>,
    ) {
        for (s in removed) removeRemoteTile(s.attendeeId)
        if (!remoteVideo) return
        for (s in addedOrUpdated.keys) {
            val id = s.attendeeId
            if (remoteTiles.containsKey(id) || peers().none { it.self.attendeeId == id && it.localTile >= 0 }) continue
            val state = VideoTileState(nextTile++, id, false)
            remoteTiles[id] = state.tileId
            tiles { onVideoTileAdded(state) }
        }
    }

    private fun removeRemoteTile(attendeeId: String) {
        val tile = remoteTiles.remove(attendeeId) ?: return
        val state = VideoTileState(tile, attendeeId, false)
        tiles { onVideoTileRemoved(state) }
    }

    /**
     * Only remembers which view belongs to which tile and draws nothing, unlike the SDK, which
     * renders the tile's video frames into the bound view.
     */
    fun bindVideoView(videoView: VideoRenderView, tileId: Int) {
        bound.entries.removeAll { it.value === videoView }
        bound[tileId] = videoView
    }

    fun unbindVideoView(tileId: Int) { bound.remove(tileId) }

    /** The handset and the speaker, plus the headsets AudioManager reports. */
    fun listAudioDevices(): List<MediaDevice> {
        val list = arrayListOf(
            MediaDevice("Handset", MediaDeviceType.AUDIO_HANDSET),
            MediaDevice("Speaker", MediaDeviceType.AUDIO_BUILTIN_SPEAKER),
        )
        for (d in audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            val type = when (d.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> MediaDeviceType.AUDIO_WIRED_HEADSET
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> MediaDeviceType.AUDIO_BLUETOOTH
                AudioDeviceInfo.TYPE_USB_HEADSET -> MediaDeviceType.AUDIO_USB_HEADSET
                else -> continue
            }
            list.add(MediaDevice(d.productName?.toString() ?: "", type))
        }
        return list
    }

    fun chooseAudioDevice(mediaDevice: MediaDevice) {
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = mediaDevice.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER
        @Suppress("DEPRECATION")
        if (mediaDevice.type == MediaDeviceType.AUDIO_BLUETOOTH) audio.startBluetoothSco() else audio.stopBluetoothSco()
    }

    private fun devicesChanged() {
        val list = listAudioDevices()
        deviceObservers.toList().forEach { it.onAudioDeviceChanged(list) }
    }
}
