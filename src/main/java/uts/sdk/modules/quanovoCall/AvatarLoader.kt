/*
 * Downloads avatar images on a new thread and shrinks them to at most 320px on the long side. It
 * caches up to 24 entries by URL and hands each image to the callback on the main thread. A cache
 * hit is delivered at once, on the caller's thread. Failed downloads and URLs that do not start
 * with http never call back, and errors thrown by the callback are swallowed.
 */
package uts.sdk.modules.quanovoCall

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL

internal object AvatarLoader {
  /**
   * LruCache counts entries here, since sizeOf is not overridden, so the 24th distinct URL evicts
   * the least recently used bitmap.
   */
  private val cache = LruCache<String, Bitmap>(24);
  private val main = Handler(Looper.getMainLooper());

  fun load(url: String, done: (Bitmap) -> Unit): Unit {
    if (!url.startsWith("http")) return;
    val hit = cache.get(url);
    if (hit !== null) {
      try { done(hit); } catch (e: Throwable) { }
      return;
    }
    Thread {
      var conn: HttpURLConnection? = null;
      try {
        conn = URL(url).openConnection() as HttpURLConnection;
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        val input = conn.getInputStream();
        val raw = input.use { BitmapFactory.decodeStream(it) };
        conn.disconnect();
        if (raw !== null) {
          var bmp = raw;
          // 长边超过 320px 时等比缩小
          if (raw.getWidth() > 320 || raw.getHeight() > 320) {
            // For example, a 640x480 image gives a ratio of 0.5 and becomes 320x240. Math.max(1,
            // ...) keeps a very thin image from scaling to zero pixels.
            val ratio = 320f / Math.max(raw.getWidth(), raw.getHeight());
            bmp = Bitmap.createScaledBitmap(
              raw,
              Math.max(1, (raw.getWidth() * ratio).toInt()),
              Math.max(1, (raw.getHeight() * ratio).toInt()),
              true
            );
          }
          cache.put(url, bmp);
          main.post {
            try { done(bmp); } catch (e: Throwable) { }
          };
        }
      } catch (e: Throwable) { conn?.disconnect(); }
    }.start();
  }
}
