/*
 * Exercises the accessibility side of the app under Robolectric on a TV screen configuration.
 * Before each test, a vertical activity is built with two clickable buttons and a plain label, the
 * accessibility service is listed as enabled in secure settings, and A11yHost starts it. The tests
 * call Auth, Keys, Mouse and the service directly, then check the outcome through the click log,
 * view focus, or overlay windows read from WindowManagerGlobal and searched for text. Requests
 * that suspend run on Dispatchers.Unconfined, so they start at once and getCompleted can be read
 * right after the click that resumes them. The main looper is idled after each step so posted
 * window and click work runs before asserting.
 */
package com.zalbeza.tv

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbeza.tv.stubs.A11yHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The qualifiers give a 960×540 dp landscape television screen at xhdpi (2× density), so pixel
 * coordinates such as those from center are in a 1920×1080 space.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
class A11yTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Button texts in the order their listeners fired; tests compare it with the exact expected
     * list.
     */
    private val clicks = ArrayList<String>()
    private lateinit var screen: Activity

    /** A screen with two focusable buttons and a plain label, the service connected by the host. */
    @Before
    fun tv() {
        // Clears the static input method instance before each test, so no earlier test's BbIme is
        // present.
        BbIme.instance = null
        // Written before A11yHost.start, in the package/.Class shorthand form of the
        // enabled-services list.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/.BbAccessibilityService")
        A11yHost.start(app)
        // setup() drives the activity through create, start and resume, so it has a window before
        // content is set.
        screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Sizes are in pixels: with no padding, One starts at the top, Two 200 px below it and
        // Label 400 px below it.
        screen.setContentView(LinearLayout(screen).apply {
            orientation = LinearLayout.VERTICAL
            for (t in listOf("One", "Two")) addView(Button(screen).apply {
                text = t
                setOnClickListener { clicks += t }
            }, LinearLayout.LayoutParams(600, 200))
            addView(TextView(screen).apply { text = "Label" }, LinearLayout.LayoutParams(600, 200))
        })
        idle()
    }

    @After
    fun off() = BbAccessibilityService.instance?.onDestroy() ?: Unit

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reflection reads WindowManagerGlobal's private mViews list: the root view of every window
     * added, overlays included.
     */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews")
        .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>

    /**
     * Casts every root's params to WindowManager.LayoutParams and keeps only the accessibility
     * overlay windows.
     */
    private fun overlays() = windows().filter {
        (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
    }

    /**
     * Depth-first search, first child first; Buttons are TextViews, so buttons match too. Text
     * must match exactly, and the result is null when nothing matches.
     */
    private fun find(v: View, text: String): View? =
        if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    private fun shown(text: String) = overlays().firstNotNullOfOrNull { find(it, text) }

    /**
     * For a view at (x0, y0) with size 600×200 this gives (x0 + 300, y0 + 100). The !! throws when
     * no view in the activity has the text.
     */
    private fun center(text: String): Pair<Int, Int> {
        val v = find(screen.window.decorView, text)!!
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        return at[0] + v.width / 2 to at[1] + v.height / 2
    }

    /**
     * Returns null when the block succeeds and the carried Msg when it throws KeyFailed; any other
     * exception still fails the test.
     */
    private fun fails(block: () -> Unit): Msg? = try { block(); null } catch (e: KeyFailed) { e.msg }

    /** The card shows over the screen; allow gives a token, a second request is busy, refuse blocks. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun approvalCard() {
        val asked = GlobalScope.async(Dispatchers.Unconfined) { Auth.requestApproval("Pixel 8", "10.0.0.8") }
        idle()
        val allow = shown(app.getString(R.string.pair_allow))!!
        val address = shown("10.0.0.8")!!
        val title = (address.parent as ViewGroup).getChildAt(0) as TextView
        val layout = title.layout
        // The title's last line must end at its last character and fit inside the content height,
        // so the text is neither cut short nor clipped.
        assertEquals(title.text.length, layout.getLineEnd(layout.lineCount - 1))
        assertTrue(layout.getLineBottom(layout.lineCount - 1) <= title.height - title.totalPaddingTop - title.totalPaddingBottom)
        assertTrue(address.height > 0)
        // A request made while a card is pending completes as busy at once, with no idling.
        val busy = GlobalScope.async(Dispatchers.Unconfined) { Auth.requestApproval("Mac", "10.0.0.9") }
        assertEquals(Auth.Approval.Refused(Msg(R.string.pair_busy)), busy.getCompleted())
        allow.performClick()
        // The click on Allow resumes the first request, which now holds an Allowed token.
        val token = (asked.getCompleted() as Auth.Approval.Allowed).token
        assertEquals("Pixel 8", Auth.device(token)!!.name)
        val again = GlobalScope.async(Dispatchers.Unconfined) { Auth.requestApproval("Mac", "10.0.0.9") }
        idle()
        shown(app.getString(R.string.btn_reject))!!.performClick()
        idle()
        assertTrue(overlays().isEmpty())
        assertEquals(Auth.Approval.Refused(Msg(R.string.pair_denied)), again.getCompleted())
        // Right after a refusal, a new request from the same device completes at once as refused
        // recently.
        val blocked = GlobalScope.async(Dispatchers.Unconfined) { Auth.requestApproval("Mac", "10.0.0.9") }
        assertEquals(Auth.Approval.Refused(Msg(R.string.pair_refused_recently)), blocked.getCompleted())
    }

    /** UP moves the focus up, OK clicks it, BACK closes the screen; the key shows on the TV. */
    @Test
    fun remoteKeys() {
        // Focus starts on Two, so UP must move it to One, which sits above it in the vertical
        // layout.
        find(screen.window.decorView, "Two")!!.requestFocus()
        Keys.dispatch(app, Key.UP)
        idle()
        assertTrue(find(screen.window.decorView, "One")!!.isFocused)
        Keys.dispatch(app, Key.OK)
        idle()
        assertEquals(listOf("One"), clicks)
        // The expected overlay text is the device name without its address, then the BACK label.
        showDeviceKey(Key.BACK, Auth.Device("t", "Pixel 8 · 10.0.0.8", "qr", 0))
        idle()
        assertNotNull(shown("Pixel 8 · " + app.getString(R.string.k_back)))
        Keys.dispatch(app, Key.BACK)
        idle()
        assertTrue(screen.isFinishing)
    }

    /** The cursor shows at the point it is moved to, and a click there clicks the view under it. */
    @Test
    fun mouseClick() {
        Mouse.open(app)
        idle()
        val (x, y) = center("Two")
        // The four moves total −2000 px on each axis, past the 1920×1080 screen, so the asserts
        // depend on the cursor stopping at the corner before the move by (x, y).
        repeat(4) { Mouse.move(app, -500, -500) }
        Mouse.move(app, x, y)
        idle()
        val cursor = overlays().single().layoutParams as WindowManager.LayoutParams
        // The cursor window sits height/24 above the point. For example, a 48 px tall cursor at y
        // = 500 gives 498.
        assertEquals(y - cursor.height / 24, cursor.y)
        Mouse.click(app)
        idle()
        assertEquals(listOf("Two"), clicks)
        Mouse.close()
        idle()
        assertTrue(overlays().isEmpty())
    }

    /** Without the service, pairing and keys fail; refused and impossible actions carry their reason. */
    @Test
    fun refusals() {
        // The instance is kept so its methods can still be called after A11yHost.stop below.
        val stale = BbAccessibilityService.instance!!
        assertEquals(Msg(R.string.key_no_global_action, Msg(R.string.k_menu)), fails { stale.globalAction(Key.MENU) })
        assertEquals(Msg(R.string.key_no_focus), fails { stale.focusNavigate(Key.DOWN) })
        // Label has no click listener and cannot scroll, so both touch actions are refused with
        // their own reasons.
        val (x, y) = center("Label")
        assertEquals(Msg(R.string.touch_not_clickable), fails { stale.clickAt(x, y) })
        assertEquals(Msg(R.string.touch_not_scrollable), fails { stale.scrollAt(x, y, 2) })
        // Once stopped, the held instance's global action fails as refused by the system, while
        // Keys and pairing report the service as off.
        A11yHost.stop(stale)
        assertEquals(Msg(R.string.key_system_refused, Msg(R.string.k_back)), fails { stale.globalAction(Key.BACK) })
        assertEquals(Msg(R.string.a11y_off), fails { Keys.dispatch(app, Key.HOME) })
        val asked = GlobalScope.async(Dispatchers.Unconfined) { Auth.requestApproval("Pixel", "10.0.0.7") }
        assertEquals(Auth.Approval.Refused(Msg(R.string.pair_no_a11y)), asked.getCompleted())
    }
}
