package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 网格缩略图加载：内存缓存按 thumbKey()，后台解码（最新请求优先），结果回主线程。
 * 有编辑文件时取编辑文件，否则取内容 uri；视频取首帧。
 */
class ThumbLoader(private val ctx: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val exec = ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, LifoQueue())
    private val cache = object : LruCache<String, Bitmap>(Math.max(8192, (Runtime.getRuntime().maxMemory() / 1024L / 8L).toInt())) {
        override fun sizeOf(key: String, value: Bitmap): Int = Math.max(1, value.byteCount / 1024)
    }
    private val low = LruCache<String, Bitmap>(600)
    private val pending = HashMap<String, ArrayList<(Bitmap?) -> Unit>>()
    @Volatile private var closed = false

    fun cached(m: PMedia): Bitmap? = cache.get(m.thumbKey())?.takeIf { !it.isRecycled }

    fun cachedLow(m: PMedia): Bitmap? = low.get(m.thumbKey())?.takeIf { !it.isRecycled }

    fun load(m: PMedia, px: Int, cb: (Bitmap?) -> Unit) {
        cached(m)?.let { cb(it); return }
        request(m, px, false, cb)
    }

    fun loadLow(m: PMedia, px: Int, cb: (Bitmap?) -> Unit) {
        cachedLow(m)?.let { cb(it); return }
        request(m, Math.max(32, px / 4), true, cb)
    }

    fun prefetch(m: PMedia, px: Int) {
        if (cached(m) == null) request(m, px, false, null)
    }

    fun cancel(m: PMedia, cb: (Bitmap?) -> Unit) {
        pending["H" + m.thumbKey()]?.remove(cb)
    }

    fun close() {
        closed = true
        pending.clear()
        try { exec.shutdownNow() } catch (_: Throwable) {}
        cache.evictAll(); low.evictAll()
    }

    private fun request(m: PMedia, px: Int, isLow: Boolean, cb: ((Bitmap?) -> Unit)?) {
        if (closed) return
        val key = (if (isLow) "L" else "H") + m.thumbKey()
        val waiting = pending[key]
        if (waiting != null) { if (cb != null) waiting.add(cb); return }
        val list = ArrayList<(Bitmap?) -> Unit>()
        if (cb != null) list.add(cb)
        pending[key] = list
        try {
            exec.execute {
                val b = if (closed) null else try { decode(m, px) } catch (_: Throwable) { null }
                main.post {
                    val cbs = pending.remove(key)
                    if (closed) return@post
                    if (b != null) (if (isLow) low else cache).put(m.thumbKey(), b)
                    cbs?.forEach { try { it(b) } catch (_: Throwable) {} }
                }
            }
        } catch (_: Throwable) { pending.remove(key) }
    }

    private fun decode(m: PMedia, px: Int): Bitmap? {
        val ep = m.editedPath
        val side = px * 2
        if (m.isVideo) return Img.videoFrame(ctx, if (ep == null) m.uri else null, ep, 0L, side)
        if (ep != null) return Img.decodeFile(ep, side, side.toLong() * side)
        return Img.decodeUri(ctx, m.uri, Img.orientation(ctx, m), side, side.toLong() * side)
    }
}
