/*
 * Copies one picked image or video into the export folder and describes the result as a JSON
 * object. export chooses the image or the video path. Each path does one of three things: reuse an
 * already edited file, copy the source bytes unchanged, or (images only, when the type has no
 * known extension) decode and re-encode to JPEG. item then builds the JSON from the final file.
 * Width and height come first from the file itself and then from the PMedia fields as a fallback,
 * and any failure returns null.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONObject

object Exporter {

    /**
     * The stamp joins the current millisecond time with index, such as "<millis>_3", so items
     * exported together in the same millisecond still get distinct file names.
     */
    fun export(ctx: Context, m: PMedia, dir: File, index: Int): JSONObject? {
        val stamp = System.currentTimeMillis().toString() + "_" + index
        return if (m.isVideo) exportVideo(ctx, m, dir, stamp) else exportImage(ctx, m, dir, stamp)
    }

    /**
     * Size is read from disk when this is called, so f must already be fully written. Non-positive
     * width, height or duration are written as 0.
     */
    private fun item(type: String, f: File, w: Int, h: Int, durationMs: Long, edited: Boolean): JSONObject {
        val o = JSONObject()
        o.put("type", type)
        o.put("path", f.absolutePath)
        o.put("name", f.name)
        o.put("width", if (w > 0) w else 0)
        o.put("height", if (h > 0) h else 0)
        o.put("size", f.length())
        if (type == "video") {
            o.put("duration", if (durationMs > 0) durationMs else 0L)
        }
        o.put("edited", edited)
        return o
    }

    private fun exportImage(ctx: Context, m: PMedia, dir: File, stamp: String): JSONObject? {
        // 编辑过：直接使用已导出的文件
        if (m.editedPath != null) {
            val f = File(m.editedPath!!)
            // A missing or empty edited file fails the whole item instead of falling back to the
            // source.
            if (!f.exists() || f.length() <= 0L) return null
            var w = m.editedWidth
            var h = m.editedHeight
            // Stored edited sizes are only trusted when both are positive; otherwise a bounds-only
            // header read is used, and item clamps any failed result to 0.
            if (w <= 0 || h <= 0) {
                val o = BitmapFactory.Options()
                o.inJustDecodeBounds = true
                BitmapFactory.decodeFile(m.editedPath, o)
                w = o.outWidth
                h = o.outHeight
            }
            return item("image", f, w, h, 0L, true)
        }

        // 原图路径：优先直接拷贝原始文件，不发生任何重编码，画质 100% 无损
        val ob = BitmapFactory.Options()
        // A bounds-only decode of the source stream gives the real encoded MIME type and size
        // without allocating pixels. Errors are swallowed, so m.mime is used when the stream can't
        // be read.
        ob.inJustDecodeBounds = true
        try {
            val isB = ctx.contentResolver.openInputStream(m.uri)
            if (isB != null) {
                try { BitmapFactory.decodeStream(isB, null, ob) } finally { try { isB.close() } catch (_: Throwable) {} }
            }
        } catch (_: Throwable) {}
        val srcMime = ob.outMimeType ?: m.mime

        val mime = srcMime.lowercase(Locale.US)
        // Only these four types are copied byte for byte. Any other type, for example
        // "image/heic", yields an empty ext and falls through to the re-encode path below.
        val ext = when {
            mime.contains("jpeg") || mime.contains("jpg") -> ".jpg"
            mime.contains("png") -> ".png"
            mime.contains("gif") -> ".gif"
            mime.contains("webp") -> ".webp"
            else -> ""
        }
        if (ext.length > 0) {
            val out = File(dir, "IMG_" + stamp + ext)
            if (!copy(ctx, m.uri, out)) return null
            var w = ob.outWidth
            var h = ob.outHeight
            // Dimensions fall back in order: the source header, then the header of the copied
            // file, then m.width and m.height.
            if (w <= 0 || h <= 0) {
                val o2 = BitmapFactory.Options()
                o2.inJustDecodeBounds = true
                BitmapFactory.decodeFile(out.absolutePath, o2)
                w = o2.outWidth
                h = o2.outHeight
            }
            if (w <= 0 || h <= 0) {
                w = m.width
                h = m.height
            }
            // JPEG 按 EXIF 方向（无方向时用采集的方向兜底）决定是否交换宽高；其他格式原样记录
            val deg = if (ext == ".jpg") jpegDegrees(out, m) else 0
            // A 90 or 270 degree orientation swaps the reported sizes, so a 4000x3000 file tagged
            // 90 reports 3000x4000. The pixels themselves are not rotated.
            if ((deg % 180) != 0) { val t = w; w = h; h = t }
            return item("image", out, w, h, 0L, false)
        }

        // 其他格式（如 heic/heif）：按方向解码（最大 8192），再重编码为 jpg(q=92)
        val bmp = Img.decodeUri(ctx, m.uri, Img.orientation(ctx, m), 8192, 24_000_000L) ?: return null
        val out = File(dir, "IMG_" + stamp + ".jpg")
        // The size is read here because the finally block below recycles the bitmap.
        val fw = bmp.width
        val fh = bmp.height
        // If writing throws, out is deleted and null is returned, and the finally block still
        // recycles the bitmap.
        val okSave = try {
            FileOutputStream(out).use { os -> bmp.compress(Bitmap.CompressFormat.JPEG, 92, os) }
        } catch (t: Throwable) {
            out.delete()
            return null
        } finally {
            try { bmp.recycle() } catch (_: Throwable) {}
        }
        // compress returning false, or an empty file on disk, both count as failure.
        if (!okSave || out.length() <= 0L) {
            try { out.delete() } catch (_: Throwable) {}
            return null
        }
        return item("image", out, fw, fh, 0L, false)
    }

    // 真实旋转角度：取原始拷贝文件自带的 EXIF Orientation；返回 0 时再退回采集元数据的角度
    private fun jpegDegrees(f: File, m: PMedia): Int {
        try {
            val ei = ExifInterface(f.absolutePath)
            val o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val d = Img.exifToDeg(o)
            if (d != 0) return d
        } catch (_: Throwable) {}
        // This folds any angle into 0..359, so -90 becomes 270.
        return ((m.orientation % 360) + 360) % 360
    }

    private fun exportVideo(ctx: Context, m: PMedia, dir: File, stamp: String): JSONObject? {
        val out: File
        // For an edited video, the returned path is the edited file itself, not a copy inside dir.
        val edited = m.editedPath != null
        if (edited) {
            // 已编辑：直接使用导出的文件
            out = File(m.editedPath!!)
            if (!out.exists() || out.length() <= 0L) return null
        } else {
            // 未编辑：直接文件拷贝，原始时长/分辨率/画质/音轨全部原样保留
            val mime = m.mime.lowercase(Locale.US)
            val nl = m.name.lowercase(Locale.US)
            // The extension comes from the MIME type or the file name. Anything unmatched is saved
            // as .mp4 without checking the container.
            val ext = when {
                mime.contains("quicktime") || nl.endsWith(".mov") -> ".mov"
                mime.contains("3gpp") || nl.endsWith(".3gp") -> ".3gp"
                mime.contains("matroska") || nl.endsWith(".mkv") -> ".mkv"
                mime.contains("webm") || nl.endsWith(".webm") -> ".webm"
                else -> ".mp4"
            }
            out = File(dir, "VID_" + stamp + ext)
            if (!copy(ctx, m.uri, out)) return null
        }
        // Entries 0, 1 and 2 of meta are used as width, height and duration. Non-positive values
        // fall back to the PMedia fields, using the edited ones for edited videos.
        val meta = VideoTrimmer.meta(out.absolutePath)
        var w = meta[0].toInt()
        var h = meta[1].toInt()
        if (w <= 0 || h <= 0) {
            w = if (edited) m.editedWidth else m.width
            h = if (edited) m.editedHeight else m.height
        }
        var dur = meta[2]
        if (dur <= 0L) dur = m.effectiveDuration()
        return item("video", out, w, h, dur, edited)
    }

    /**
     * Streams the data in 256 KB chunks and returns true only if f ends up non-empty. An empty
     * result or any exception deletes f. A null input stream returns false before f is opened.
     */
    fun copy(ctx: Context, uri: Uri, f: File): Boolean {
        return try {
            val `is` = ctx.contentResolver.openInputStream(uri) ?: return false
            try {
                FileOutputStream(f).use { os ->
                    val buf = ByteArray(256 * 1024)
                    var n = `is`.read(buf)
                    while (n >= 0) {
                        os.write(buf, 0, n)
                        n = `is`.read(buf)
                    }
                }
            } finally {
                try { `is`.close() } catch (_: Throwable) {}
            }
            if (f.length() <= 0L) { f.delete(); false } else true
        } catch (t: Throwable) {
            try { f.delete() } catch (_: Throwable) {}
            false
        }
    }
}
