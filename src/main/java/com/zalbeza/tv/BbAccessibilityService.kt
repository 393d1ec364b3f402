/*
 * The accessibility service. It shows the pairing card in an accessibility overlay window, turns
 * remote keys into global actions or focus moves, draws the mouse cursor and acts on the node
 * under it, and briefly names each pressed key on the TV. Window work runs on the main thread;
 * callers may be on any thread.
 */
package com.zalbeza.tv

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.WRAP_CONTENT
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Other code reaches the running service through instance, so a null instance means no overlay,
 * cursor or accessibility action is available.
 */
class BbAccessibilityService : AccessibilityService() {
    companion object {
        /**
         * Volatile so a caller on any thread sees the latest set or clear without taking a lock.
         */
        @Volatile
        var instance: BbAccessibilityService? = null

        /** Overlays that only show: no focus, touches pass through. */
        private const val PASS = FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE or FLAG_LAYOUT_NO_LIMITS
    }

    /**
     * Every window add, update or remove is posted here, because callers of the public methods may
     * be on any thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Looked up lazily, on first use, after the service's context is attached and able to return
     * system services.
     */
    private val wm by lazy { getSystemService(WindowManager::class.java) }
    /**
     * Context that builds every overlay view and that Ui.dp converts sizes with.
     */
    private val ui by lazy { Ui.fit(this) }
    // 以下视图只在主线程读写
    private var card: View? = null
    /**
     * Callback of the waiting prompt. It is non-null only while a card waits for an answer.
     */
    private var answer: ((Boolean?) -> Unit)? = null
    /**
     * Kept after the first move, so later moves only update the same window's position.
     */
    private var cursor: Arrow? = null
    private var cursorParams: WindowManager.LayoutParams? = null
    private var keyView: View? = null
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a hide that is still pending.
     */
    private val hideKey = Runnable { keyView = remove(keyView) }

    /**
     * Publishing the instance here makes the service reachable only once the system has connected
     * it.
     */
    override fun onServiceConnected() {
        instance = this
    }

    /**
     * Cleared here as well as in onDestroy, so callers stop reaching a service that is unbound but
     * not yet destroyed.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    /**
     * The instance is cleared at once, so no new calls come in. The windows are removed later on
     * the main thread, and closeCard(null) answers a prompt that is still waiting with null.
     */
    override fun onDestroy() {
        instance = null
        main.post {
            closeCard(null)
            cursor = remove(cursor)
            keyView = remove(keyView)
        }
        super.onDestroy()
    }

