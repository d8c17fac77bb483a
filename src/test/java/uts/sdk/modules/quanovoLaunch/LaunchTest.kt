/*
 * Tests the launch splash, a LaunchStage added as a direct child of the host's decor view when a
 * HostActivity starts. The choreographer is paused before each test so frames are not drawn, and
 * exits then end through a 1.5 s frame backstop. Tests time the splash by advancing the main
 * looper in 16 ms steps. newProcess resets RNLaunch's private fields after each test, as if the
 * app had started anew.
 */
package uts.sdk.modules.quanovoLaunch

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// The module's classes are instrumented so that the splash's System.nanoTime follows the clock.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["uts.sdk.modules.quanovoLaunch"])
class LaunchTest {
    @Before
    fun paceFrames() = ShadowChoreographer.setPaused(true)

    /** The next test starts like a new process: the hook runs again at its app start. */
    @After
    fun newProcess() {
        // Fields are reset by name through reflection, so a renamed field makes this throw
        // NoSuchFieldException.
        for ((name, value) in listOf("started" to false, "stage" to null, "host" to null, "devListener" to null)) {
            RNLaunch::class.java.getDeclaredField(name).apply { isAccessible = true }.set(RNLaunch, value)
        }
    }

    private fun stage(a: HostActivity): LaunchStage? {
        val root = a.window.decorView as ViewGroup
        // Only direct children count; none, or more than one, gives null.
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<LaunchStage>().singleOrNull()
    }

    /**
     * 0 runs only the tasks already due; any other value also advances the clock by that many ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).run { if (ms == 0L) idle() else idleFor(Duration.ofMillis(ms)) }

    /**
     * Returns the elapsed looper time, a multiple of 16 that may overshoot by up to one step, and
     * gives up at 10 s.
     */
    private fun advanceUntilGone(a: HostActivity): Long {
        var ms = 0L
        while (stage(a) != null && ms < 10_000) { idle(16); ms += 16 }
        return ms
    }

    @Test
    fun splashCoversTheHostUntilReadyNotBefore600ms() {
        val a = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        assertNotNull(stage(a))
        // The version reported to script is 1.
        assertEquals(1, quanovoLaunchVersionByJs())
        quanovoLaunchReadyByJs()
        val gone = advanceUntilGone(a)
        // The exit starts at 600 ms; undrawn, it ends by the frame backstop 1.5 s later.
        assert(gone in 2000..2200) { "gone after $gone ms" }
    }

    @Test
    fun splashEndsByItselfAfterFiveSeconds() {
        val a = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The exit starts at 5 s; undrawn, it ends by the frame backstop 1.5 s later.
        val gone = advanceUntilGone(a)
        assert(gone in 6500..6700) { "gone after $gone ms" }
    }

    @Test
    fun splashEndsWhenTheHostStops() {
        val c = Robolectric.buildActivity(HostActivity::class.java).setup()
        // Stopping the host removes the splash within one 16 ms step.
        c.pause().stop()
        idle(16)
        assertNull(stage(c.get()))
    }

    @Test
    fun storedConfigChoosesTheThemeOfTheNextStart() {
        quanovoLaunchConfigByJs("""{"theme":"black","style":"a"}""")
        // Qualifiers are set before the next activity is built, so its splash reads both the
        // stored theme and this night setting.
        RuntimeEnvironment.setQualifiers("notnight")
        assertEquals(0xFF000000.toInt(), corner(Robolectric.buildActivity(HostActivity::class.java).setup().get()))
    }

    @Test
    fun unknownThemeFollowsNightMode() {
        quanovoLaunchConfigByJs("""{"theme":"purple"}""")
        RuntimeEnvironment.setQualifiers("night")
        // An unrecognised theme falls back to the night-mode colour pinned here.
        assertEquals(0xFF0C1612.toInt(), corner(Robolectric.buildActivity(HostActivity::class.java).setup().get()))
    }

    /**
     * Waits 400 ms, draws the splash into a bitmap and reads pixel (1,1), which needs native
     * graphics mode.
     */
    private fun corner(a: HostActivity): Int {
        idle(400)
        val s = stage(a)!!
        val bmp = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888)
        s.draw(Canvas(bmp))
        return bmp.getPixel(1, 1)
    }

    @Test
    fun devListenPassesBroadcastUrlsOnlyInADebuggableApp() {
        val got = ArrayList<String>()
        val cb = object : UTSCallback() { override fun invoke(vararg args: Any?) { got += args[0].toString() } }
        val app = RuntimeEnvironment.getApplication() as Application
        // In a process that is not debuggable, the listener gets nothing.
        quanovoDevListenByJs(cb)
        app.sendBroadcast(Intent("quanovo.dev.CMD").putExtra("url", "http://dev/a"))
        idle(0)
        assertEquals(emptyList<String>(), got)

        newProcess()
        // The debuggable flag is set before the hook's onCreate runs, as it would be at a new app
        // start.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        QuanovoLaunchHook().onCreate(app)
        // A URL sent before quanovoDevListenByJs still reaches the callback once the listener
        // registers, ahead of later URLs, which gives [b, c].
        app.sendBroadcast(Intent("quanovo.dev.CMD").putExtra("url", "http://dev/b"))
        idle(0)
        quanovoDevListenByJs(cb)
        app.sendBroadcast(Intent("quanovo.dev.CMD").putExtra("url", "http://dev/c"))
        idle(0)
        assertEquals(listOf("http://dev/b", "http://dev/c"), got)
    }
}
