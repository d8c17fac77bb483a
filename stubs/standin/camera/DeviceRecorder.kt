// Stand-in for the device's camera, its video recorder (the media service behind MediaRecorder):
// while it records it writes the output file at the set bit rates, one frame's share each frame
// at the set frame rate, and at stop it gives the media metadata of that file: the video size,
// the rotation set by setOrientationHint and the duration recorded. There is no encoder: the bytes
// are zeros, not an mp4 that a player could play.
package standin.camera

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class DeviceRecorder : ShadowMediaRecorder() {
  private val handler = Handler(Looper.getMainLooper())
  private var rotation = 0
  private var out: FileOutputStream? = null
  private var started = 0L
  private var frames = 0L
  private val frame = object : Runnable {
    override fun run() {
      write()
      handler.postDelayed(this, 1000L / videoFrameRate.coerceAtLeast(1))
    }
  }

  /** The parameters MediaRecorder passes down; setOrientationHint's is the rotation. */
  @Implementation
  protected fun setParameter(parameter: String) {
    val (key, value) = parameter.split('=', limit = 2)
    if (key == "video-param-rotation-angle-degrees") rotation = value.toInt()
  }

  @Implementation
  override fun start() {
    super.start()
    out = FileOutputStream(outputPath)
    started = SystemClock.uptimeMillis()
    frames = 0
    handler.post(frame)
  }

  @Implementation
  override fun stop() {
    super.stop()
    val ms = SystemClock.uptimeMillis() - started
    finishFile()
    val path = outputPath
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$videoWidth")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$videoHeight")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$rotation")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
  }

  @Implementation
  override fun release() {
    finishFile()
    super.release()
  }

  private fun finishFile() {
    handler.removeCallbacks(frame)
    if (out == null) return
    write()
    out?.close()
    out = null
  }

  /** The frames due since start, each (video + audio bit rate) / 8 / frame rate bytes. */
  private fun write() {
    val o = out ?: return
    val rate = videoFrameRate.coerceAtLeast(1)
    val due = (SystemClock.uptimeMillis() - started) * rate / 1000 + 1
    val bytes = ByteArray(((videoEncodingBitRate.toLong() + audioEncodingBitRate) / 8 / rate).toInt())
    while (frames < due) { o.write(bytes); frames++ }
  }
}
