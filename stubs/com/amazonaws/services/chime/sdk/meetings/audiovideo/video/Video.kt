// Stand-in for the Amazon Chime SDK's video types (see session/DefaultMeetingSession.kt). A render
// view is a plain View: nothing is decoded or drawn into it.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.view.View

enum class VideoScalingType { AspectFill, AspectFit }

enum class VideoPriority { Lowest, Low, Medium, High, Highest }

enum class VideoResolution { Low, Medium, High }

data class VideoSubscriptionConfiguration(val priority: VideoPriority, val targetResolution: VideoResolution)

class RemoteVideoSource(val attendeeId: String)

data class VideoTileState(val tileId: Int, val attendeeId: String, val isLocalTile: Boolean)

interface VideoTileObserver {
    fun onVideoTileAdded(tileState: VideoTileState)
    fun onVideoTileRemoved(tileState: VideoTileState)
}

interface VideoRenderView {
    var mirror: Boolean
    var scalingType: VideoScalingType
    fun release()
}

class DefaultVideoRenderView(context: Context) : View(context), VideoRenderView {
    override var mirror = false
    override var scalingType = VideoScalingType.AspectFit
    override fun release() {}
}
