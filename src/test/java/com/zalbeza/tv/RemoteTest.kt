package com.zalbeza.tv

import android.content.Context
import android.provider.Settings
import com.zalbeza.tv.stubs.A11yHost
import com.zalbeza.tv.stubs.AdbDaemon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The remote modes, with the TV's adbd played by the ADB stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adbd: AdbDaemon

    @Before
    fun tv() = daemon(AdbDaemon())

    @After
    fun off() {
        adbd.stop()
        Mouse.close()
        BbAccessibilityService.instance?.onDestroy()
    }

    private fun daemon(d: AdbDaemon) {
        adbd = d.start()
        app.getSharedPreferences("zalbeza", Context.MODE_PRIVATE).edit().putInt("adbPort", d.port).commit()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    private fun choose(mode: Remote.Mode) {
        Remote.setMode(mode)
        waitFor { !Remote.connecting }
    }

    private fun fails(block: () -> Unit): Msg = assertThrows(KeyFailed::class.java) { block() }.msg

    /** A key without an IRCC name, and IRCC chosen before a PSK is set. */
    @Test
    fun irccRules() {
        assertEquals(Msg(R.string.ircc_no_button, "SETTINGS"), fails { Ircc.send(app, Key.SETTINGS) })
        Ircc.setPsk(app, "")
        choose(Remote.Mode.IRCC)
        assertEquals(Msg(R.string.ircc_no_key), Remote.error)
        assertEquals(Msg(R.string.remote_down, Msg(R.string.ircc_no_key)), fails { Remote.send(Key.UP) })
    }

    /** Wi-Fi ADB sends keys as keyevents; a stopped daemon reads as a closed port. */
    @Test
    fun adbKeys() {
        choose(Remote.Mode.ADB)
        assertNull(Remote.error)
        Remote.send(Key.UP)
        assertTrue("input keyevent 19" in adbd.commands)
        adbd.stop()
        assertEquals(Msg(R.string.remote_down, Msg(R.string.remote_adb_port_closed)), fails { Remote.send(Key.UP) })
    }

    /** A non-zero exit fails the key; a daemon that refuses the handshake reads as not allowed. */
    @Test
    fun adbRefusals() {
        adbd.exit = 1
        assertEquals(Msg(R.string.adb_failed, Msg(R.string.adb_exit_code, 1), ""), fails { Adb.keyevent(app, 19) })
        adbd.stop()
        daemon(AdbDaemon(refuse = true))
        choose(Remote.Mode.ADB)
        assertEquals(Msg(R.string.remote_adb_not_allowed), Remote.error)
    }

    /** In ADB mode the mouse taps, streams a press as motion events, and scrolls by swipes. */
    @Test
    fun mouseOverAdb() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/.BbAccessibilityService")
        A11yHost.start(app)
        choose(Remote.Mode.ADB)
        adbd.commands.clear()
        Mouse.open(app)
        Mouse.click(app)
        val (x, y) = adbd.commands.single().removePrefix("input tap ").split(' ').map { it.toInt() }
        val dx = if (x > 960) -30 else 30
        Mouse.down(app)
        Mouse.move(app, dx, 0)
        Mouse.up(app)
        Mouse.scroll(app, 1)
        waitFor { adbd.commands.size >= 5 }
        val x2 = x + dx
        assertEquals(listOf("cmd input motionevent DOWN $x $y", "cmd input motionevent MOVE $x2 $y",
            "cmd input motionevent UP $x2 $y"), adbd.commands.filter { it.startsWith("cmd") })
        assertEquals(listOf("input tap $x $y", "input swipe $x2 ${y - 28} $x2 ${y + 28} 110"),
            adbd.commands.filter { it.startsWith("input") })
    }
}
