// Stand-in for the Amazon Chime SDK's TextureRenderView: a plain View (see
// session/DefaultMeetingSession.kt).
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video.gl

import android.content.Context
import android.view.View
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType

class TextureRenderView(context: Context) : View(context), VideoRenderView {
    override var mirror = false
    override var scalingType = VideoScalingType.AspectFit
    override fun release() {}
}
