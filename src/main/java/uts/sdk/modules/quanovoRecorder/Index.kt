/*
 * Exposes the recorder and proximity features to JS. Each ByJs wrapper turns a UTSCallback into a
 * Kotlin string callback, and the plain functions fetch the current uni activity before handing
 * off to RNRecorder or RNProximity. With no activity, the callback gets one JSON error string at
 * once and nothing starts; the recorder error is marked fatal and the proximity one is not.
 */
package uts.sdk.modules.quanovoRecorder

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun quanovoRecorderVersion(): Number = 1

fun quanovoRecordStart(input: String, callback: (String) -> Unit) {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        callback("""{"event":"error","code":"unavailable","message":"录音暂不可用","fatal":true}""")
        return
    }
    RNRecorder.start(act, input) { out -> callback(out) }
}

/**
 * Commands need no activity and go straight to RNRecorder.
 */
fun quanovoRecordCommand(input: String) { RNRecorder.command(input) }

fun quanovoProximity(input: String, callback: (String) -> Unit) {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        callback("""{"event":"error","code":"unavailable","message":"距离传感器暂不可用","fatal":false}""")
        return
    }
    RNProximity.toggle(act, input) { out -> callback(out) }
}

fun quanovoRecorderVersionByJs(): Number {
    return quanovoRecorderVersion()
}

fun quanovoRecordStartByJs(input: String, callback: UTSCallback) {
    // JS 回调包装成 Kotlin 函数后缓存在 fnJS 中复用
    quanovoRecordStart(input, if (callback.fnJS != null) {
        callback.fnJS as (event: String) -> Unit
    } else {
        // A wrapper is built only on first use and forwards each event string to the UTSCallback.
        callback.fnJS = fun(event: String) { callback(event) }
        callback.fnJS as (event: String) -> Unit
    })
}

fun quanovoRecordCommandByJs(input: String) {
    quanovoRecordCommand(input)
}

fun quanovoProximityByJs(input: String, callback: UTSCallback) {
    // JS 回调包装成 Kotlin 函数后缓存在 fnJS 中复用
    quanovoProximity(input, if (callback.fnJS != null) {
        callback.fnJS as (event: String) -> Unit
    } else {
        callback.fnJS = fun(event: String) { callback(event) }
        callback.fnJS as (event: String) -> Unit
    })
}
