package uts.sdk.modules.quanovoCall

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/** 铃声：来电卡片的来电铃声、1:1 呼出等待时的回铃音，循环播放直到 stop()。 */
object RNCallRing {
  internal var player: MediaPlayer? = null

  fun ring(context: Context) = play(context, R.raw.quanovo_ring, AudioAttributes.USAGE_NOTIFICATION_RINGTONE)

  fun ringback(context: Context) = play(context, R.raw.quanovo_ringback, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)

  private fun play(context: Context, res: Int, usage: Int) {
    stop()
    try {
      val attributes = AudioAttributes.Builder().setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      val p = MediaPlayer.create(context, res, attributes, 0) ?: return
      p.isLooping = true
      p.start()
      player = p
    } catch (_: Throwable) {}
  }

  fun stop() {
    val p = player ?: return
    player = null
    try { p.stop(); p.release() } catch (_: Throwable) {}
  }
}
