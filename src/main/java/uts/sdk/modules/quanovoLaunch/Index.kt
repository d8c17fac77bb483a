/*
 * Exposes the launch-screen module to script. Storing the configuration, signalling readiness and
 * listening for debug URLs all delegate to RNLaunch. Each ByJs variant forwards to its plain
 * counterpart.
 */
package uts.sdk.modules.quanovoLaunch

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/** 配置 { theme:'light'|'ink'|'black', style } */
public fun quanovoLaunchConfig(input: String) {
  // When no application context is available, this returns silently and the configuration is
  // dropped instead of stored.
  val ctx = UTSAndroid.getAppContext() ?: return
  RNLaunch.config(ctx, input)
}

/** JS 确认应用页已就绪 */
public fun quanovoLaunchReady() { RNLaunch.ready() }

/** 仅调试包注册广播接收器；生产包收不到命令 */
public fun quanovoDevListen(callback: (url: String) -> Unit) { RNLaunch.devListen { s -> callback(s) } }

public fun quanovoLaunchVersion(): Number = 1

/** JS 端入口 */
public fun quanovoLaunchConfigByJs(input: String) { quanovoLaunchConfig(input) }

public fun quanovoLaunchReadyByJs() { quanovoLaunchReady() }

/** 复用回调上已有的函数对象，没有则包装一个 */
public fun quanovoDevListenByJs(callback: UTSCallback) {
  val fn = callback.fnJS ?: run {
    callback.fnJS = fun(url: String) { callback.invoke(url) }
    callback.fnJS
  }
  @Suppress("UNCHECKED_CAST")
  quanovoDevListen(fn as (url: String) -> Unit)
}

public fun quanovoLaunchVersionByJs(): Number = quanovoLaunchVersion()
