/*
 * Parses the JSON input on the caller's thread, then re-encodes on a new background thread into an
 * app cache directory and reports through cb on the UI thread. A missing path, encoder failure,
 * empty output or any thrown error each end with one done message carrying ok false.
 */
package uts.sdk.modules.quanovoPicker

import android.app.Activity
import android.net.Uri
import java.io.File
import org.json.JSONObject

/**
 * 视频压缩：输入 {"path", "maxSide"?, "bitrate"?}，经 VideoOverlayEncoder 重新编码为 AVC mp4。
 * 回调依次收到 {"type":"progress","progress":0..1}，最后一条 {"type":"done","ok":…}。
 */
object RNVideoCompress {
    fun start(activity: Activity, input: String, cb: (String) -> Unit) {
        // Every message reaches cb on the UI thread as a JSON string; exceptions thrown by cb are
        // swallowed.
        val post = { o: JSONObject -> activity.runOnUiThread { try { cb(o.toString()) } catch (_: Throwable) {} } }
        val fail = { msg: String -> post(JSONObject().put("type", "done").put("ok", false).put("message", msg)) }
        // Unparseable input becomes an empty object and then fails on the missing path.
        val j = try { JSONObject(input) } catch (_: Throwable) { JSONObject() }
        val path = j.optString("path", "").trim()
        if (path.isEmpty()) { fail("缺少视频路径"); return }
        // Plain paths become file uris; content and file uris are used as given.
        val uri = if (path.startsWith("content://") || path.startsWith("file://")) Uri.parse(path) else Uri.fromFile(File(path))
        val maxSide = j.optInt("maxSide", 1280)
        val bitrate = j.optInt("bitrate", 2_500_000)
        val ctx = activity.applicationContext
        Thread {
            try {
                val dir = File(activity.externalCacheDir ?: activity.cacheDir, "quanovo-compress")
                dir.mkdirs()
                val out = File(dir, "VC_" + System.currentTimeMillis() + ".mp4")
                // The third value from displayInfo is passed to the encoder as the rotation.
                val rot = VideoOverlayEncoder.displayInfo(ctx, uri)[2]
                var last = -1
                val ok = VideoOverlayEncoder.encode(ctx, uri, out, 0L, 0L, rot, { _, _ -> null }, { p ->
                    val pct = Math.round(p * 100f)
                    // Sent only when the rounded percent changes, so at most 101 messages: 0.126
                    // gives 13 and progress 0.13.
                    if (pct != last) { last = pct; post(JSONObject().put("type", "progress").put("progress", pct / 100.0)) }
                }, maxSide, bitrate) { false }
                if (!ok || !out.exists() || out.length() <= 0L) { fail("视频压缩失败"); return@Thread }
                val meta = VideoTrimmer.meta(out.absolutePath)
                // Width, height and duration are the first three values VideoTrimmer.meta returns
                // for the output.
                post(JSONObject().put("type", "done").put("ok", true).put("path", out.absolutePath).put("size", out.length())
                    .put("width", meta[0]).put("height", meta[1]).put("duration", meta[2]))
            } catch (t: Throwable) {
                fail(t.message ?: "视频压缩失败")
            }
        }.start()
    }
}
