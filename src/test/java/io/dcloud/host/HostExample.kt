// The host example (no test): does the uni-app host's part under Robolectric. It starts the host
// Application and Activity, then runs the script named by -Dscript, one line each:
//   <function> [arg…]   calls an exported …ByJs function (or BiometricModule.<method>) by name;
//                       args are JSON values or words, a callback argument is filled by the host
//   wait <ms> | tap <x> <y> | back | shot <name>
// and prints "<function> -> <value>" for each value that comes back.
package io.dcloud.host

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import com.alibaba.fastjson.JSON
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.lang.reflect.Method
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import standin.transcribe.TranscribeServer
import uts.sdk.modules.quanovoPicker.FakeMedia

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    private val modules = listOf("Launch", "VideoZoom", "BiometricIos", "Recorder", "Call", "Chat", "Picker", "Camera")
    private val functions: Map<String, Method> = modules.mapNotNull {
        runCatching { Class.forName("uts.sdk.modules.quanovo$it.IndexKt") }.getOrNull()
    }.flatMap { it.methods.filter { m -> m.name.endsWith("ByJs") } }.associateBy { it.name }
    private val uniModules = HashMap<String, UniModule>()

    @Test
    fun run() {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val script = File(System.getProperty("script") ?: error("-Dscript=<file> is missing"))
        // The user allows the microphone and the camera; the microphone hears a 440 Hz tone, in real time.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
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
        // The host's media store: six photos in two albums, plain colours.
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
        // The transcription service's stand-in, at $TRANSCRIBE_URL in the script.
        TranscribeServer.trustLocalhost()
        val transcribe = TranscribeServer.start()
        for (raw in script.readLines()) {
            val line = raw.trim().replace("\$TRANSCRIBE_URL", transcribe.url)
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = split(line)
            val name = words[0]
            when (name) {
                "wait" -> idle(words[1].toLong())
                "tap" -> tap(words[1].toFloat(), words[2].toFloat())
                "back" -> topView().let { v ->
                    for (a in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) v.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
                }
                "shot" -> shot(words[1])
                else -> call(activity, name, words.drop(1))
            }
            idle(0)
            launchAndFinishActivities()
        }
    }

    private fun call(activity: HostActivity, name: String, args: List<String>) {
        val print = { v: Any? -> println("$name -> $v") }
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
            val cls = Class.forName(intent.component?.className ?: continue) as Class<Activity>
            if (cls != HostActivity::class.java) started += Robolectric.buildActivity(cls, intent).setup()
            idle(0)
        }
        started.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }
    }

    private fun topView(): View {
        val global = WindowManagerGlobal.getInstance()
        return global.getRootView(global.viewRootNames.last())
    }

    private fun tap(xDp: Float, yDp: Float) {
        val v = topView()
        val d = v.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t + if (a == MotionEvent.ACTION_UP) 50 else 0, a, xDp * d, yDp * d, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
            idle(if (a == MotionEvent.ACTION_DOWN) 50 else 0)
        }
    }

    private fun shot(name: String) {
        val v = topView()
        val bmp = Bitmap.createBitmap(maxOf(1, v.width), maxOf(1, v.height), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val file = File("target/shots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot -> ${file.path}")
    }
}
