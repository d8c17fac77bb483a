/*
 * Entry points for the script side to start and stop native touch observation for pinch zoom, plus
 * a version number. Start returns false when there is no current activity, and otherwise returns
 * what RNVideoZoom.start returns. The ByJs variants wrap a UTSCallback as a String function,
 * reusing its fnJS if one is already set.
 */
package uts.sdk.modules.quanovoVideoZoom

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * uni-app Android 上下文捏合缩放原生观察。
 *
 * 该插件通过当前 Activity 的 Window.Callback 旁路观察真实 MotionEvent，
 * 原事件仍交给原有的 Callback 继续派发。
 */
fun startVideoZoomTouches(callback: (result: String) -> Unit): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) return false
	return RNVideoZoom.start(activity) { jsonText ->
		callback(jsonText)
	}
}

fun stopVideoZoomTouches() {
	RNVideoZoom.stop()
}

fun videoZoomTouchVersion(): Number {
	return 1
}

// 供 JS 侧调用：把 UTSCallback 包装为函数后启动观察。
fun startVideoZoomTouchesByJs(callback: UTSCallback): Boolean {
	val fnJS: Any?
	if (callback.fnJS != null) {
		fnJS = callback.fnJS
	} else {
		callback.fnJS = fun(data: String) {
			callback.invoke(data)
		}
		fnJS = callback.fnJS
	}
	@Suppress("UNCHECKED_CAST")
	return startVideoZoomTouches(fnJS as (String) -> Unit)
}

fun stopVideoZoomTouchesByJs() {
	stopVideoZoomTouches()
}

fun videoZoomTouchVersionByJs(): Number {
	return videoZoomTouchVersion()
}
