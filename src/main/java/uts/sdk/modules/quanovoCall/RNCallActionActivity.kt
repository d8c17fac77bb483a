package uts.sdk.modules.quanovoCall

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** 来电通知的打开 / 接听入口（无界面）：分发事件后把应用启动页带到前台（不带来电 extras），随即结束。 */
class RNCallActionActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    RNCallSystem.handleAction(this, intent)
    try {
      packageManager.getLaunchIntentForPackage(packageName)?.let {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        startActivity(it)
      }
    } catch (_: Throwable) {}
    finish()
  }
}
