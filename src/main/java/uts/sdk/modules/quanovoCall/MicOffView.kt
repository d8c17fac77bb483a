package uts.sdk.modules.quanovoCall

import android.content.Context
import android.graphics.Color
import android.view.View

// 静音角标：红色的 mic_off 图标。
@Suppress("FunctionName")
fun MicOffView(context: Context): View = CallGlyph(context).apply {
	kind = "mic_off"
	color = Color.rgb(230, 72, 66)
}
