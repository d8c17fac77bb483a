// The host example (no test): does the uni-app host's part under Robolectric. It starts the host
// Application and Activity, then runs the script named by -Dscript, one line each:
//   <function> [arg…]   calls an exported …ByJs function (or BiometricModule.<method>) by name;
//                       args are JSON values or words, a callback argument is filled by the host
//   wait <ms> | tap <x> <y> | press <x> <y> <ms> | drag <x1> <y1> <x2> <y2> … [ms] | type <text>
//   back | pause | broadcast <action> <json extras> | shot <name>
//   biometric ok | biometric error <code> | proximity <cm>
//   peer <meeting-id> <attendee-id> join|leave|drop|mute|unmute|video | notification <call_no> open|answer|decline
// and prints "<function> -> <value>" for each value that comes back; $<key> in a line stands for the
// latest value of that JSON key printed before.
package io.dcloud.host

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.QueuedWork
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import com.alibaba.fastjson.JSON
import com.amazonaws.services.chime.sdk.meetings.session.Attendee
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MediaPlacement
import com.amazonaws.services.chime.sdk.meetings.session.Meeting
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.biometric.DevicePrompt
import standin.media.FakeMedia
import standin.camera.DeviceCamera
import standin.camera.DeviceCaptureSession
import standin.camera.DeviceCompositor
import standin.camera.DeviceRecorder
import standin.camera.JpegImageReader
import standin.transcribe.TranscribeServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", application = HostExample.DevApp::class, shadows = [DevicePrompt::class,
    DeviceCaptureSession::class, DeviceCompositor::class, JpegImageReader::class, DeviceRecorder::class])
class HostExample {
    /** The host's development base: a debug build, whose data (shared preferences) stays under target/ between runs. */
    class DevApp : HostApplication() {
        override fun onCreate() {
            applicationInfo.flags = applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            keptPrefs.listFiles()?.forEach { it.copyTo(File(dataDir, "shared_prefs/${it.name}"), true) }
            super.onCreate()
        }
    }
    private val modules = listOf("Launch", "VideoZoom", "BiometricIos", "Recorder", "Call", "Chat", "Picker", "Camera")
    private val functions: Map<String, Method> = modules.mapNotNull {
        runCatching { Class.forName("uts.sdk.modules.quanovo$it.IndexKt") }.getOrNull()
    }.flatMap { it.methods.filter { m -> m.name.endsWith("ByJs") } }.associateBy { it.name }
    private val uniModules = HashMap<String, UniModule>()
    private val vars = HashMap<String, String>()
    private val peers = HashMap<String, DefaultMeetingSession>()
    private val sounds = HashMap<DataSource, String>()
    private val players = LinkedHashMap<MediaPlayer, Boolean>()

