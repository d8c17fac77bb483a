/*
 * Answers every biometric request at once with a not-ok UNAVAILABLE JSON string, whatever the
 * method and input. The JS entry point adapts its callback into a Kotlin function.
 */
package uts.sdk.modules.quanovoBiometricIos

import io.dcloud.uts.UTSCallback

// 此平台不支持生物识别，始终回调 UNAVAILABLE
fun invokeBiometric(method: String, input: String, callback: (result: String) -> Unit): Unit {
  callback("{\"ok\":false,\"code\":\"UNAVAILABLE\"}");
}

fun invokeBiometricByJs(method: String, input: String, callback: UTSCallback): Unit {
  if (callback.fnJS == null) {
    // The wrapper is built only on the first call and kept on fnJS, so later calls reuse the same
    // function.
    callback.fnJS = { result: String -> callback.invoke(result) };
  }
  invokeBiometric(method, input, callback.fnJS as (result: String) -> Unit);
}
