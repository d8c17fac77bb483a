package uts.sdk.modules.quanovoCall

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/** 铃声：来电卡片的来电铃声（ring/stopRing）、1:1 呼出等待时的回铃音（ringback/stop），各用一个播放器，循环播放直到停止。 */
object RNCallRing {
  internal var player: MediaPlayer? = null
  internal var ringer: MediaPlayer? = null

  fun ring(context: Context) { stopRing(); ringer = play(context, R.raw.quanovo_ring, AudioAttributes.USAGE_NOTIFICATION_RINGTONE) }

  fun ringback(context: Context) { stop(); player = play(context, R.raw.quanovo_ringback, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING) }

  private fun play(context: Context, res: Int, usage: Int): MediaPlayer? {
    try {
      val attributes = AudioAttributes.Builder().setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      val p = MediaPlayer.create(context, res, attributes, 0) ?: return null
      p.isLooping = true
      p.start()
      return p
    } catch (_: Throwable) { return null }
  }

  fun stop() { release(player); player = null }

  fun stopRing() { release(ringer); ringer = null }

  private fun release(p: MediaPlayer?) {
    try { p?.stop(); p?.release() } catch (_: Throwable) {}
  }
}
