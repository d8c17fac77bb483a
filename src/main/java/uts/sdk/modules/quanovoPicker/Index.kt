package uts.sdk.modules.quanovoPicker

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// ---- uni-app JS entry points -----------------------------

/** Opens the picker; the result is passed to [callback] as a JSON string. */
fun openQuanovoPicker(input: String, callback: (String) -> Unit) {
    // Without an activity the callback gets a failure result at once and nothing opens.
    val act = UTSAndroid.getUniActivity() ?: run {
        callback("""{"ok":false,"code":"UNAVAILABLE","message":"相册暂不可用"}""")
        return
    }
    RNPicker.open(RNPicker.host(act), input) { json -> callback(json) }
}

fun quanovoPickerVersion(): Number = 3

/** Compresses a video on the device; results are passed to [callback] as JSON strings. */
fun quanovoCompressVideo(input: String, callback: (String) -> Unit) {
    val act = UTSAndroid.getUniActivity() ?: run { callback("""{"type":"done","ok":false,"message":"视频处理暂不可用"}"""); return }
    RNVideoCompress.start(act, input) { json -> callback(json) }
}

/**
 * The wrapper lambda is stored in fnJS so later calls with the same callback reuse it.
 */
fun openQuanovoPickerByJs(input: String, callback: UTSCallback) { openQuanovoPicker(input, (if (callback.fnJS != null) callback.fnJS else { callback.fnJS = { result: String -> callback.invoke(result) }; callback.fnJS }) as (result: String) -> Unit) }
fun quanovoPickerVersionByJs(): Number = quanovoPickerVersion()
fun quanovoCompressVideoByJs(input: String, callback: UTSCallback) { quanovoCompressVideo(input, (if (callback.fnJS != null) callback.fnJS else { callback.fnJS = { result: String -> callback.invoke(result) }; callback.fnJS }) as (result: String) -> Unit) }
