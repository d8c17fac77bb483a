/*
 * Opens a camera overlay on the UI thread after checking the camera permission and reading
 * options. The current field is the shared state: it is set before show and cleared by the
 * overlay's result callback, or when show throws. While it is set, further open calls report BUSY.
 * Failures detected here are sent as JSON built by fail.
 */
package uts.sdk.modules.quanovoCamera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.json.JSONObject

// 相机入口：检查权限、解析参数，并保证同一时刻只打开一个相机层。
object RNCamera {
  private var current: CameraOverlay? = null

  // 优先使用 quanovoChat 模块的顶层 Activity（反射获取，模块可能不存在），否则用 fallback。
  @JvmStatic
  fun host(fallback: Activity): Activity {
    // Any reflection failure, such as a missing class or method, or a finishing activity, falls
    // back to the given activity.
    return try {
      val chatClass = Class.forName("uts.sdk.modules.quanovoChat.RNChat")
      val activity = chatClass.getMethod("topActivity").invoke(null) as? Activity
      if (activity != null && !activity.isFinishing) activity else fallback
    } catch (error: Throwable) {
      fallback
    }
  }

  fun open(activity: Activity, input: String, callback: (String) -> Unit) {
    activity.runOnUiThread {
      if (current != null) {
        callback(fail("BUSY", "相机已打开"))
        return@runOnUiThread
      }
      val granted = { permission: String ->
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
      }
      if (!granted(Manifest.permission.CAMERA)) {
        callback(fail("PERMISSION", "相机权限未开启"))
        return@runOnUiThread
      }
      var maxDuration = 15
      var dir: String
      // Malformed input keeps maxDuration at 15 and leaves dir empty. A parsed value is then
      // clamped, so 1 becomes 3 and 1000 becomes 600.
      try {
        val opts = JSONObject(input)
        maxDuration = opts.optInt("maxDuration", 15)
        dir = opts.optString("dir", "")
      } catch (error: Exception) {
        dir = ""
      }
      // 时长限制在 3..600 秒；无录音权限时由相机层自行处理
      val overlay = CameraOverlay(
        activity,
        maxDuration.coerceIn(3, 600),
        granted(Manifest.permission.RECORD_AUDIO),
        dir,
      ) { result: String ->
        current = null
        callback(result)
      }
      // It is assigned before show, so a throw from show can clear it again below.
      current = overlay
      try {
        overlay.show()
      } catch (error: Exception) {
        current = null
        callback(fail("ERROR", error.message ?: "相机打开失败"))
      }
    }
  }

  fun fail(code: String, message: String): String {
    return JSONObject().put("ok", false).put("code", code).put("message", message).toString()
  }
}
