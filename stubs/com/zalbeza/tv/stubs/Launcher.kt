/*
 * The host's part, not app code: there is no Android TV here, so this launcher plays Android for
 * BB Cast under Robolectric. It boots the app from its manifest (the real App), sets the TV user's
 * keyboard and accessibility choices in Settings.Secure, brings up the accessibility service and
 * the input-method manager (A11yHost, ImeHost), creates each service and activity the app starts,
 * opens MainActivity as the TV's launcher would, and keeps the main looper running on the real
 * clock so the server on port 6688 answers. Commands on standard input, one per line:
 *   click TEXT     clicks the topmost shown view whose text, description or tag is TEXT
 *   type TEXT      key events into the focused view
 *   shot FILE.png  draws what is shown into a PNG
 *   quit
 */
package com.zalbeza.tv.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.KeyCharacterMap
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Launcher {
    companion object {
        /** The TV this host plays is a Sony, so the app offers Sony's IRCC remote mode. */
        @JvmStatic
        @BeforeClass
        fun tv() = ShadowBuild.setManufacturer("Sony")

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private lateinit var app: Application
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = ArrayList<Service>()

    @Test
    fun run() {
        app = RuntimeEnvironment.getApplication()
        val pkg = app.packageName
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "$pkg/.BbIme")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "$pkg/.BbAccessibilityService")
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // The TV is on a wired network.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) })
        A11yHost.start(app)
        ImeHost.start(app)
        startActivity(app.packageManager.getLaunchIntentForPackage(pkg)!!)

        val commands = LinkedBlockingQueue<String>()
        Thread {
            generateSequence { readlnOrNull() }.forEach { commands.put(it) }
        }.apply { isDaemon = true }.start()
        println("BB Cast is running on the TV; server on port 6688. Commands: click TEXT, type TEXT, shot FILE.png, quit")
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            startRequested()
            val line = commands.poll(15, TimeUnit.MILLISECONDS)?.trim() ?: continue
            val word = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            try {
                when (word) {
                    "quit" -> break
                    "click" -> println(click(arg))
                    "type" -> println(type(arg))
                    "shot" -> println(shot(arg))
                    "" -> {}
                    else -> println("unknown command: $word")
                }
            } catch (e: Exception) {
                println("$word failed: $e")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        activities.reversed().forEach { it.pause().stop().destroy() }
        services.forEach { it.onDestroy() }
    }

    /** Creates the services and activities the app has asked for, and closes finished activities. */
    private fun startRequested() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = ours(intent) ?: continue
            if (services.any { it.javaClass == cls }) {
                services.first { it.javaClass == cls }.onStartCommand(intent, 0, 1)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            services += Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1).get()
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity
                ?: activities.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
                ?: break
            if (ours(intent) == null) println("the TV would open: $intent") else startActivity(intent)
        }
        activities.filter { it.get().isFinishing }.forEach {
            it.pause().stop().destroy()
            activities.remove(it)
            activities.lastOrNull()?.restart()?.resume()?.visible()
        }
    }

    private fun ours(intent: Intent): Class<*>? {
        val name = intent.component?.className ?: return null
        return if (name.startsWith(app.packageName)) Class.forName(name) else null
    }

    private fun startActivity(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = ours(intent) as Class<Activity>
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(cls, intent).setup()
        println("opened ${cls.simpleName}")
    }

    /** Every window's root view, bottom first: activities, dialogs, overlays and the keyboard. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(global) as List<View>).filter { it.isShown }
    }

    private fun matches(v: View, text: String) =
        (v is TextView && v.text?.toString() == text) || v.contentDescription?.toString() == text ||
            v.tag?.toString() == text

    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i), text)?.let { return it }
        return v.takeIf { matches(it, text) }
    }

    private fun click(text: String): String {
        val found = windows().reversed().firstNotNullOfOrNull { find(it, text) } ?: return "no view shows \"$text\""
        var target: View? = found
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: found).performClick()
        return "clicked \"$text\" (${(target ?: found).javaClass.simpleName})"
    }

    private fun type(text: String): String {
        // A TV is not in touch mode: the focused window's first focusable view has focus.
        val top = focusedWindow()
        val focused = top?.findFocus() ?: top?.takeIf { it.restoreDefaultFocus() }?.findFocus()
            ?: windows().reversed().firstNotNullOfOrNull { it.findFocus() } ?: return "no view has focus"
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            ?: return "cannot type \"$text\" with key events"
        events.forEach { focused.rootView.dispatchKeyEvent(it) }
        return "typed \"$text\" into ${focused.javaClass.simpleName}"
    }

    private fun shot(file: String): String {
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val at = IntArray(2)
        for (root in windows()) {
            root.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        File(file).absoluteFile.also { it.parentFile?.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return "saved ${File(file).absolutePath} (${bitmap.width}x${bitmap.height})"
    }
}
