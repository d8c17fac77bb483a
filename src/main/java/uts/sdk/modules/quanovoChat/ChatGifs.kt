/*
 * Stores GIF bytes on disk per key and shows them as looping animations. put writes the file and
 * records it in a concurrent map. drawable decodes that file on API 28 and up. show falls back to
 * the given bitmap when drawable returns null.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** GIF 缓存与动画渲染：动图字节落盘后，用 ImageDecoder+AnimatedImageDrawable 动播；API<28 或非动图时回退为传入的静态图。 */
object ChatGifs {
	private val dir: File by lazy {
		// The JVM temp directory is used, with a fixed path if the property is unset.
		val d = File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp", "rn-gif")
		d.mkdirs()
		d
	}
	private val files = ConcurrentHashMap<String, File>()

	/**
	 * Only the first three signature bytes are checked, and the array must have more than six
	 * bytes.
	 */
	fun isGif(b: ByteArray): Boolean =
		b.size > 6 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte()

	fun put(key: String, b: ByteArray) {
		if (!isGif(b) || files.containsKey(key)) return
		runCatching {
			val f = File(dir, Integer.toHexString(key.hashCode()) + "-" + b.size + ".gif")
			if (!f.exists()) {
				// Writing to a .part file and then renaming means a partly written file never has
				// the .gif name that cleanup and lookup use.
				val tmp = File(dir, f.name + ".part")
				tmp.writeBytes(b)
				tmp.renameTo(f)
			}
			files[key] = f
			dir.listFiles()?.filter { it.name.endsWith(".gif") }?.let { all ->
				if (all.size > 120) {
					all.sortedBy { it.lastModified() }.take(all.size - 120).forEach { f2 ->
						if (!files.values.contains(f2)) f2.delete()
					}
				}
			}
		}
	}

	fun drawable(key: String): Drawable? {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
		val f = files[key]?.takeIf { it.exists() } ?: return null
		return runCatching {
			val d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(f))
			// A decode that is not animated yields null, so show uses the static bitmap.
			val anim = d as? AnimatedImageDrawable
			if (anim != null) {
				anim.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
				anim.start()
			}
			anim
		}.getOrNull()
	}

	fun show(iv: ImageView, key: String, bmp: Bitmap?) {
		val d = drawable(key)
		if (d != null) {
			iv.setImageDrawable(d)
			return
		}
		if (bmp != null) iv.setImageBitmap(bmp)
	}
}
