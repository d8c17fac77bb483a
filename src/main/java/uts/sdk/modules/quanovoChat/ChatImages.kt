/*
 * Loads chat image and video-cover bitmaps through an 8 MiB in-memory LRU, keyed by
 * DiskImages.stableKey or by a key the caller passes. On a miss, load queues the callback in
 * waiting and runs loadImage on a three-thread pool. loadImage reads a local file or fetches
 * remote bytes, downsamples and scales them, and rotates local files by EXIF. Results come back
 * through a main-looper post that caches the bitmap and calls every queued callback, so concurrent
 * requests for one key share a single decode.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max

// 聊天图片加载：内存 LRU 缓存，未命中时从本地文件或网络（DiskImages）取字节解码。
object ChatImages {
    /**
     * The budget is in bytes, since sizeOf reports each bitmap's byteCount; the least recently
     * used entries are evicted once the total passes 8 MiB.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A key stays here from its first miss until the main-looper post removes it; while it is
     * present, later loads for that key only append their callback.
     */
    private val waiting = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

    fun cached(url: String): Bitmap? =
        if (url.isEmpty()) null else cache.get(DiskImages.stableKey(url))

    /**
     * On a cache hit, done is called before load returns; any other accepted request calls it
     * later from the main looper.
     */
    fun load(url: String, side: Int, key: String = DiskImages.stableKey(url), done: (Bitmap?) -> Unit) {
        cache.get(key)?.let { done(it); return }
        val local = url.startsWith("file://") || url.startsWith("/")
        if (!local && !url.startsWith("http")) { done(null); return }
        // 合并：同一张图别处已在抓，只记回调，别开第二次请求。
        waiting[key]?.let { it.add(done); return }
        waiting[key] = mutableListOf(done)
        pool.execute { loadImage(url, local, key, side) }
    }

    /**
     * Every path ends with a main-looper post that drains waiting for key, so callbacks still run,
     * with null, after a failure.
     */
    private fun loadImage(url: String, local: Boolean, key: String, side: Int) {
        var bitmap: Bitmap? = null
        try {
            val path = url.removePrefix("file://")
            // 视频封面：取第一帧，按 side 缩小
            val videoFile = local && Regex("""\.(mp4|mov|m4v|3gp|webm)$""", RegexOption.IGNORE_CASE).containsMatchIn(path)
            if (videoFile) {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(path)
                    mmr.getFrameAtTime(0)?.let { frame ->
                        val scale = minOf(1f, side.toFloat() / minOf(frame.width, frame.height))
                        bitmap = Bitmap.createScaledBitmap(frame,
                            max(1, (frame.width * scale).toInt()),
                            max(1, (frame.height * scale).toInt()), true)
                    }
                } finally { mmr.release() }
                main.post {
                    bitmap?.let { cache.put(key, it) }
                    waiting.remove(key)?.forEach { it(bitmap) }
                }
                return
            }
            val bytes = if (local) File(path).readBytes() else DiskImages.fetch(url, key)
            // 原始字节先交给 ChatGifs 登记，再解码
            ChatGifs.put(key, bytes)
            // 按 2 的幂降采样，短边不低于 side
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Doubles sample while both halved dimensions still reach side: 4000x3000 with side
            // 500 stops at 4, giving roughly 1000x750.
            while (opts.outWidth / (sample * 2) >= side && opts.outHeight / (sample * 2) >= side) sample *= 2
            val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, realOpts)
            if (bitmap == null) android.util.Log.w("RNChatImg", "decode null ${bytes.size} ${url.take(80)}")
            // 降采样后短边仍明显大于 side（缩放比 < 0.8）时，再精确缩到 side
            val bmpBig = bitmap
            if (bmpBig != null) {
                val scale = side.toFloat() / minOf(bmpBig.width, bmpBig.height)
                // In the 1000x750 case, scale is 500/750, about 0.67, so the bitmap is resized to
                // 666x500.
                if (scale < 0.8f) {
                    val small = Bitmap.createScaledBitmap(bmpBig, max(1, (bmpBig.width * scale).toInt()), max(1, (bmpBig.height * scale).toInt()), true)
                    if (small != bmpBig) bmpBig.recycle()
                    bitmap = small
                }
            }
            // EXIF 摆正（仅本地文件）
            if (local && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && bitmap != null) {
                // Read failures count as 0, and any orientation other than the three rotations,
                // mirrored ones included, leaves the bitmap as it is.
                val rot = runCatching {
                    val orientation = android.media.ExifInterface(java.io.ByteArrayInputStream(bytes))
                        .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL)
                    if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90) 90f
                    else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180) 180f
                    else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270) 270f
                    else 0f
                }.getOrDefault(0f)
                if (rot != 0f) {
                    val bmp = bitmap!!
                    val m = android.graphics.Matrix().apply { postRotate(rot) }
                    bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                }
            }
        } catch (e: Throwable) {
            // A Throwable thrown after bitmap was set, for example during rotation, still leads to
            // that earlier bitmap being posted.
            android.util.Log.w("RNChatImg", "load fail ${url.take(80)} ${e}")
        }
        main.post {
            bitmap?.let { cache.put(key, it); it.prepareToDraw() }
            waiting.remove(key)?.forEach { it(bitmap) }
        }
    }
}
