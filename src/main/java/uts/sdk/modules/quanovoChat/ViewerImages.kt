/*
 * Turns an image url into a bitmap that is handed back on the main thread. load serves cached,
 * file and http urls and merges callers waiting on the same url, while download streams one http
 * url itself, with progress and a cancel hook. Both read bytes on the two-thread pool and pass
 * them to decode, which picks a power-of-two sample size from the screen box and applies the EXIF
 * rotation. Results enter the shared LRU cache, keyed by the url string, only from main-thread
 * posts.
 */
package uts.sdk.modules.quanovoChat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Image loading for the viewer: bounded memory cache, background decode on a
// small worker pool, coalescing of concurrent requests for the same url and
// EXIF-aware rotation.
internal object ViewerImages {
    /**
     * size is counted in bitmap bytes through sizeOf, capped at the smaller of 96 MiB and an
     * eighth of the heap; a 256 MiB heap gives 32 MiB.
     */
    private val cache = object : LruCache<String, Bitmap>(
        Math.min(96 * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * maps a url to the callbacks of a decode in flight; it is read and written in load and in its
     * main-thread post with no lock, so calls to load need to come from the main thread.
     */
    private val waiting = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

    fun cached(url: String): Bitmap? = if (url.isEmpty()) null else cache.get(url)
    fun isRemote(url: String) =
        url.lowercase(Locale.ROOT).startsWith("http://") || url.lowercase(Locale.ROOT).startsWith("https://")
    fun isLocal(url: String) = url.startsWith("file://") || url.startsWith("/")

    /**
     * box is twice the screen size, long edge first: a 1080x2400 display gives (4800, 2160).
     */
    private fun boxes(ctx: Context): Pair<Int, Int> {
        val m = ctx.resources.displayMetrics
        return Pair(Math.max(m.widthPixels, m.heightPixels) * 2, Math.min(m.widthPixels, m.heightPixels) * 2)
    }

    // cached file/http bitmap, main-thread callback. decodes in the background;
    // concurrent requests for the same url share one decode.
    fun load(ctx: Context, url: String, done: (Bitmap?) -> Unit) {
        if (url.isEmpty()) { done(null); return }
        cache.get(url)?.let { done(it); return }
        val remote = isRemote(url)
        if (!remote && !isLocal(url)) { done(null); return }
        val pending = waiting[url]
        if (pending != null) { pending.add(done); return }
        waiting[url] = mutableListOf(done)
        val (longEdge, shortEdge) = boxes(ctx)
        pool.execute {
            var bmp: Bitmap? = null
            try {
                val data = if (remote) DiskImages.fetch(url, url, 20000)
                    else File(url.removePrefix("file://")).readBytes()
                bmp = decode(data, longEdge, shortEdge)
            } catch (_: Throwable) {}
            main.post {
                bmp?.let { cache.put(url, it) }
                // the list is removed before the callbacks run, so a callback can start a fresh
                // load of the same url.
                waiting.remove(url)?.forEach { it(bmp) }
            }
        }
    }

    // download with progress. returns cancel; main-thread callbacks, throttled
    // to integer-percent changes.
    fun download(ctx: Context, url: String, progress: (Float) -> Unit, done: (Bitmap?) -> Unit): () -> Unit {
        cache.get(url)?.let { done(it); return {} }
        if (!isRemote(url)) {
            // local urls go through load, so the returned cancel does nothing for them.
            if (isLocal(url)) load(ctx, url, done) else done(null)
            return {}
        }
        val cancelled = AtomicBoolean(false)
        val (longEdge, shortEdge) = boxes(ctx)
        pool.execute {
            var bmp: Bitmap? = null
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 20000
                // error statuses are thrown before the body is read; the catch turns them into a
                // null result.
                if (conn.responseCode >= 400) throw IllegalStateException("http ${conn.responseCode}")
                val total = conn.contentLength
                // presizes the buffer from Content-Length, else 256 KiB; contentLength is -1 when
                // unknown, and then no progress is reported.
                val buf = ByteArrayOutputStream(if (total > 0) total else 256 * 1024)
                val chunk = ByteArray(32 * 1024)
                var read = 0L
                var lastStep = -1
                conn.inputStream.use { stream ->
                    while (true) {
                        // cancel is checked between 32 KiB chunks, so reading stops within one
                        // chunk of the request.
                        if (cancelled.get()) throw IllegalStateException("cancelled")
                        val n = stream.read(chunk)
                        if (n < 0) break
                        buf.write(chunk, 0, n)
                        read += n
                        if (total > 0) {
                            // e.g. 32768 of 200000 bytes gives step 16, posted as 0.16; a post
                            // happens only when the whole percent changes.
                            val step = (read * 100 / total).toInt()
                            if (step != lastStep) { lastStep = step; main.post { if (!cancelled.get()) progress(step / 100f) } }
                        }
                    }
                }
                bmp = decode(buf.toByteArray(), longEdge, shortEdge)
            } catch (_: Throwable) {
            } finally { conn?.disconnect() }
            main.post {
                bmp?.let { cache.put(url, it) }
                // a cancelled download never calls done, though a bitmap decoded before the cancel
                // still enters the cache.
                if (!cancelled.get()) done(bmp)
            }
        }
        return { cancelled.set(true) }
    }

    private fun decode(bytes: ByteArray, longEdge: Int, shortEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // very tall images are sized by their width against the short box edge
        val scale = if (bounds.outHeight > bounds.outWidth * 3)
            Math.min(1.0, shortEdge.toDouble() / bounds.outWidth)
        else
            Math.min(1.0, Math.min(longEdge.toDouble() / Math.max(bounds.outWidth, bounds.outHeight),
                shortEdge.toDouble() / Math.min(bounds.outWidth, bounds.outHeight)))
        var sample = 1
        // largest power of two not above 1/scale: an 8000x6000 photo against (4800, 2160) has
        // scale 0.36 and 1/scale 2.78, so sample is 2.
        while (sample * 2 <= 1.0 / scale) sample *= 2
        // final-dimension cap: keep decodes ≤ ~16M px
        while ((bounds.outWidth.toLong() / sample) * (bounds.outHeight.toLong() / sample) > 16_000_000L)
            sample *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }) ?: return null
        var degrees = 0f
        // reading EXIF from a stream needs API 24, so older devices skip rotation; EXIF errors
        // also leave 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) try {
            degrees = when (ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Throwable) {}
        if (degrees == 0f) return bmp
        val oriented = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
            Matrix().apply { postRotate(degrees) }, true)
        // createBitmap can hand back the source itself, which must then stay unrecycled.
        if (oriented != bmp) bmp.recycle()
        return oriented
    }
}
