/*
 * Decodes images and video frames under a size and pixel cap and applies their orientation.
 * decodeUri reads only the bounds first, picks a power-of-two sample with sampleFor, decodes and
 * then rotates, falling back to ImageDecoder on API 28 and above. decodeFile follows the same
 * capped path without rotation, and videoFrame grabs a frame and shrinks it with scaleDown. rotate
 * and scaleDown recycle their input whenever they return a new bitmap, so callers must use only
 * the returned one.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.util.Locale
import kotlin.math.max

/** Capped image decoding and bitmap transforms. */
internal object Img {
    /**
     * Maps any degree value into 0..359, e.g. -90 gives 270 and 450 gives 90.
     */
    private fun norm(d: Int): Int = (((d % 360) + 360) % 360)

    fun orientation(ctx: Context, m: PMedia): Int {
        if (m.isVideo) return 0
        // A stored nonzero orientation wins, and EXIF is read only when it is 0.
        if (m.orientation != 0) return norm(m.orientation)
        val lm = m.mime.lowercase(Locale.US)
        // Reading EXIF from a stream with this ExifInterface class needs API 24.
        val exifFriendly = Build.VERSION.SDK_INT >= 24 &&
            (lm.contains("jpeg") || lm.contains("jpg") || lm.contains("heic") || lm.contains("heif") || lm.contains("webp"))
        if (exifFriendly) {
            try {
                val ins = ctx.contentResolver.openInputStream(m.uri) ?: return 0
                try {
                    val tag = ExifInterface(ins)
                    return exifToDeg(tag.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
                } finally {
                    try { ins.close() } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        }
        return 0
    }

    /** Power-of-two inSampleSize keeping long edge ≤ maxSide and pixel count safe. */
    fun sampleFor(w: Int, h: Int, maxSide: Int, maxPixels: Long): Int {
        if (w <= 0 || h <= 0) return 1
        var s = 1
        // Example: 4000x3000 with maxSide 2048 and maxPixels 4,000,000 fails at s=1, then at s=2
        // gives 2000x1500, which is 3,000,000 pixels, so 2 is returned. The Long product avoids
        // Int overflow.
        while (w / s > maxSide || h / s > maxSide || (w / s.toLong()) * (h / s.toLong()) > maxPixels) s *= 2
        return s
    }

    fun rotate(b: Bitmap, deg: Int): Bitmap {
        if (norm(deg) == 0) return b
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        val out = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
        // createBitmap can return the input itself, so the input is recycled only when a new
        // bitmap was made.
        if (out !== b) b.recycle()
        return out
    }

    fun decodeUri(ctx: Context, uri: Uri, orientation: Int, maxSide: Int, maxPixels: Long): Bitmap? {
        val cr = ctx.contentResolver
        try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val bin = cr.openInputStream(uri)
            if (bin != null) {
                try {
                    // With inJustDecodeBounds, only outWidth and outHeight are filled and no
                    // pixels are allocated. The stream is consumed here, so a second one is opened
                    // for the real decode.
                    BitmapFactory.decodeStream(bin, null, opt)
                } finally {
                    try { bin.close() } catch (_: Throwable) {}
                }
            }
            if (opt.outWidth > 0 && opt.outHeight > 0) {
                val ain = BitmapFactory.Options().apply {
                    inSampleSize = sampleFor(opt.outWidth, opt.outHeight, maxSide, maxPixels)
                }
                val ins = cr.openInputStream(uri)
                val b = if (ins != null) {
                    try {
                        BitmapFactory.decodeStream(ins, null, ain)
                    } finally {
                        try { ins.close() } catch (_: Throwable) {}
                    }
                } else null
                if (b != null) return rotate(b, orientation)
            }
        } catch (_: Throwable) {}
        // Fallback (maxSide still caps the decoded pixels).
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                val src = ImageDecoder.createSource(cr, uri)
                return ImageDecoder.decodeBitmap(src) { d, info, _ ->
                    d.setTargetSampleSize(sampleFor(info.size.width, info.size.height, maxSide, maxPixels))
                    // A software allocator gives a bitmap whose pixels can be read and
                    // transformed.
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } catch (_: Throwable) {}
        }
        return null
    }

    fun decodeFile(path: String, maxSide: Int, maxPixels: Long): Bitmap? {
        try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opt)
            // Zero bounds mean the file could not be decoded, so null is returned.
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
                inSampleSize = sampleFor(opt.outWidth, opt.outHeight, maxSide, maxPixels)
            })
        } catch (_: Throwable) { return null }
    }

    /** Downscale so the long edge ≤ maxSide. */
    fun scaleDown(b: Bitmap, maxSide: Int): Bitmap {
        val longSide = max(b.width, b.height)
        if (longSide <= maxSide || longSide <= 0) return b
        // Example: 4000x3000 with maxSide 1000 gives r = 0.25, so the result is 1000x750. max(1,
        // …) keeps very thin images at least 1 pixel wide.
        val r = maxSide.toFloat() / longSide
        val w = Math.max(1, (b.width * r).toInt())
        val h = Math.max(1, (b.height * r).toInt())
        val out = Bitmap.createScaledBitmap(b, w, h, true)
        if (out !== b) b.recycle()
        return out
    }

    fun videoFrame(ctx: Context, uri: Uri?, path: String?, timeUs: Long, maxSide: Int): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            // A file path is preferred; the uri is used only when path is null.
            if (path != null) mmr.setDataSource(path) else mmr.setDataSource(ctx, uri)
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, so the frame's time can differ
            // from timeUs.
            val f = mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            scaleDown(f, maxSide)
        } catch (_: Throwable) { null } finally {
            // The retriever is released on every path, including a null frame or a thrown error.
            runCatching { mmr.release() }
        }
    }

    /**
     * Any other EXIF value, such as the flipped or transposed ones, maps to 0.
     */
    fun exifToDeg(o: Int) = when (o) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90; ExifInterface.ORIENTATION_ROTATE_180 -> 180; ExifInterface.ORIENTATION_ROTATE_270 -> 270; else -> 0
    }
}
