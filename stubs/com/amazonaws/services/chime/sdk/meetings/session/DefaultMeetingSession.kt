// Stand-in for the Amazon Chime SDK (software.aws.chimesdk, which no registry here serves): the
// meeting session types quanovoCall uses, with only the members it calls. No media, network or
// rendering. DefaultMeetingSession joins the meeting named by the configuration's MeetingId in an
// in-process roster (audiovideo/AudioVideoFacade.kt), so sessions of one process with the same
// MeetingId see each other's joins, leaves, drops, mutes and local video.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

data class MediaPlacement(
    val audioFallbackUrl: String,
    val audioHostUrl: String,
    val signalingUrl: String,
    val turnControlUrl: String,
    val eventIngestionUrl: String? = null,
)

class MeetingFeatures

data class Meeting(
    val externalMeetingId: String?,
    val mediaPlacement: MediaPlacement,
    val mediaRegion: String,
    val meetingId: String,
    val meetingFeatures: MeetingFeatures = MeetingFeatures(),
)

data class CreateMeetingResponse(val meeting: Meeting)

data class Attendee(val attendeeId: String, val externalUserId: String, val joinToken: String)

data class CreateAttendeeResponse(val attendee: Attendee)

class MeetingSessionConfiguration(
    val createMeetingResponse: CreateMeetingResponse,
    val createAttendeeResponse: CreateAttendeeResponse,
)

class MeetingSessionStatus

class DefaultMeetingSession(
    val configuration: MeetingSessionConfiguration,
    val logger: Logger,
    val context: Context,
) {
    val audioVideo = AudioVideoFacade(configuration, logger, context)
}
