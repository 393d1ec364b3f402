/*
 * Checks the status and diagnostics paths. After a device is paired and its name and address are
 * written into the log, result and key history, the test confirms that ServerService's status JSON
 * and export text drop both the name and the full address. It also checks that Checks.features
 * rows follow live sources, namely a listener on the server port and the accessibility and
 * input-method secure settings. Finally it shows Privacy.scrub's ordering and matching rules on
 * one worked string.
 */
package com.zalbeza.tv

import android.provider.Settings
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChecksTest {
    /**
     * A getter, so each access asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun reportScrubsNamesAndAddresses() {
        // Pairing puts the device name into the set of names that the outputs must scrub.
        val token = Auth.pairWithKey(Auth.pairingKey(), "Pixel Phone")!!
        Diag.log("推送来自 ${Auth.device(token)!!.name}（192.168.1.23）")
        Diag.result("配对", "Pixel Phone 192.168.1.23")
        Diag.key("OK：Pixel Phone")
        // The service is built without create(); only its statusJson and exportText methods are
        // called.
        val service = Robolectric.buildService(ServerService::class.java).get()
        val json = runBlocking { service.statusJson() }
        assertEquals(setOf("app", "features", "checks", "log", "keys"), json.keys().asSequence().toSet())
        assertEquals(Update.diagState(), json.getJSONObject("app").getString("updateState"))
        val text = runBlocking { service.exportText() }
        for (s in listOf(json.toString(), text)) {
            assertFalse(s, "Pixel Phone" in s || "192.168.1.23" in s)
            assertTrue(s, "（192.168）" in s)
        }
    }

    @Test
    fun featureRowsFollowTheirSources() {
        val cr = app.contentResolver
        // single throws unless exactly one feature row has the id.
        fun row(id: String) = Checks.features(app).single { it.id == id }
        val port = ServerService.port
        // Binding port 0 picks a free port and use closes it, so nothing listens there and the row
        // reads OFF until the next line opens a listener.
        ServerService.port = ServerSocket(0).use { it.localPort }
        try {
            assertEquals(Checks.State.OFF, row("server").state)
            ServerSocket(ServerService.port).use { assertEquals(Checks.State.OK, row("server").state) }
        } finally {
            // Puts back the static port so later tests see the port they expect.
            ServerService.port = port
        }
        // A colon-separated list in which this app's service is the second entry.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.A:com.zalbeza.tv/.BbAccessibilityService")
        // Listed but with accessibility switched off.
        assertEquals(Checks.State.OFF, row("input").state)
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // With accessibility on, the row is only WARN until BbIme becomes the default input
        // method.
        assertEquals(Checks.State.WARN, row("input").state)
        assertEquals(app.getString(R.string.chk_not_default), row("input").note)
        Settings.Secure.putString(cr, Settings.Secure.DEFAULT_INPUT_METHOD, "com.zalbeza.tv/.BbIme")
        assertEquals(Checks.State.OK, row("input").state)
    }

    @Test
    fun privacyScrubRules() {
        // Longest name first, blank names ignored, the app's name kept even when a name is part
        // of it or of its placeholder, only four-part addresses cut.
        assertEquals("BB Cast:  and  at 10.0, v1.2.3",
            Privacy.scrub("BB Cast: Lounge Telly and Lounge at 10.0.0.7, v1.2.3",
                listOf("Lounge", "Lounge Telly", " ", "Cast", "APP")))
    }
}
