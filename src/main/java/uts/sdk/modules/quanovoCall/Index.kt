/*
 * Top-level entry points fetch the current activity or application context from UTSAndroid. They
 * forward join, leave, command and incoming-call requests to RNCall and RNCallSystem, and events
 * come back as strings to a callback. The ByJs variants wrap a UTSCallback in a Kotlin function
 * and then delegate to the plain functions.
 */
package uts.sdk.modules.quanovoCall

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun quanovoCallJoin(input: String, callback: (String) -> Unit) {
  val activity = UTSAndroid.uniActivity
  // Without an activity, the caller gets a single error event as a JSON string and RNCall is never
  // reached.
  if (activity == null) {
    callback("{\"event\":\"error\",\"message\":\"通话暂不可用\"}")
    return
  }
  RNCall.join(activity, input) { event -> callback(event) }
}

fun quanovoCallLeave() {
  RNCall.leave()
}

fun quanovoCallCommand(input: String) {
  RNCall.command(input)
}

fun quanovoCallVersion(): Number {
  return 4
}

// 来电系统层
fun quanovoCallIncoming(input: String) {
  // With no application context this returns silently and nothing reaches RNCallSystem.
  val context = UTSAndroid.appContext ?: return
  RNCallSystem.incoming(context, input)
}

fun quanovoCallDismissIncoming(callNo: String) {
  val context = UTSAndroid.appContext
  RNCallSystem.dismiss(context, callNo)
}

// 检查锁屏全屏弹窗能力
fun quanovoCallCheckFullScreen(): String {
  val context = UTSAndroid.appContext
  return RNCallSystem.checkFullScreen(context)
}

// 跳转系统页开启全屏通知权限
fun quanovoCallOpenFullScreenSettings() {
  val context = UTSAndroid.appContext
  val activity = UTSAndroid.uniActivity
  RNCallSystem.openFullScreenSettings(context, activity)
}

// 注册来电系统回调
fun quanovoCallRegisterSystem(callback: (String) -> Unit) {
  // Without a context the callback is never registered, while a null activity is still passed on.
  val context = UTSAndroid.appContext ?: return
  val activity = UTSAndroid.uniActivity
  RNCallSystem.register(context, activity) { event -> callback(event) }
}

fun quanovoCallJoinByJs(input: String, callback: UTSCallback) {
  // The lambda is built once per UTSCallback and kept in fnJS, so repeated calls with the same
  // callback pass the same function instance.
  if (callback.fnJS == null) {
    val fn: (String) -> Unit = { event -> callback.invoke(event) }
    callback.fnJS = fn
  }
  @Suppress("UNCHECKED_CAST")
  quanovoCallJoin(input, callback.fnJS as (String) -> Unit)
}

fun quanovoCallLeaveByJs() {
  quanovoCallLeave()
}

fun quanovoCallCommandByJs(input: String) {
  quanovoCallCommand(input)
}

fun quanovoCallVersionByJs(): Number {
  return quanovoCallVersion()
}

fun quanovoCallIncomingByJs(input: String) {
  quanovoCallIncoming(input)
}

fun quanovoCallDismissIncomingByJs(callNo: String) {
  quanovoCallDismissIncoming(callNo)
}

fun quanovoCallCheckFullScreenByJs(): String {
  return quanovoCallCheckFullScreen()
}

fun quanovoCallOpenFullScreenSettingsByJs() {
  quanovoCallOpenFullScreenSettings()
}

fun quanovoCallRegisterSystemByJs(callback: UTSCallback) {
  // Same caching as the join wrapper: the first call stores the lambda in fnJS and later calls
  // reuse it.
  if (callback.fnJS == null) {
    val fn: (String) -> Unit = { event -> callback.invoke(event) }
    callback.fnJS = fn
  }
  @Suppress("UNCHECKED_CAST")
  quanovoCallRegisterSystem(callback.fnJS as (String) -> Unit)
}
