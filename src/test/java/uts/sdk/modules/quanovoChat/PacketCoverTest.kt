/*
 * Checks that PacketCover reports packetClose at most once, and not after an exit has started. The
 * cover's callback receives JSON text, and the test keeps each event name, so the list holds one
 * entry per report. Three covers are tried in turn: one closed twice, one closed after opened{},
 * and one closed while spin(true) holds it.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import io.dcloud.host.HostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PacketCoverTest {
  @Test fun closeReportsOnceAndNotAfterAnExitBegan() {
    val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val events = ArrayList<String>()
    fun cover() = PacketCover(host, "", "阿明", "恭喜发财") { events += JSONObject(it).getString("event") }.also { it.show() }
    fun x(c: PacketCover) = c.find<TextView>().first { it.text == "×" }

    val a = cover()
    x(a).performClick(); x(a).performClick()
    assertEquals(listOf("packetClose"), events)

    val b = cover()
    b.opened {}
    x(b).performClick()
    b.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("packetClose"), events)

    val c = cover()
    c.spin(true)
    x(c).performClick()
    assertEquals("no close while the coin spins", listOf("packetClose"), events)
    shadowOf(Looper.getMainLooper()).idle()
    // The flap is found by its class's simple name.
    val flap = c.find<View>().single { it.javaClass.simpleName == "PacketFlap" }
    val bmp = Bitmap.createBitmap(flap.width, flap.height, Bitmap.Config.ARGB_8888)
    flap.draw(Canvas(bmp))
    // Samples the middle column a third of the way down, which must be fully opaque.
    assertTrue("the flap body is solid", Color.alpha(bmp.getPixel(flap.width / 2, flap.height / 3)) == 255)
  }
}