    /**
     * Events are not used; the service acts only when other code calls its methods.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** BACK, HOME and POWER always; D-pad and OK from Android 13. */
    fun globalAction(key: Key): String {
        // The D-pad global actions exist only from API 33, so below that those keys fall to the
        // else branch and throw.
        val dpad = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        val action = when {
            key == Key.BACK -> GLOBAL_ACTION_BACK
            key == Key.HOME -> GLOBAL_ACTION_HOME
            // From API 28 POWER locks the screen; earlier releases only offer the power dialog.
            key == Key.POWER ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) GLOBAL_ACTION_LOCK_SCREEN else GLOBAL_ACTION_POWER_DIALOG
            dpad && key == Key.UP -> GLOBAL_ACTION_DPAD_UP
            dpad && key == Key.DOWN -> GLOBAL_ACTION_DPAD_DOWN
            dpad && key == Key.LEFT -> GLOBAL_ACTION_DPAD_LEFT
            dpad && key == Key.RIGHT -> GLOBAL_ACTION_DPAD_RIGHT
            dpad && key == Key.OK -> GLOBAL_ACTION_DPAD_CENTER
            else -> throw KeyFailed(Msg(R.string.key_no_global_action, Msg(key.label)))
        }
        // performGlobalAction returns false when the system does not carry out the action, and
        // that becomes KeyFailed.
        if (!performGlobalAction(action)) throw KeyFailed(Msg(R.string.key_system_refused, Msg(key.label)))
        return "无障碍全局动作：${key.name}"
    }

    /** Below Android 13: moves input focus from the focused node, and OK clicks that node. */
    fun focusNavigate(key: Key): String {
        val direction = when (key) {
            Key.UP -> View.FOCUS_UP
            Key.DOWN -> View.FOCUS_DOWN
            Key.LEFT -> View.FOCUS_LEFT
            Key.RIGHT -> View.FOCUS_RIGHT
            // OK needs no direction: its branch below returns before focusSearch is reached.
            Key.OK -> 0
            else -> throw KeyFailed(Msg(R.string.key_no_global_action, Msg(key.label)))
        }
        // Starts from the node holding input focus in the active window. A missing window or no
        // focused node both throw.
        val focused = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            ?: throw KeyFailed(Msg(R.string.key_no_focus))
        if (key == Key.OK) {
            if (!focused.isClickable) throw KeyFailed(Msg(R.string.key_not_clickable))
            if (!focused.performAction(AccessibilityNodeInfo.ACTION_CLICK)) throw KeyFailed(Msg(R.string.key_click_refused))
            return "无障碍点击焦点"
        }
        // focusSearch returns the next node in that direction; the move counts only if
        // ACTION_FOCUS also succeeds.
        val next = focused.focusSearch(direction)
        // 边缘处找不到下一个，或系统不肯移焦，都算焦点未变
        if (next == null || next == focused || !next.performAction(AccessibilityNodeInfo.ACTION_FOCUS))
            throw KeyFailed(Msg(R.string.key_focus_unchanged_refused))
        return "无障碍焦点移动：${key.name}"
    }

    /** Places the arrow's tip at (x, y), adding the cursor window on first use. */
    fun moveCursor(x: Int, y: Int) {
        // Posted so that placeCursor's window work runs on the main thread.
        main.post { placeCursor(x, y) }
    }

    private fun placeCursor(x: Int, y: Int) {
        // The arrow view is created once and reused until hideCursor or onDestroy removes it.
        val arrow = cursor ?: Arrow(ui).also { cursor = it }
        val size = Ui.dp(ui, 28f)
        val lp = cursorParams ?: overlay(size, size, PASS, Gravity.TOP or Gravity.START).also { cursorParams = it }
        // The path's tip sits at (2, 1) on a 24-unit grid, so these offsets are 2/24 and 1/24 of
        // size. For example, with size 48 px the window goes to (x − 4, y − 2), and the tip lands
        // exactly on (x, y).
        lp.x = x - size / 12
        lp.y = y - size / 24
        try {
            // The first call adds the window (no parent yet); later calls only move it. A failure
            // is logged and never reaches the caller.
            if (arrow.parent == null) wm.addView(arrow, lp) else wm.updateViewLayout(arrow, lp)
        } catch (e: Exception) {
            Diag.log("光标无法显示：$e")
        }
    }

    /** A short shrink and return, shown at each click. */
    fun pulseCursor() {
        main.post {
            // Shrinks to 70% over 80 ms, then returns to full size over another 80 ms. Nothing
            // happens while no cursor is shown.
            cursor?.animate()?.scaleX(0.7f)?.scaleY(0.7f)?.setDuration(80)
                ?.withEndAction { cursor?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(80)?.start() }?.start()
        }
    }

    fun setCursorHolding(holding: Boolean) {
        // Setting holding invalidates the arrow, which redraws blue while a press is held.
        main.post { cursor?.holding = holding }
    }

    fun hideCursor() {
        // remove always returns null, which clears the field in the same step.
        main.post { cursor = remove(cursor) }
    }

    fun clickAt(x: Int, y: Int): String {
        // The node must report itself clickable, or an ancestor must; otherwise
        // touch_not_clickable is thrown.
        act(x, y, AccessibilityNodeInfo.ACTION_CLICK, R.string.touch_not_clickable) { it.isClickable }
        return "无障碍点击 @($x,$y)"
    }

    fun longClickAt(x: Int, y: Int): String {
        act(x, y, AccessibilityNodeInfo.ACTION_LONG_CLICK, R.string.touch_not_long_clickable) { it.isLongClickable }
        return "无障碍长按 @($x,$y)"
    }

    /** Positive clicks pull the content down, as the ADB path's swipe does. */
    fun scrollAt(x: Int, y: Int, clicks: Int): String {
        // Zero clicks also take the forward branch, since only a positive count scrolls backward.
        val action = if (clicks > 0) AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        act(x, y, action, R.string.touch_not_scrollable) { it.isScrollable }
        return "无障碍滚动 $clicks @($x,$y)"
    }

    /** Names the device and the key at the top corner for 1.5 s; a new key replaces the shown one. */
    fun showKey(key: Key, name: String) {
        main.post { keyBanner(key, name) }
    }

    private fun keyBanner(key: Key, name: String) {
        // Cancels the old banner's pending hide. Without this, it would remove the new banner
        // before its 1.5 s were up.
        main.removeCallbacks(hideKey)
        keyView = remove(keyView)
        val view = Ui.text(ui, "$name · ${appText(key.label)}", 18f, Color.WHITE, medium = true).apply {
            Ui.setLeading(this, Ui.icon(ui, R.drawable.ic_remote, Color.WHITE), 22f)
            compoundDrawablePadding = Ui.dp(ui, 10f)
            background = panel()
            val p = Ui.dp(ui, 14f)
            setPadding(p + p / 2, p, p + p / 2, p)
        }
        // Anchored to the top-right corner, inset 32 dp on each axis.
        val lp = overlay(WRAP_CONTENT, WRAP_CONTENT, PASS, Gravity.TOP or Gravity.END)
        lp.x = Ui.dp(ui, 32f)
        lp.y = Ui.dp(ui, 32f)
        try {
            wm.addView(view, lp)
            keyView = view
            // The hide is scheduled only when the window was added, so a failed add leaves nothing
            // pending.
            main.postDelayed(hideKey, 1500)
        } catch (e: Exception) {
            Diag.log("按键提示无法显示：$e")
        }
    }

    /**
     * Shows the card over whatever is on screen and waits for a button: true for allow, false for
     * refuse (BACK refuses too), null when the card cannot be shown. Cancelling closes the card.
     */
    suspend fun prompt(icon: Int, colors: IntArray, title: String, sub: String, allowLabel: String): Boolean? =
        suspendCancellableCoroutine { cont ->
            main.post {
                // showCard can throw, for example from addView. The prompt then resumes with null,
                // and this catch removes whatever was already set up.
                try {
                    showCard(icon, colors, title, sub, allowLabel) { cont.resume(it) }
                } catch (e: Exception) {
                    Diag.log("授权卡片无法显示：$e")
                    // Clearing answer first makes any later closeCard a no-op, so the continuation
                    // is resumed only here.
                    answer = null
                    card = remove(card)
                    cont.resume(null)
                }
            }
            // A cancelled prompt closes its card on the main thread; closeCard(null) then runs the
            // stored callback with null.
            cont.invokeOnCancellation { main.post { closeCard(null) } }
        }

    private fun showCard(icon: Int, colors: IntArray, title: String, sub: String, allowLabel: String, done: (Boolean?) -> Unit) {
        // An earlier card that is still waiting is answered with null and removed before the new
        // one replaces it.
        closeCard(null)
        val badge = ImageView(ui).apply {
            setImageDrawable(Ui.icon(ui, icon, Color.WHITE))
            background = Ui.square(ui, colors, 14f)
            val p = Ui.dp(ui, 12f)
            setPadding(p, p, p, p)
        }
        val lines = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.text(ui, title, 22f, Color.WHITE, bold = true), Ui.wrap(ui))
            addView(Ui.text(ui, sub, 16f, 0xFFAEAEB2.toInt()), Ui.wrap(ui, top = 4f))
        }
        val head = LinearLayout(ui).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(badge, LinearLayout.LayoutParams(Ui.dp(ui, 56f), Ui.dp(ui, 56f)))
            addView(lines, Ui.wrap(ui, start = 18f))
        }
        // Kept in a variable so it can take the initial focus after the card is added.
        val reject = Ui.button(ui, appText(R.string.btn_reject)) { closeCard(false) }
        val buttons = LinearLayout(ui).apply {
            addView(Ui.button(ui, allowLabel) { closeCard(true) })
            addView(reject, Ui.wrap(ui, start = 14f))
        }
        val root = object : LinearLayout(ui) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // BACK is consumed on both key down and key up. Only the up closes the card, so
                // one press refuses once.
                if (event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
                if (event.action == KeyEvent.ACTION_UP) closeCard(false)
                return true
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            background = panel()
            val p = Ui.dp(ui, 28f)
            setPadding(p, p, p, p)
            addView(head, Ui.wrap(ui))
            addView(buttons, Ui.wrap(ui, top = 24f))
        }
        // Set before addView, so a throw from addView leaves state that the catch in prompt
        // clears.
        answer = done
        card = root
        // This window is not given FLAG_NOT_FOCUSABLE, unlike the other overlays, so it takes key
        // focus for its buttons and BACK. The screen behind is dimmed to half.
        wm.addView(root, overlay(WRAP_CONTENT, WRAP_CONTENT, FLAG_DIM_BEHIND, Gravity.CENTER).apply { dimAmount = 0.5f })
        // 默认焦点放在拒绝上，误按确认不会放行
        reject.requestFocus()
    }

    /** Main thread: removes the card and hands its answer to the waiting prompt once. */
    private fun closeCard(result: Boolean?) {
        // With no waiting answer this returns at once, so a button, BACK and cancellation racing
        // each other deliver only one result.
        val done = answer ?: return
        answer = null
        card = remove(card)
        done(result)
    }

    /** Acts on the innermost node under the point that passes [fits], or one of its ancestors. */
    private fun act(x: Int, y: Int, action: Int, failed: Int, fits: (AccessibilityNodeInfo) -> Boolean) {
        var node = rootInActiveWindow?.let { nodeAt(it, x, y) }
        // Walks up from the innermost node until one passes fits. The loop ends with null when no
        // ancestor qualifies.
        while (node != null && !fits(node)) node = node.parent
        // A missing node and a refused action both throw the same failed message.
        if (node == null || !node.performAction(action)) throw KeyFailed(Msg(failed))
    }

    /** Later children draw on top, so they are searched first. */
    private fun nodeAt(node: AccessibilityNodeInfo, x: Int, y: Int): AccessibilityNodeInfo? {
        val bounds = Rect()
        node.getBoundsInScreen(bounds)
        // A point outside this node's bounds skips the whole subtree, so a point off the root
        // yields null.
        if (!bounds.contains(x, y)) return null
        // Children are searched from last to first, and the first child that contains the point
        // returns its deepest match. The node itself is returned only when no child matches.
        for (i in node.childCount - 1 downTo 0) node.getChild(i)?.let { nodeAt(it, x, y) }?.let { return it }
        return node
    }

    /**
     * Every overlay uses the accessibility overlay window type with a translucent pixel format;
     * only size, flags and gravity vary.
     */
    private fun overlay(w: Int, h: Int, flags: Int, gravity: Int) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity }

    /**
     * Shared dark rounded background for the key banner and the card.
     */
    private fun panel() = GradientDrawable().apply {
        setColor(0xF01C1C1E.toInt())
        cornerRadius = Ui.dp(ui, 22f).toFloat()
    }

    /** Text in the app's language, as Auth words the card. */
    private fun appText(id: Int) = Lang.ctx(App.ctx, Lang.app(App.ctx)).getString(id)

    private fun <T : View> remove(view: T?): T? {
        // Removes the view only when it is attached, so a view that is null or was never added is
        // skipped.
        if (view?.parent != null) wm.removeView(view)
        return null
    }

    /** The mouse arrow, tip at the top left; blue while a press is held. */
    private class Arrow(ctx: Context) : View(ctx) {
        /**
         * The setter invalidates the view so the fill colour changes on the next draw.
         */
        var holding = false
            set(v) { field = v; invalidate() }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            // The path is laid out on a 24-unit grid scaled to the view's width, with its tip at
            // (2, 1).
            val s = width / 24f
            path.reset()
            path.moveTo(2 * s, 1 * s)
            path.lineTo(2 * s, 19 * s)
            path.lineTo(6.5f * s, 15 * s)
            path.lineTo(10 * s, 22.5f * s)
            path.lineTo(13.5f * s, 21 * s)
            path.lineTo(10 * s, 13.5f * s)
            path.lineTo(16.5f * s, 13.5f * s)
            path.close()
            // The path is drawn twice: filled white (or blue while held), then outlined in black
            // at 1.5 units.
            paint.style = Paint.Style.FILL
            paint.color = if (holding) 0xFF2997FF.toInt() else Color.WHITE
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * s
            paint.color = Color.BLACK
            canvas.drawPath(path, paint)
        }
    }
}
