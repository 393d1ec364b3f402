/*
 * Host stand-in, not app code: Robolectric has no input-method manager, so this plays Android's
 * for BbIme. It creates the keyboard service and follows the focus: a global focus listener on each
 * activity window, and a look every 200 ms at the topmost shown window's focused view (dialogs,
 * closed windows). When a text field has it, BbIme's input starts on the field's InputConnection
 * through InputMethodService's hidden doStartInput (so currentInputConnection and
 * currentInputEditorInfo work), the field's text changes reach BbIme as selection updates, and the
 * keyboard's input view shows in a window at the bottom of the screen; when the focus leaves, input
 * finishes and the keyboard hides. Calls into the field from other threads run on the main thread,
 * where Android's IPC would deliver them.
 */
package com.zalbeza.tv.stubs

import android.app.Activity
import android.app.Application
import android.graphics.PixelFormat
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import com.zalbeza.tv.BbIme
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric

object ImeHost {
    private lateinit var ime: BbIme
    private lateinit var wm: WindowManager
    private lateinit var keyboard: View
    private var field: View? = null

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = ime.onUpdateSelection(-1, -1,
            Selection.getSelectionStart(s), Selection.getSelectionEnd(s),
            BaseInputConnection.getComposingSpanStart(s), BaseInputConnection.getComposingSpanEnd(s))
    }

    fun start(app: Application) {
        ime = Robolectric.buildService(BbIme::class.java).create().get()
        wm = app.getSystemService(WindowManager::class.java)
        keyboard = ime.onCreateInputView()
        field = null
        poll()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) =
                a.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> focus(now) }
            override fun onActivityResumed(a: Activity) = focus(a.currentFocus)
            override fun onActivityPaused(a: Activity) {
                if (field != null && field?.rootView === a.window.decorView) finishInput()
            }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun poll() {
        val global = WindowManagerGlobal.getInstance()
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        val roots = (views.get(global) as List<View>).filter { it.isShown && it !== keyboard }
        focus(roots.lastOrNull { it.hasFocus() }?.findFocus())
        Handler(Looper.getMainLooper()).postDelayed(::poll, 200)
    }

    private fun focus(now: View?) {
        if (now === field) return
        if (now != null && now.onCheckIsTextEditor()) startInput(now) else if (field != null) finishInput()
    }

    private fun startInput(view: View) {
        (field as? TextView)?.removeTextChangedListener(watcher)
        val info = EditorInfo().apply { packageName = view.context.packageName; fieldId = view.id }
        val ic = view.onCreateInputConnection(info) ?: return finishInput()
        field = view
        (view as? TextView)?.addTextChangedListener(watcher)
        hidden("doStartInput", onMain(view, ic), info, false)
        if (keyboard.parent == null) wm.addView(keyboard, WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT).apply { gravity = Gravity.BOTTOM })
    }

    private fun finishInput() {
        (field as? TextView)?.removeTextChangedListener(watcher)
        field = null
        hidden("doFinishInput")
        if (keyboard.parent != null) wm.removeView(keyboard)
    }

    private fun hidden(name: String, vararg args: Any) {
        val method = InputMethodService::class.java.declaredMethods.first { it.name == name }
        method.isAccessible = true
        method.invoke(ime, *args)
    }

    /**
     * The field's connection, with each call run on the main thread. Key events go into the
     * field's window, as the system's input dispatch would deliver them.
     */
    private fun onMain(view: View, ic: InputConnection) = Proxy.newProxyInstance(
        InputConnection::class.java.classLoader, arrayOf(InputConnection::class.java),
    ) { _, method, args ->
        val call = {
            if (method.name == "sendKeyEvent") view.rootView.dispatchKeyEvent(args[0] as KeyEvent)
            else try { method.invoke(ic, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.cause!! }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) call()
        else FutureTask(call).also { Handler(Looper.getMainLooper()).post(it) }.get(10, TimeUnit.SECONDS)
    } as InputConnection
}
