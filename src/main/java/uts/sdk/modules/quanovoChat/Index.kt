/*
 * Top-level module functions that bridge to RNChatList and RNChat. Each open call gets the current
 * uni activity and forwards input and callback; each command call forwards the activity and input.
 * The ByJs variants turn a UTSCallback into a Kotlin function stored on fnJS, then call the
 * matching plain function.
 */
package uts.sdk.modules.quanovoChat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/*
 * UTS 模块入口：导出版本号 + 列表/会话两端 open/command；ByJs 版本供 JS 侧调用。
 */
// 绑定版本号
fun quanovoChatVersion(): Number = 5

fun quanovoChatListOpen(input: String, callback: (String) -> Unit) {
    // With no activity this reports an error event, as quanovoChatOpen does.
    val activity = UTSAndroid.getUniActivity()
        ?: return callback("""{"event":"error","message":"unavailable"}""")
    RNChatList.open(activity, input) { result -> callback(result) }
}

fun quanovoChatListCommand(input: String) {
    // The activity lookup is passed on as is, null included.
    RNChatList.command(UTSAndroid.getUniActivity(), input)
}

fun quanovoChatOpen(input: String, callback: (String) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
        ?: return callback("""{"event":"error","message":"unavailable"}""")
    RNChat.open(activity, input) { result -> callback(result) }
}

fun quanovoChatCommand(input: String) {
    RNChat.command(UTSAndroid.getUniActivity(), input)
}

fun quanovoChatVersionByJs(): Number {
    return quanovoChatVersion()
}

fun quanovoChatListOpenByJs(input: String, callback: UTSCallback) {
    // 复用已有的 JS 回调包装，没有则创建一次
    if (callback.fnJS == null) {
        // Storing the wrapper on the callback lets later calls with the same callback reuse it
        // instead of wrapping it again.
        callback.fnJS = { event: String -> callback.invoke(event) }
    }
    @Suppress("UNCHECKED_CAST")
    quanovoChatListOpen(input, callback.fnJS as (event: String) -> Unit)
}

fun quanovoChatListCommandByJs(input: String) {
    quanovoChatListCommand(input)
}

fun quanovoChatOpenByJs(input: String, callback: UTSCallback) {
    // 复用已有的 JS 回调包装，没有则创建一次
    if (callback.fnJS == null) {
        callback.fnJS = { event: String -> callback.invoke(event) }
    }
    @Suppress("UNCHECKED_CAST")
    quanovoChatOpen(input, callback.fnJS as (event: String) -> Unit)
}

fun quanovoChatCommandByJs(input: String) {
    quanovoChatCommand(input)
}
