/*
 * Describes one gallery image or video with its stored metadata, and carries mutable overrides
 * that are set once the item has been edited. While `editedPath` is non-null, the effective
 * getters and isLong prefer the edited values, and `thumbKey` changes whenever `editVersion` is
 * bumped.
 */
package uts.sdk.modules.quanovoPicker

import android.net.Uri
import java.util.Locale

class PMedia(
	val id: Long, val uri: Uri, val isVideo: Boolean, val mime: String,
	val date: Long, val duration: Long, val size: Long, val width: Int, val height: Int,
	val orientation: Int, val bucketId: String, val bucketName: String, val name: String
) {
	/**
	 * The prefix keeps an image and a video with the same id apart, for example "i42" versus
	 * "v42".
	 */
	val key = (if (isVideo) "v" else "i") + id
	var editedPath: String? = null
	var editedDuration = 0L
	var editedSize = 0L
	var editedWidth = 0
	var editedHeight = 0
	var editVersion = 0
	// Trim range for the current edited file.
	var trimStart = 0L
	var trimEnd = 0L
	// Stickers placed on the video timeline, kept per clip.
	internal var videoStickers: ArrayList<Sticker>? = null
	fun isGif(): Boolean = mime.lowercase(Locale.US).contains("gif")
	fun isLong(): Boolean {
		if (isVideo || isGif()) return false
		val w = if (editedPath != null && editedWidth > 0) editedWidth else width
		val h = if (editedPath != null && editedHeight > 0) editedHeight else height
		if (w <= 0 || h <= 0) return false
		// For example, 1000x3500 is long because 3500 > 3000, but 1000x3000 is not, since the
		// ratio must exceed 3.
		return w > h * 3 || h > w * 3
	}
	/**
	 * Only videos take the edited duration; an edited image still reports `duration`.
	 */
	fun effectiveDuration(): Long = if (isVideo && editedPath != null) editedDuration else duration
	fun effectiveSize(): Long = if (editedPath != null) editedSize else size
	fun thumbKey(): String = key + "_" + editVersion
}
