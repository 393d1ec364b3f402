package com.zalbeza.tv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalbeza.tv.stubs.ImeHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ImeTest {
    private lateinit var screen: ActivityController<Activity>
    private lateinit var edit: EditText

    /** A focused EditText, with the host's input-method manager starting BbIme on it. */
    @Before
    fun focusField() {
        ImeHost.start(RuntimeEnvironment.getApplication())
        screen = Robolectric.buildActivity(Activity::class.java).setup()
        edit = EditText(screen.get())
        screen.get().setContentView(edit)
        edit.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The phone's text fills the field and the state; DEL removes a character; no field fails. */
    @Test
    fun textFromPhone() = runBlocking {
        assertEquals(true, textResult { setText("1234") }.first)
        assertEquals("1234", edit.text.toString())
        assertEquals("1234", BbIme.instance!!.input.text)
        Keys.dispatch(edit.context, Key.DEL)
        assertEquals("123", BbIme.instance!!.input.text)
        screen.pause()
        assertEquals(false to Msg(R.string.no_input_field), textResult { setText("x") })
    }

    /** Typing n i h a o in pinyin mode through the real engine; delete undoes a letter; the pick commits and clears. */
    @Test
    fun pinyinOnKeyboard() {
        val keyboard = BbIme.instance!!.onCreateInputView()
        fun click(text: String) = find(keyboard, text)!!.performClick()
        click(edit.context.getString(R.string.kb_lang))
        "nihao".forEach { click("$it") }
        assertNotNull(find(keyboard, "你好"))
        click("⌫")
        assertEquals("niha", Pinyin.spelling)
        click("o")
        click("你好")
        assertEquals("你好", edit.text.toString())
        // The committed sentence leaves no choice behind in the engine for a backspace to undo.
        Pinyin.backspace()
        assertEquals(0, Pinyin.total)
    }

    private fun find(v: View, text: String): View? =
        if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }
}
