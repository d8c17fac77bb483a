/*
 * Caches downloaded bytes as files in a folder under the temp directory. Files are keyed by a
 * URL-like string with signature query parameters removed, so a re-signed link maps to the same
 * file. fetch calls read first; on a miss it downloads over HttpURLConnection and passes any
 * non-empty body to write, which stages it in a .part file and then renames it. read refreshes a
 * file's mtime on every hit, and prune uses that mtime as the recency order when it trims the
 * folder.
 */
package uts.sdk.modules.quanovoChat

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object DiskImages {
    /**
     * Resolved and created on first access; the fixed path is used only when the java.io.tmpdir
     * property is null.
     */
    private val dir: File by lazy {
        val dir = File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp", "rn-img")
        dir.mkdirs()
        dir
    }
    /**
     * Set by the first write in the process and never cleared, so prune runs at most once per
     * process lifetime.
     */
    @Volatile private var pruned = false

    // 用于稳定目录命名 cacheKey 的签名参数名单
    private val signed = setOf("expires","signature","key-pair-id","policy",
        "ossaccesskeyid","x-amz-signature","x-amz-date","x-amz-credential",
        "x-amz-security-token","x-amz-expires")

    /** 去掉时间戳签名参数,得到稳定 key(同一文件重签后命中同一缓存)*/
    fun stableKey(key: String): String {
        // Only the query is filtered, and names are compared case-insensitively, so
        // "a.jpg?Expires=1&w=2" becomes "a.jpg?w=2"; a query left empty also drops the '?'.
        val q = key.indexOf('?')
        if (q < 0) return key
        val rest = key.substring(q + 1).split('&')
            .filter { it.isNotEmpty() && !signed.contains(it.substringBefore('=').lowercase()) }
        return key.substring(0, q) + if (rest.isEmpty()) "" else "?" + rest.joinToString("&")
    }

    private fun file(key: String): File {
        val s = stableKey(key)
        var h = -0x340d631b7bdddcdbL                 // FNV-1a 64
        for (b in s.toByteArray()) { h = h xor (b.toLong() and 0xff); h *= 0x100000001b3L }
        // The name is the hex hash plus the stable key's length, for example "<hex>-12" for a
        // 12-character key.
        return File(dir, java.lang.Long.toHexString(h) + "-" + s.length)
    }

    /** 读本地缓存(命中刷新 mtime 作 LRU)*/
    fun read(key: String): ByteArray? = try {
        val f = file(key)
        // Zero-length files count as misses, and any thrown error also returns null.
        if (f.isFile && f.length() > 0) { f.setLastModified(System.currentTimeMillis()); f.readBytes() }
        else null
    } catch (_: Throwable) { null }

    /** 写本地缓存(先写 .part 再改名;首次写入时触发一次淘汰)*/
    fun write(key: String, bytes: ByteArray) {
        try {
            val f = file(key); val tmp = File(dir, f.name + ".part")
            tmp.writeBytes(bytes); tmp.renameTo(f)
        } catch (_: Throwable) {}
        // Runs even when the write above failed.
        if (!pruned) { pruned = true; prune() }
    }

    // prune:超 300M 按 mtime 升序删到 200M(写入时只触发一次/生命周期)
    private fun prune() {
        val files = dir.listFiles() ?: return
        var total = 0L; for (f in files) total += f.length()
        if (total <= 300L * 1024 * 1024) return
        // Oldest mtime first, meaning least recently read or written, because read refreshes
        // mtime.
        val sorted = files.sortedBy { it.lastModified() }
        val target = 200L * 1024 * 1024
        for (f in sorted) {
            if (total <= target) break
            total -= f.length(); f.delete()
        }
    }

    /** 读盘优先 → 未命中走网络并回写(在调用方线程执行,务必放 IO 线程)
     * @param url 实际请求地址 @param key 缓存 key
     */
    @Throws(IOException::class)
    fun fetch(url: String, key: String = url, readTimeout: Int = 15_000): ByteArray {
        // A hit returns without any network access; key may differ from url, so a signed url can
        // be stored under a stable key.
        read(key)?.let { return it }
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = readTimeout
        try {
            val code = conn.responseCode
            // Status 400 and above fails with IllegalStateException, not IOException; an empty
            // body is returned but not cached, which matches read treating empty files as misses.
            if (code >= 400) throw IllegalStateException("http $code")
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isNotEmpty()) write(key, bytes)
            return bytes
        } finally { conn.disconnect() }
    }
}
