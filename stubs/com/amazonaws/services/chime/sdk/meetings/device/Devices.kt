// Stand-in for the Amazon Chime SDK's audio device types (see session/DefaultMeetingSession.kt).
package com.amazonaws.services.chime.sdk.meetings.device

enum class MediaDeviceType {
    AUDIO_BLUETOOTH, AUDIO_WIRED_HEADSET, AUDIO_USB_HEADSET, AUDIO_BUILTIN_SPEAKER, AUDIO_HANDSET, OTHER
}

data class MediaDevice(val label: String, val type: MediaDeviceType)

interface DeviceChangeObserver {
    fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>)
}
