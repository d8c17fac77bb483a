/*
 * Robolectric tests for the touch relay started by startVideoZoomTouchesByJs: they dispatch
 * MotionEvents into the decor view and compare the JSON strings the callback receives. JUnit
 * creates a new instance for each test, so got and seen start empty, and the content view's touch
 * count shows that the window still receives every event.
 */
package uts.sdk.modules.quanovoVideoZoom

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoZoomTest {
    private val got = ArrayList<String>()
    private val cb = object : UTSCallback() { override fun invoke(vararg args: Any?) { got += args[0].toString() } }
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private var seen = 0
    /**
     * The content view counts and consumes each touch. The idle lets the window attach before any
     * touches are dispatched.
     */
    private val content = View(activity).also {
        activity.setContentView(it)
        it.setOnTouchListener { _, _ -> seen++; true }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Stops the relay so that it does not outlive the test.
     */
    @After
    fun stop() = stopVideoZoomTouchesByJs()

    /**
     * Each touch is a single-pointer event; idling afterwards runs any callbacks the relay posted.
     */
    private fun touch(action: Int, x: Float, y: Float, at: Long) {
        val e = MotionEvent.obtain(at, at, action, x, y, 0)
        activity.window.decorView.dispatchTouchEvent(e)
        e.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun relaysTouchesInDpWhileTheWindowStillGetsThem() {
        assertTrue(startVideoZoomTouchesByJs(cb))
        val d = activity.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        // Pixel positions are density times dp, so the relay reports exact dp values such as
        // 100.0.
        touch(MotionEvent.ACTION_DOWN, 100 * d, 50 * d, t)
        touch(MotionEvent.ACTION_MOVE, 110 * d, 50 * d, t)
        touch(MotionEvent.ACTION_MOVE, 120 * d, 50 * d, t)   // within 12 ms of the last move: dropped
        touch(MotionEvent.ACTION_CANCEL, 0f, 0f, t)
        assertEquals(listOf(
            """{"p":"down","t":[[0,100.0,50.0]]}""",
            """{"p":"move","t":[[0,110.0,50.0]]}""",
            """{"p":"cancel","t":[]}""",
        ), got)
        // All four events reach the view, including the move the relay dropped.
        assertEquals(4, seen)

        stopVideoZoomTouchesByJs()
        shadowOf(Looper.getMainLooper()).idle()
        // After the relay stops, the view still gets the touch (seen 5), but nothing more is
        // relayed.
        touch(MotionEvent.ACTION_DOWN, 1f, 1f, t)
        assertEquals(3, got.size)
        assertEquals(5, seen)
    }

    @Test
    fun stopThenStartAtOnceKeepsTheRelay() {
        // stop followed at once by start, before the looper runs, must still leave the relay
        // active.
        startVideoZoomTouchesByJs(cb)
        stopVideoZoomTouchesByJs()
        startVideoZoomTouchesByJs(cb)
        shadowOf(Looper.getMainLooper()).idle()
        touch(MotionEvent.ACTION_DOWN, 2f, 2f, SystemClock.uptimeMillis())
        assertEquals(1, got.size)
    }
}
