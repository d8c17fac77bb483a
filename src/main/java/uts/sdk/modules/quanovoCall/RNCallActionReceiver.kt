package uts.sdk.modules.quanovoCall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 来电通知的「拒绝」按钮。 */
class RNCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != RNCallSystem.ACTION_DECLINE) return
    val callNo = intent.getStringExtra(RNCallSystem.EXTRA_CALL) ?: return
    RNCallSystem.declined(context, callNo)
  }
}
