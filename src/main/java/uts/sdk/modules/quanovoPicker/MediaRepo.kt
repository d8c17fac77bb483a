/*
 * Reads images and/or videos from MediaStore according to mode, builds one list sorted newest
 * first, and groups that list into albums. query calls queryTable once for each table the mode
 * needs; both calls append into the same list, and the list is sorted only after both have run.
 * albums takes that sorted list. It emits the combined album first, then a video album (only for
 * mode "all"), then one album per bucket.
 */
package uts.sdk.modules.quanovoPicker

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.util.Locale

/**
 * MediaStore 查询 + 相簿归类。
 */
object MediaRepo {
  /**
   * Fixed ids for the synthetic albums; bucket albums get ids prefixed with "b:", so they never
   * equal these two.
   */
  const val ALL = "__all"
  const val VIDEO = "__video"

  /** 合集名随 mode 变化。 */
  fun allName(mode: String): String = when (mode) {
    "image" -> "所有照片"
    "video" -> "所有视频"
    else -> "图片和视频"
  }

  /** 按 date 降序，同值再以 id 降序。 */
  fun query(ctx: Context, mode: String): ArrayList<PMedia> {
    val out = ArrayList<PMedia>()
    // Mode "image" skips the video table and "video" skips the image table; any other mode value
    // queries both.
    if (mode != "video") queryTable(ctx, isVideo = false, out = out)
    if (mode != "image") queryTable(ctx, isVideo = true, out = out)
    // Each table is only ordered by DATE_ADDED, and date may come from DATE_TAKEN, so the merged
    // list is re-sorted here; e.g. two items with date 1000 and ids 5 and 7 come out as 7, then 5.
    out.sortWith { a, b ->
      if (a.date != b.date) b.date.compareTo(a.date)
      else b.id.compareTo(a.id)
    }
    return out
  }

  private fun queryTable(ctx: Context, isVideo: Boolean, out: ArrayList<PMedia>) {
    val uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val proj = ArrayList<String>()
    proj.add(MediaStore.MediaColumns._ID)
    proj.add(MediaStore.MediaColumns.MIME_TYPE)
    proj.add(MediaStore.MediaColumns.DATE_ADDED)
    proj.add(MediaStore.MediaColumns.DATE_TAKEN)
    proj.add(MediaStore.MediaColumns.SIZE)
    proj.add(MediaStore.MediaColumns.WIDTH)
    proj.add(MediaStore.MediaColumns.HEIGHT)
    proj.add(MediaStore.MediaColumns.BUCKET_ID)
    proj.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
    proj.add(MediaStore.MediaColumns.DISPLAY_NAME)
    // Images always request ORIENTATION; videos request it only on Android Q and later.
    if (!isVideo || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      proj.add(MediaStore.MediaColumns.ORIENTATION)
    }
    if (isVideo) proj.add(MediaStore.Video.VideoColumns.DURATION)

    // contentResolver.query 需要 Array<String>，故将 proj 经 toTypedArray() 转换。
    val c = ctx.contentResolver.query(
      uri, proj.toTypedArray(), null, null,
      MediaStore.MediaColumns.DATE_ADDED + " DESC"
    ) ?: return
    try {
      // getColumnIndex returns -1 for a column absent from the cursor, which is why every read
      // below except the id checks for >= 0.
      val col_id = c.getColumnIndex(MediaStore.MediaColumns._ID)
      val col_mime = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
      val col_added = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
      val col_taken = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
      val col_size = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
      val col_w = c.getColumnIndex(MediaStore.MediaColumns.WIDTH)
      val col_h = c.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
      val col_bid = c.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
      val col_bn = c.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
      val col_name = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
      val col_orient = c.getColumnIndex(MediaStore.MediaColumns.ORIENTATION)
      val col_dur = c.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
      while (c.moveToNext()) {
        val id = c.getLong(col_id)
        val size = if (col_size >= 0) c.getLong(col_size) else 0L
        // A missing size column yields 0, so rows are also skipped when the size column is absent.
        if (size <= 0L) continue // 跳过 0 字节/损坏项
        val name = if (col_name >= 0) (c.getString(col_name) ?: "") else ""
        var mime = if (col_mime >= 0) (c.getString(col_mime) ?: "") else ""
        if (mime.isEmpty()) mime = guessMime(name, isVideo)
        val taken = if (col_taken >= 0) c.getLong(col_taken) else 0L
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so added is scaled to match;
        // e.g. 1700000000 becomes 1700000000000.
        val added = if (col_added >= 0) c.getLong(col_added) * 1000L else 0L
        // The capture time wins when present; otherwise the insertion time is used, or 0 if
        // neither is set.
        val date = if (taken > 0L) taken else added
        val uri_id = ContentUris.withAppendedId(uri, id)
        val duration = if (isVideo && col_dur >= 0) c.getLong(col_dur) else 0L
        val w = if (col_w >= 0) c.getInt(col_w) else 0
        val h = if (col_h >= 0) c.getInt(col_h) else 0
        val orient = if (col_orient >= 0) c.getInt(col_orient) else 0
        val bid = if (col_bid >= 0) (c.getString(col_bid) ?: "") else ""
        val bn = if (col_bn >= 0) (c.getString(col_bn) ?: "") else ""
        out.add(PMedia(id, uri_id, isVideo, mime, date, duration, size, w, h, orient, bid, bn, name))
      }
    } finally {
      // Close failures are swallowed so they cannot replace an exception thrown while reading
      // rows.
      try { c.close() } catch (ignored: Throwable) {}
    }
  }

