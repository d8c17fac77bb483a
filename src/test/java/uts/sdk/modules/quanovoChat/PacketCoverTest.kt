package uts.sdk.modules.quanovoChat

import android.os.Looper
import android.widget.TextView
import io.dcloud.host.HostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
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
  }
}
