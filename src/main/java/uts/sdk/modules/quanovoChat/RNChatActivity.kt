package uts.sdk.modules.quanovoChat

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle

/** 会话页宿主 Activity：取走 RNChat 待启动的参数与回调，承载 ChatScreen。 */
class RNChatActivity : Activity() {
  private var screen: ChatScreen? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val options = RNChat.pendingOptions; val callback = RNChat.pendingCallback
    RNChat.pendingOptions = null; RNChat.pendingCallback = null
    if (options == null || callback == null) { finish(); return }
    window.setWindowAnimations(0)
    // 恢复时用宿主截图垫底，滑入/滑出时露出原页面
    RNChat.resumeSnapshot?.let { window.setBackgroundDrawable(BitmapDrawable(resources, it)) }
    RNChat.resumeSnapshot = null
    val s = ChatScreen(this, options, callback)
    setContentView(s.root)
    screen = s
    RNChat.screen = s
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() { screen?.back() ?: super.onBackPressed() }

  override fun onDestroy() {
    if (RNChat.screen === screen) RNChat.screen = null
    super.onDestroy()
  }
}
