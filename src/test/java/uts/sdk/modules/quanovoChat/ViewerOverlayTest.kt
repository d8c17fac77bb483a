/*
 * Shows ChatViewer with one live item and taps its "◎ 实况" pill by dispatching a down and an up to
 * the overlay at the pill's centre. The test expects the live action and an overlay that is still
 * attached. The 600 ms idles let the delayed work after show, after the tap and after close run.
 */
package uts.sdk.modules.quanovoChat

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import io.dcloud.host.HostActivity
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewerOverlayTest {
  @Test fun tapOnLivePillReportsLiveAndKeepsTheViewer() {
    val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val actions = ArrayList<String>()
    ChatViewer.show(host, JSONArray("""[{"id":"p1","url":"","live":true,"width":400,"height":300}]"""), 0, null) { a, _ -> actions += a }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    val overlay = host.window.decorView.find<ViewerOverlay>().single()
    val pill = overlay.find<TextView>().single { it.text == "◎ 实况" }
    val x = pill.left + pill.width / 2f; val y = pill.top + pill.height / 2f
    val t = SystemClock.uptimeMillis()
    // Both events share the down time t, with the up coming 40 ms later.
    for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, a, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    assertTrue("live" in actions)
    assertTrue(overlay.isAttachedToWindow)
    ChatViewer.close(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
  }
}
