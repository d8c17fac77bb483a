package uts.sdk.modules.quanovoCall

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** 接通 / 挂断提示音：通话音频流上的短音，不阻塞调用方。 */
object RNCallTone {
  private val main = Handler(Looper.getMainLooper())

  fun connected() = beep(ToneGenerator.TONE_PROP_ACK, 200)

  fun ended() = beep(ToneGenerator.TONE_PROP_PROMPT, 300)

  private fun beep(tone: Int, ms: Int) {
    try {
      val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
      generator.startTone(tone, ms)
      main.postDelayed({ try { generator.release() } catch (_: Throwable) {} }, ms + 100L)
    } catch (_: Throwable) {}
  }
}
