// The host example (no test): does the uni-app host's part under Robolectric. It starts the host
// Application and Activity, then runs the script named by -Dscript, one line each:
//   <function> [arg…]   calls an exported …ByJs function (or BiometricModule.<method>) by name;
//                       args are JSON values or words, a callback argument is filled by the host
//   wait <ms> | tap <x> <y> | back | shot <name>
// and prints "<function> -> <value>" for each value that comes back.
package io.dcloud.host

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
import java.io.File
import java.lang.reflect.Method
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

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
        for (raw in script.readLines()) {
            val line = raw.trim()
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
