// Stand-in for the Amazon Chime SDK's RealtimeObserver (see session/DefaultMeetingSession.kt).
package com.amazonaws.services.chime.sdk.meetings.realtime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate

interface RealtimeObserver {
    fun onVolumeChanged(volumeUpdates: Array<out VolumeUpdate>)
    fun onSignalStrengthChanged(signalUpdates: Array<out SignalUpdate>)
    fun onAttendeesJoined(attendeeInfo: Array<out AttendeeInfo>)
    fun onAttendeesLeft(attendeeInfo: Array<out AttendeeInfo>)
    fun onAttendeesDropped(attendeeInfo: Array<out AttendeeInfo>)
    fun onAttendeesMuted(attendeeInfo: Array<out AttendeeInfo>)
    fun onAttendeesUnmuted(attendeeInfo: Array<out AttendeeInfo>)
}
