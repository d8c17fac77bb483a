package uts.sdk.modules.quanovoCall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** 通话中的前台服务：保持麦克风（视频时还有摄像头）在后台可用，并显示「通话中」常驻通知。 */
class RNCallService : Service() {
  companion object {
    const val CHANNEL = "quanovo_call_ongoing"
    const val NOTIFICATION_ID = 19999
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val video = intent?.getBooleanExtra("video", false) ?: false
    try {
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      val builder = if (Build.VERSION.SDK_INT >= 26) {
        if (manager.getNotificationChannel(CHANNEL) == null) {
          manager.createNotificationChannel(NotificationChannel(CHANNEL, "通话中", NotificationManager.IMPORTANCE_LOW))
        }
        Notification.Builder(this, CHANNEL)
      } else {
        @Suppress("DEPRECATION") Notification.Builder(this)
      }
      builder.setSmallIcon(applicationInfo.icon)
        .setContentTitle(if (video) "视频通话中" else "语音通话中")
        .setContentText("点击返回通话")
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
      packageManager.getLaunchIntentForPackage(packageName)?.let {
        builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE))
      }
      if (Build.VERSION.SDK_INT >= 30) {
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (video) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        startForeground(NOTIFICATION_ID, builder.build(), types)
      } else {
        startForeground(NOTIFICATION_ID, builder.build())
      }
    } catch (_: Throwable) {}
    return START_NOT_STICKY
  }
}