    @Test
    fun run() {
        ShadowChoreographer.setPaused(true)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = host.get()
        val script = File(System.getProperty("script") ?: error("-Dscript=<file> is missing"))
        // The user allows the microphone, the camera and notifications; the microphone hears a 440 Hz tone, in real time.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        DeviceCamera.install(activity)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(len / 32L)
                for (i in 0 until len / 2) {
                    val v = (6000 * Math.sin(2 * Math.PI * 440 * n++ / 16000)).toInt()
                    b[off + 2 * i] = v.toByte(); b[off + 2 * i + 1] = (v shr 8).toByte()
                }
                return len
            }
        })
        // The host's media store: six photos in two albums, plain colours, and an older 8 s video.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        FakeMedia.rows.clear()
        val colors = intArrayOf(0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA)
        for ((i, c) in colors.withIndex()) {
            val f = File(activity.cacheDir, "photo$i.jpg")
            val img = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB).apply { graphics.run { color = java.awt.Color(c); fillRect(0, 0, 480, 640) } }
            ImageIO.write(img, "jpg", f)
            FakeMedia.rows += FakeMedia.Row(i + 1L, false, "image/jpeg", 1_700_000_000L + i, f, 480, 640, if (i < 4) "Camera" else "Screenshots")
        }
        // A screen lock and an enrolled fingerprint (strong biometric); a proximity sensor (5 cm range) that may turn the screen off.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val sensors = activity.application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensors).addSensor(proximity)
        shadowOf(activity.application.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        // Robolectric's native BitmapFactory uses the JNIEnv of the thread that first reads a file with it: a first
        // read here, on the main thread, keeps a worker's read from aborting the JVM (JniConstants: Class not found).
        BitmapFactory.decodeFile(File(activity.cacheDir, "photo0.jpg").path)
        FakeMedia.addVideo(activity, 7, 1_699_999_999L, File(activity.cacheDir, "video.mp4"), 640, 360, 8, 0xFF00897B.toInt(), "Camera")
        // The media player knows the app's sounds (each WAV's length, from its header); what it plays is printed.
        for (sound in listOf("quanovo_ring", "quanovo_ringback")) {
            val id = activity.resources.getIdentifier(sound, "raw", activity.packageName)
            val wav = activity.resources.openRawResource(id).use { it.readBytes() }
            val ms = (wav.size - 44) * 1000L / ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val source = DataSource.toDataSource("android.resource://${activity.packageName}/$id").also { sounds[it] = sound }
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
        }
        ShadowMediaPlayer.setCreateListener { p, _ -> players[p] = false }
        // The transcription service's stand-in, at $TRANSCRIBE_URL in the script.
        TranscribeServer.trustLocalhost()
        vars["TRANSCRIBE_URL"] = TranscribeServer.start().url
        for (raw in script.readLines()) {
            val line = Regex("\\$(\\w+)").replace(raw.trim()) { vars[it.groupValues[1]] ?: it.value }
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = split(line)
            val name = words[0]
            val numbers by lazy { words.drop(1).map { it.toFloat() } }
            when (name) {
                "wait" -> idle(words[1].toLong())
                "tap" -> drag(numbers.take(2), 50)
                "press" -> drag(numbers.take(2), numbers[2].toLong())
                "drag" -> drag(numbers.take(numbers.size / 2 * 2), if (numbers.size % 2 == 1) numbers.last().toLong() else 300)
                "type" -> topView().findFocus().onCreateInputConnection(EditorInfo()).commitText(line.substringAfter(' '), 1)
                "back" -> topView().let { v ->
                    for (a in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) v.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
                }
                // The host activity pauses (the host tells the modules) and resumes.
                "pause" -> { host.pause(); uniModules.values.forEach { it.onActivityPause() }; idle(0); host.resume() }
                "broadcast" -> activity.sendBroadcast(Intent(words[1]).apply {
                    JSON.parseObject(words.getOrElse(2) { "{}" }).forEach { (k, v) ->
                        when (v) { is Int -> putExtra(k, v); is Boolean -> putExtra(k, v); else -> putExtra(k, v.toString()) }
                    }
                })
                "shot" -> shot(words[1])
                // The finger on the sensor, or the system's error code, answers the showing prompt (then one frame).
                "biometric" -> {
                    if (words[1] == "ok") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(words[2].toInt(), "")
                    idle(16)
                }
                "proximity" -> shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(words[1].toFloat())).build())
                // The other side of a call: an attendee's session in the Chime stand-in's roster.
                "peer" -> peers.getOrPut("${words[1]} ${words[2]}") {
                    val meeting = Meeting(words[1], MediaPlacement("a", "a", "a", "a"), "ap-east-1", words[1])
                    val config = MeetingSessionConfiguration(CreateMeetingResponse(meeting), CreateAttendeeResponse(Attendee(words[2], words[2], "t")))
                    DefaultMeetingSession(config, ConsoleLogger(), activity)
                }.audioVideo.run {
                    when (words[3]) {
                        "join" -> start(); "leave" -> stop(); "drop" -> drop(); "mute" -> realtimeLocalMute()
                        "unmute" -> realtimeLocalUnmute(); "video" -> startLocalVideo(); else -> error("peer ${words[3]}?")
                    }
                }
                // The user taps an action of the incoming-call notification that carries this call_no.
                "notification" -> {
                    val n = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.first { n ->
                        val e = n.contentIntent?.let { shadowOf(it).savedIntent.extras }
                        e != null && e.keySet().any { e.getString(it) == words[1] }
                    }
                    // open: the notification itself; answer/decline: its button so labelled (no full-screen grant here, so no CallStyle).
                    val label = mapOf("answer" to "接听", "decline" to "拒绝")[words[2]]
                    (if (label == null) n.contentIntent else n.actions.first { it.title == label }.actionIntent).send()
                    launchAndFinishActivities(); idle(16)   // what it starts, and a frame, as after a tap
                }
                else -> call(activity, name, words.drop(1))
            }
            idle(0)
            launchAndFinishActivities()
            for ((p, was) in players) runCatching { p.isPlaying }.getOrDefault(false).takeIf { it != was }?.let {
                players[p] = it
                println("sound -> ${sounds[shadowOf(p).dataSource] ?: "media"} ${if (it) "playing" else "stopped"}")
            }
        }
        // The app's data stays for the next start, as on a phone.
        QueuedWork.waitToFinish()
        File(activity.dataDir, "shared_prefs").listFiles()?.forEach { it.copyTo(File(keptPrefs, it.name), true) }
    }

    private fun call(activity: HostActivity, name: String, args: List<String>) {
        val print = { v: Any? ->
            println("$name -> $v")
            runCatching { JSON.parseObject(v.toString()) }.getOrNull()?.forEach { (k, x) -> vars[k] = x.toString() }; Unit
        }
        if (name.contains('.')) {
            val (cls, method) = name.split('.', limit = 2)
            val module = uniModules.getOrPut(cls) {
                (Class.forName("com.quanovo.biometric.$cls").getDeclaredConstructor().newInstance() as UniModule)
                    .also { it.mUniSDKInstance = UniModule.Instance { activity } }
            }
            module.javaClass.methods.first { it.name == method }
                .invoke(module, JSON.parseObject(args.getOrElse(0) { "{}" }), UniJSCallback { print(it) })
            return
        }
        val fn = functions[name] ?: error("no exported function $name")
        val queue = ArrayDeque(args)
        val values = fn.parameterTypes.map {
            if (UTSCallback::class.java.isAssignableFrom(it)) object : UTSCallback() {
                override fun invoke(vararg args: Any?) = args.forEach(print)
            } else queue.removeFirst()
        }
        val result = fn.invoke(null, *values.toTypedArray())
        if (fn.returnType != Void.TYPE) print(result)
    }

    /** Splits at spaces outside JSON brackets and strings. */
    private fun split(line: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var depth = 0
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (quoted) {
                if (c == '\\' && i + 1 < line.length) { cur.append(c).append(line[i + 1]); i += 2; continue }
                if (c == '"') quoted = false
            } else when (c) {
                '"' -> quoted = true
                '{', '[' -> depth++
                '}', ']' -> depth--
                ' ' -> if (depth == 0) { if (cur.isNotEmpty()) out += cur.toString(); cur.clear(); i++; continue }
            }
            cur.append(c)
            i++
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /** Runs the main looper with the clock advanced by ms, while as much real time passes. */
    private fun idle(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 16L)
            if (step > 0) Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
    }

    private val started = ArrayList<ActivityController<out Activity>>()

    /** As Android does: starts the activities a module asked for (the host's own is up) and ends finished ones. */
    @Suppress("UNCHECKED_CAST")
    private fun launchAndFinishActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val cls = runCatching { Class.forName(intent.component!!.className) as Class<Activity> }.getOrNull() ?: continue
            if (cls != HostActivity::class.java) started += Robolectric.buildActivity(cls, intent).setup()
            idle(0)
        }
        started.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }
    }

    private fun topView(): View {
        val global = WindowManagerGlobal.getInstance()
        return global.getRootView(global.viewRootNames.last())
    }

    /** A finger down at the first point (dp on the screen), through the others (a move each frame), up at the last after ms in all, then one frame. */
    private fun drag(points: List<Float>, ms: Long) {
        val v = topView()
        val d = v.resources.displayMetrics.density
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        val down = SystemClock.uptimeMillis()
        val send = { a: Int, x: Float, y: Float ->
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), a, x * d - at[0], y * d - at[1], 0).also { v.dispatchTouchEvent(it) }.recycle()
        }
        send(MotionEvent.ACTION_DOWN, points[0], points[1])
        val legs = points.size / 2 - 1
        if (legs == 0) idle(ms)
        for (leg in 0 until legs) {
            val steps = maxOf(1L, ms / legs / 16)
            for (i in 1..steps) {
                idle(ms / legs / steps)
                val f = i.toFloat() / steps
                val (x0, y0, x1, y1) = points.subList(2 * leg, 2 * leg + 4)
                send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f)
            }
        }
        send(MotionEvent.ACTION_UP, points[points.size - 2], points.last())
        idle(16)
    }

    /** The screen: each shown window, bottom to top, at its place (a popup menu over its activity). */
    private fun shot(name: String) {
        val global = WindowManagerGlobal.getInstance()
        val dm = topView().resources.displayMetrics
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(Color.BLACK) }
        for (v in global.viewRootNames.map { global.getRootView(it) }.filter { it.isShown }) {
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        val file = File("target/shots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot -> ${file.path}")
    }
}

private val keptPrefs = File("target/host-data/shared_prefs").apply { mkdirs() }
