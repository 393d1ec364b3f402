/*
 * Builds the app's screens under Robolectric on a TV configuration and drives them through views.
 * It checks that resource ids resolve, that the home screen shows the server address and a pairing
 * QR, and that Settings lists, removes and clears paired devices. It also checks that regenerating
 * the key changes the QR on the home screen. Paired devices come from Auth, and each screen is
 * read after idling the main looper, with the clock advanced by a second where the device list
 * must pick up changes.
 */
package com.zalbeza.tv

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ScreensTest {
    /**
     * Advances the looper clock by ms and runs every task due by then; 0 runs only tasks already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Casts every child to a LinearLayout, so it throws when the list shows its "none" TextView;
     * tests read that case through getChildAt(0) instead.
     */
    private fun rows(list: LinearLayout) = (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }

    private fun text(row: LinearLayout, i: Int) = (row.getChildAt(i) as TextView).text.toString()

    /** The APK that aapt built gives the resources the ids that the compiled R.java holds. */
    @Test
    fun resourceIdsMatchR() {
        // The entry name and the English title must match what R holds for these ids.
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("activity_main", res.getResourceEntryName(R.layout.activity_main))
        assertEquals("Settings", res.getString(R.string.set_title))
    }

    /** The home QR holds the key; Settings lists the paired phone, removes it, and a regenerated key shows at home. */
    @Test
    fun pairingQrAndDevices() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The address shown at home is the device IP on port 6688.
        assertEquals("http://${Net.ip()}:6688", home.findViewById<TextView>(R.id.address).text.toString())
        // The bitmap is kept so it can be compared with the QR shown after the key is regenerated.
        val qr = (home.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        val token = Auth.pairWithKey(Auth.pairingKey(), "Pixel 8")!!
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val devices = settings.findViewById<LinearLayout>(R.id.devices)
        val row = rows(devices).single()
        // Child 0 of a row is its label, which holds name, pairing method and online state.
        assertEquals("Pixel 8 · paired by QR · offline", text(row, 0))
        // Child 1 removes the device; the list switches to the "none" text with no idling.
        row.getChildAt(1).performClick()
        assertNull(Auth.device(token))
        assertEquals(settings.getString(R.string.dev_none), (devices.getChildAt(0) as TextView).text.toString())

        Auth.pairWithKey(Auth.pairingKey(), "Mac")!!
        // A device paired while Settings is open is asserted in the list only after a second of
        // looper time.
        idle(1000)
        assertEquals(1, rows(devices).size)
        settings.findViewById<TextView>(R.id.regenerate).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1000)
        assertTrue(Auth.devices().isEmpty())
        assertEquals(settings.getString(R.string.dev_none), (devices.getChildAt(0) as TextView).text.toString())
        // The QR drawn after regeneration must differ from the one kept at the start.
        assertFalse(qr.sameAs((home.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap))
    }
}
