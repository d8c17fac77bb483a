// Stand-in for the device's media store: the `media` provider over rows of images and videos, each
// backed by a file, as MediaStore serves them to an app allowed to read media. A video added with
// `addVideo` is also made known to the device's media framework (Robolectric's shadows): its track
// to MediaExtractor, its length, size and first frame to MediaMetadataRetriever, its length to
// MediaPlayer, so it can be shown, played, trimmed and sent.
package standin.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video.VideoColumns
import java.io.File
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class FakeMedia : ContentProvider() {
    class Row(val id: Long, val video: Boolean, val mime: String, val dateSec: Long, val file: File,
              val w: Int, val h: Int, val bucket: String, val durationMs: Long = 0, val orientation: Int = 0)

    companion object {
        val rows = ArrayList<Row>()

        /** A video of [seconds] s in [color], w×h, AVC: its file holds one 1 KB sample a second, which its track serves. */
        fun addVideo(ctx: Context, id: Long, dateSec: Long, file: File, w: Int, h: Int, seconds: Int, color: Int, bucket: String): Row {
            file.writeBytes(ByteArray(seconds * 1024) { (it / 1024).toByte() })
            val ms = seconds * 1000L
            val src = DataSource.toDataSource(ctx, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id))
            val track = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply { setLong(MediaFormat.KEY_DURATION, ms * 1000) }
            ShadowMediaExtractor.addTrack(src, track, file.readBytes())
            ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
            ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, w.toString())
            ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, h.toString())
            ShadowMediaMetadataRetriever.addFrame(src, 0L, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
            ShadowMediaPlayer.addMediaInfo(src, ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
            return Row(id, true, "video/mp4", dateSec, file, w, h, bucket, ms).also { rows += it }
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(MediaColumns._ID)
        val c = MatrixCursor(cols)
        val video = uri.pathSegments.contains("video")
        for (r in rows.filter { it.video == video }.sortedByDescending { it.dateSec }) {
            c.addRow(cols.map { col ->
                when (col) {
                    MediaColumns._ID -> r.id
                    MediaColumns.MIME_TYPE -> r.mime
                    MediaColumns.DATE_ADDED -> r.dateSec
                    MediaColumns.DATE_TAKEN -> 0L
                    MediaColumns.SIZE -> r.file.length()
                    MediaColumns.WIDTH -> r.w
                    MediaColumns.HEIGHT -> r.h
                    MediaColumns.BUCKET_ID -> r.bucket.lowercase()
                    MediaColumns.BUCKET_DISPLAY_NAME -> r.bucket
                    MediaColumns.DISPLAY_NAME -> r.file.name
                    MediaColumns.ORIENTATION -> r.orientation
                    VideoColumns.DURATION -> r.durationMs
                    else -> null
                }
            }.toTypedArray())
        }
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment!!.toLong()
        val video = uri.pathSegments.contains("video")
        val r = rows.first { it.id == id && it.video == video }
        return ParcelFileDescriptor.open(r.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = 0
}