  /**
   * Guesses from the file extension only, lowercased so ".MOV" matches. Unknown video names fall
   * back to video/mp4 and unknown image names to image/jpeg.
   */
  private fun guessMime(name: String, isVideo: Boolean): String {
    val n = name.lowercase(Locale.US)
    if (isVideo) return if (n.endsWith(".mov")) "video/quicktime" else "video/mp4"
    return when {
      n.endsWith(".png") -> "image/png"
      n.endsWith(".gif") -> "image/gif"
      n.endsWith(".webp") -> "image/webp"
      n.endsWith(".heic") -> "image/heic"
      n.endsWith(".heif") -> "image/heif"
      else -> "image/jpeg"
    }
  }

  /** 相簿归类：第一个永远是"所有…"合集，再按 bucketId 归其余相簿。 */
  fun albums(all: List<PMedia>, mode: String): ArrayList<PAlbum> {
    val out = ArrayList<PAlbum>()
    // The combined album gets its own copy of the list, so adding to it does not change the
    // caller's list.
    out.add(PAlbum(ALL, allName(mode), ArrayList(all)))
    if (mode == "all") {
      val vids = ArrayList<PMedia>()
      for (item in all) if (item.isVideo) vids.add(item)
      // No video album is added when there are no videos.
      if (vids.isNotEmpty()) out.add(PAlbum(VIDEO, "视频", vids))
    }
    // LinkedHashMap keeps buckets in first-seen order; since the input is sorted newest first,
    // bucket albums are ordered by their newest item.
    val buckets = LinkedHashMap<String, PAlbum>()
    for (item in all) {
      var b = buckets[item.bucketId]
      if (b == null) {
        // Items whose bucket id is empty all share the single album with id "b:".
        b = PAlbum("b:${item.bucketId}", bucketLabel(item.bucketName), ArrayList())
        buckets[item.bucketId] = b
      }
      b.items.add(item)
    }
    out.addAll(buckets.values)
    return out
  }

  /** 内置中文名：Camera→相机、Screenshots→截图、Screen recordings/ScreenRecorder→屏幕录制、
   *  空桶名→其他；其余保留原名。 */
  private fun bucketLabel(name: String): String {
    // Matching ignores case, but an unmatched name keeps its original casing.
    val l = name.lowercase(Locale.US)
    return when (l) {
      "camera" -> "相机"
      "screenshots" -> "截图"
      "screen recordings", "screenrecorder" -> "屏幕录制"
      "" -> "其他"
      else -> name
    }
  }
}
