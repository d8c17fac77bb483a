/*
 * Robolectric tests drive the recorder module only through its JS-facing entry points,
 * quanovoRecordStartByJs, quanovoRecordCommandByJs and quanovoProximityByJs, and check the JSON
 * events it reports back through an Events callback. setUp replaces the microphone with a
 * real-time square wave, so level, duration and size values are predictable. The module reports
 * from worker threads and from posts to the paused main looper, so idle and waitFor repeatedly
 * advance the looper and then sleep in real time. tearDown cancels any live recording so that no
 * session or clip carries over into the next test. The last test round-trips frames through
 * RNEventStream without recording anything.
 */
package uts.sdk.modules.quanovoRecorder

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import io.dcloud.host.HostActivity
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import standin.transcribe.TranscribeServer

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    /**
     * Rebuilt for each test and used for the cache folder, permission shadows and system services.
     */
    private lateinit var act: HostActivity

    /**
     * Every callback's first argument must print as a JSON object with an "event" key. The list is
     * synchronized because module threads append while the test thread reads.
     */
    private class Events : UTSCallback() {
        val list = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
        override fun invoke(vararg args: Any?) { list += JSONObject(args[0].toString()) }
        /**
         * Copies the list before filtering, so the filter never iterates while callbacks are still
         * appending.
         */
        fun named(name: String) = list.toList().filter { it.getString("event") == name }
        /**
         * Returns null when no such error has arrived. Tests apply !! to it, which also asserts
         * that the error was reported.
         */
        fun error(code: String) = list.toList().firstOrNull { it.getString("event") == "error" && it.getString("code") == code }
    }

    @Before fun setUp() {
        act = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Recording needs this grant; refusesWithoutPermissionOrUsableDir revokes it partway
        // through.
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 麦克风：实时节奏的方波，幅度 0.1（RMS 0.1，约 -20 dB）
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                // Sleeps len/32 ms so reads keep real-time pace at 32 bytes per ms. For example, a
                // 3200-byte read takes 100 ms.
                Thread.sleep(len / 32L)
                // Writes little-endian 16-bit samples whose sign flips every 20 samples. The phase
                // restarts at each read. 3277 is about 0.1 of full scale.
                for (i in 0 until len / 2) {
                    val s = if (i / 20 % 2 == 0) 3277 else -3277
                    b[off + 2 * i] = s.toByte(); b[off + 2 * i + 1] = (s shr 8).toByte()
                }
                // Always fills the whole request, so the module never sees a short read.
                return len
            }
        })
    }

    @After fun tearDown() {
        // Sent even when nothing is recording. The 300 ms idle lets the cleanup callbacks and file
        // removal finish.
        quanovoRecordCommandByJs("""{"cmd":"cancel"}""")
        idle(300)
    }

    /**
     * Runs for ms of wall-clock time, alternating 20 ms of main-looper time with 20 ms of real
     * sleep, so posted callbacks and worker threads both make progress.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }

    /**
     * Polls in the same way until cond holds, and fails the test after 15 s of real time.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
        }
    }

    /**
     * Returns after either "started" or "error", so callers must check which one arrived.
     */
    private fun startRecording(input: String = "{}"): Events {
        val events = Events()
        quanovoRecordStartByJs(input, events)
        waitFor("started") { events.named("started").isNotEmpty() || events.named("error").isNotEmpty() }
        return events
    }

    @Test fun recordsLevelsUntilStop() {
        val dir = File(act.cacheDir, "clips")
        val events = startRecording("""{"dir":"file://${dir.absolutePath}"}""")
        val started = events.named("started").single()
        assertEquals(dir.absolutePath, File(started.getString("path")).parent)
        waitFor("levels") { events.named("level").size >= 4 }
        quanovoRecordCommandByJs("""{"cmd":"stop"}""")
        waitFor("stopped") { events.named("stopped").isNotEmpty() }
        val stopped = events.named("stopped").single()
        assertEquals(started.getString("path"), stopped.getString("path"))
        assertFalse(stopped.getBoolean("auto"))
        // A constant input must give the same level, 0.75, for every level event.
        assertTrue(events.named("level").all { it.getDouble("value") == 0.75 })
        // Robolectric 的编码器原样输出 PCM，混流器写出样本字节：16 kHz 16 bit，每毫秒 32 字节
        assertEquals(stopped.getLong("duration") * 32, stopped.getLong("size"))
        // The reported size is the clip file's byte count. For example, 2000 ms gives 64000 bytes.
        assertEquals(stopped.getLong("size"), File(stopped.getString("path")).length())
    }

    /**
     * maxSeconds 0 is raised to 1, so the recording stops itself with auto true after exactly 1000
     * ms.
     */
    @Test fun stopsByItselfAtMaxSecondsClampedToOne() {
        val events = startRecording("""{"maxSeconds":0}""")
        waitFor("stopped") { events.named("stopped").isNotEmpty() }
        val stopped = events.named("stopped").single()
        assertTrue(stopped.getBoolean("auto"))
        assertEquals(1000L, stopped.getLong("duration"))
    }

    /**
     * Starting a second recording cancels the first and deletes its clip without touching the
     * second. The explicit cancel then removes the second clip, and neither session reports
     * stopped.
     */
    @Test fun cancelAndRestartRemoveTheClip() {
        val first = startRecording()
        val firstFile = File(first.named("started").single().getString("path"))
        val second = startRecording()
        waitFor("first canceled") { first.named("canceled").isNotEmpty() }
        assertFalse(firstFile.exists())
        assertTrue(second.named("canceled").isEmpty())
        val secondFile = File(second.named("started").single().getString("path"))
        quanovoRecordCommandByJs("""{"cmd":"cancel"}""")
        waitFor("second canceled") { second.named("canceled").isNotEmpty() }
        assertFalse(secondFile.exists())
        assertTrue(first.named("stopped").isEmpty() && second.named("stopped").isEmpty())
    }

    @Test fun refusesWithoutPermissionOrUsableDir() {
        // A regular file at the path cannot serve as a folder, so the start fails with a fatal
        // "dir" error.
        val blocker = File(act.cacheDir, "blocker").apply { writeText("x") }
        val noDir = startRecording("""{"dir":"${blocker.absolutePath}"}""")
        assertTrue(noDir.error("dir")!!.getBoolean("fatal"))
        // Without the permission, the start reports a fatal "permission" error and never reports
        // started.
        shadowOf(act.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val denied = startRecording()
        assertTrue(denied.error("permission")!!.getBoolean("fatal"))
        assertTrue(denied.named("started").isEmpty())
    }

    @Test fun transcribesThroughTheStandIn() {
        TranscribeServer.trustLocalhost()
        val server = TranscribeServer.start()
        try {
            val events = startRecording()
            // Transcription is attached to the recording that is already running.
            quanovoRecordCommandByJs("""{"cmd":"transcribe","url":"${server.url}"}""")
            waitFor("partials") { events.named("partial").size >= 2 }
            // Lets more audio stream after the partials before stopping.
            idle(150)
            quanovoRecordCommandByJs("""{"cmd":"stop"}""")
            waitFor("transcript_done") { events.named("transcript_done").isNotEmpty() }
            idle(300)
            val names = events.list.map { it.getString("event") }.filter { it != "level" }
            // Level events are filtered out; transcript_done must come after stopped. The list of
            // names doubles as the failure message.
            assertTrue(names.toString(), names.indexOf("stopped") < names.indexOf("transcript_done"))
            assertNull(events.error("transcribe_failed"))
            val duration = events.named("stopped").single().getLong("duration")
            // Locale.ROOT keeps a decimal point whatever the default locale is. For example, a
            // duration of 2300 ms gives "2.3 秒音频，响度 -20 dB", which both the final text and
            // transcript_done must equal.
            val text = String.format(Locale.ROOT, "%.1f 秒音频，响度 -20 dB", duration / 1000.0)
            assertEquals(text, events.named("final").single().getString("text"))
            assertEquals(text, events.named("transcript_done").single().getString("text"))
            assertTrue(events.named("partial").all { it.getString("text").endsWith("秒音频，响度 -20 dB") })
        } finally { server.stop() }
    }

    @Test fun transcribeErrorsAreNotFatal() {
        val wrongScheme = startRecording()
        // An https URL is rejected with transcribe_url.
        quanovoRecordCommandByJs("""{"cmd":"transcribe","url":"https://localhost/x"}""")
        waitFor("transcribe_url") { wrongScheme.error("transcribe_url") != null }

        TranscribeServer.trustLocalhost()
        val server = TranscribeServer.start()
        try {
            val bad = startRecording()
            // Uses the server's port with a wss URL; the failure message must name
            // BadRequestException.
            quanovoRecordCommandByJs("""{"cmd":"transcribe","url":"wss://localhost:${server.port}/stream-transcription-websocket"}""")
            waitFor("transcribe_failed") { bad.error("transcribe_failed") != null }
            assertTrue(bad.error("transcribe_failed")!!.getString("message").contains("BadRequestException"))
        } finally { server.stop() }

        // Binds a free port and closes it at once, so the connection attempt fails with
        // transcribe_connect.
        val port = ServerSocket(0).use { it.localPort }
        val none = startRecording()
        quanovoRecordCommandByJs("""{"cmd":"transcribe","url":"wss://localhost:$port/"}""")
        waitFor("transcribe_connect") { none.error("transcribe_connect") != null }
        quanovoRecordCommandByJs("""{"cmd":"stop"}""")
        waitFor("stopped") { none.named("stopped").isNotEmpty() }
        // Only these two sessions are checked: none of their errors may be fatal.
        for (events in listOf(wrongScheme, none)) {
            assertTrue(events.list.filter { it.getString("event") == "error" }.none { it.getBoolean("fatal") })
        }
    }

    @Test fun audioReleaseOnlyWithoutSession() {
        val audio = shadowOf(act.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        startRecording()
        quanovoRecordCommandByJs("""{"cmd":"audioRelease"}""")
        idle(100)
        // No audio focus request has been made yet; audioRelease during a recording does nothing.
        assertNull(audio.lastAudioFocusRequest)
        quanovoRecordCommandByJs("""{"cmd":"cancel"}""")
        idle(300)
        quanovoRecordCommandByJs("""{"cmd":"audioRelease"}""")
        idle(100)
        // Once no session is left, audioRelease requests transient focus and then abandons it with
        // the same listener.
        val request = audio.lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint)
        assertEquals(request.listener, audio.lastAbandonedAudioFocusListener)
    }

    @Test fun proximityReportsChangesAndHoldsScreenOffLock() {
        val missing = Events()
        quanovoProximityByJs("""{"on":true}""", missing)
        idle(50)
        // Without a proximity sensor the error is reported but is not fatal.
        assertFalse(missing.error("no_sensor")!!.getBoolean("fatal"))

        val sensors = act.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensors).addSensor(sensor)
        val power = act.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val events = Events()
        quanovoProximityByJs("""{"on":true}""", events)
        idle(50)
        fun send(value: Float) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())
            idle(20)
        }
        // 0 reports near and takes the lock. 1 is below the 5 maximum range, so it stays near and
        // reports nothing.
        send(0f); send(1f)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // A reading at the maximum range counts as far and releases the lock. Only the changes,
        // near and far, were reported.
        send(5f)
        assertFalse(lock.isHeld)
        assertEquals(listOf("near", "far"), events.list.map { it.getString("event") })
        quanovoProximityByJs("""{"on":false}""", events)
        idle(50)
        // Turning proximity off must unregister the sensor listener.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test fun eventStreamFramesRoundTripAndRejectCorruption() {
        val frame = RNEventStream.audioEvent(byteArrayOf(1, 2, 3))
        // Two concatenated frames must decode into two messages, and the second must keep its
        // header and payload.
        val message = RNEventStream.decode(frame + frame).also { assertEquals(2, it.size) }[1]
        assertEquals("AudioEvent", message.headers[":event-type"])
        assertEquals(listOf<Byte>(1, 2, 3), message.payload.toList())
        // Changing one byte near the start, in the middle or near the end must make decoding fail.
        for (index in listOf(5, 20, frame.size - 6)) {
            val broken = frame.copyOf().also { it[index] = (it[index] + 1).toByte() }
            assertTrue(runCatching { RNEventStream.decode(broken) }.isFailure)
        }
    }
}
