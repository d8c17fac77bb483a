package uts.sdk.modules.quanovoPicker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video.VideoColumns
import java.io.File

/** The host's media store for the tests: rows of images and videos, each backed by a file. */
class FakeMedia : ContentProvider() {
    class Row(val id: Long, val video: Boolean, val mime: String, val dateSec: Long, val file: File,
              val w: Int, val h: Int, val bucket: String, val durationMs: Long = 0, val orientation: Int = 0)

    companion object { val rows = ArrayList<Row>() }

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
