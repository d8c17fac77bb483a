/*
 * Entry points for the module: openQuanovoCamera picks a host activity and hands the JSON input to
 * RNCamera.open, relaying its result string unchanged. The ByJs variants adapt a UTSCallback to
 * that callback or return the version number.
 */
package uts.sdk.modules.quanovoCamera

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// 相机界面 openQuanovoCamera(input, callback)：结果以 JSON 字符串回调。
// 无可用 Activity 时回 UNAVAILABLE；未授予相机权限时回 PERMISSION。

/** 打开相机；input 为 JSON，可含 maxDuration 与 dir。 */
fun openQuanovoCamera(input: String, callback: (result: String) -> Unit) {
  val activity = UTSAndroid.uniActivity
  if (activity == null) {
    callback("{\"ok\":false,\"code\":\"UNAVAILABLE\",\"message\":\"相机暂不可用\"}")
    return
  }
  RNCamera.open(RNCamera.host(activity), input, { result ->
    callback(result)
  })
}

fun quanovoCameraVersion(): Number {
  return 1
}

@Suppress("UNCHECKED_CAST")
fun openQuanovoCameraByJs(input: String, callback: UTSCallback) {
  // fnJS is created on the first call and reused on later calls.
  if (callback.fnJS == null) {
    callback.fnJS = { result: String ->
      callback.invoke(result)
    }
  }
  openQuanovoCamera(input, callback.fnJS as (result: String) -> Unit)
}

fun quanovoCameraVersionByJs(): Number {
  return quanovoCameraVersion()
}
