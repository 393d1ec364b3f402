/*
 * The TV's keyboard. It follows the field being edited (active, password, editor action, text)
 * for the state clients see, carries the phone's text and edit keys into the current
 * InputConnection, and draws an on-screen keyboard with an English and a pinyin mode.
 */
package com.zalbeza.tv

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import android.widget.TextView

class BbIme : InputMethodService() {
    companion object {
        @Volatile
        var instance: BbIme? = null

        private val PASSWORDS = setOf(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        )
    }

    data class Input(val active: Boolean, val password: Boolean, val action: Msg, val text: String, val session: Int)

    private var session = 0

    /** The field being edited; each change is broadcast to the clients. */
    @Volatile
    var input = idle()
        private set

    private var pinyin = false
    private var board: Board? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        if (!restarting) session++
        if (pinyin) Pinyin.reset()
        refresh()
    }

    override fun onFinishInput() {
        super.onFinishInput()
        if (pinyin) Pinyin.reset()
        update(idle())
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        refresh()
    }

    private fun idle() = Input(false, false, Msg(R.string.raw, ""), "", session)

    private fun refresh() {
        val info = currentInputEditorInfo
        val ic = currentInputConnection
        if (!currentInputStarted || info == null || ic == null) return update(idle())
        val text = ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString().orEmpty()
        val password = info.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION) in PASSWORDS
        // A password's characters stay on the TV; clients see only how many there are.
        update(Input(true, password, action(info), if (password) "•".repeat(text.length) else text, session))
    }

    private fun update(now: Input) {
        if (now == input) return
        input = now
        Clients.broadcast()
        board?.let { Handler(mainLooper).post(it::show) }
    }

    /** A field that takes new lines gets Enter; otherwise its editor action. */
    private fun action(info: EditorInfo) = Msg(
        if (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) R.string.enter_newline
        else when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_GO -> R.string.enter_go
            EditorInfo.IME_ACTION_SEARCH -> R.string.enter_search
            EditorInfo.IME_ACTION_SEND -> R.string.enter_send
            EditorInfo.IME_ACTION_NEXT -> R.string.enter_next
            EditorInfo.IME_ACTION_PREVIOUS -> R.string.enter_previous
            else -> R.string.enter_done
        },
    )

    /** The label of the app that owns the field. */
    private fun target(): String {
        val pkg = currentInputEditorInfo?.packageName ?: return ""
        return runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
            .getOrDefault(pkg)
    }

    private fun connection(): InputConnection {
        if (!currentInputStarted) throw KeyFailed(Msg(R.string.no_input_field))
        return currentInputConnection ?: throw KeyFailed(Msg(R.string.key_no_input_connection))
    }

    /** Key down and up into the field (DEL, ENTER, arrows, OK). */
    fun sendKey(code: Int): Msg {
        val ic = connection()
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        refresh()
        return Msg(R.string.key_sent_to, KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_"), target())
    }

    /** Replaces the field's whole text with what the phone shows. */
    fun setText(text: String): Msg {
        val ic = connection()
        val old = ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.length ?: 0
        ic.beginBatchEdit()
        ic.finishComposingText()
        ic.setSelection(0, old)
        ic.commitText(text, 1)
        ic.endBatchEdit()
        refresh()
        return Msg(R.string.text_shown_to, target())
    }

    /** Inserts text at the cursor. */
    fun commitText(text: String): Msg {
        connection().commitText(text, 1)
        refresh()
        return Msg(R.string.text_committed_to, target())
    }

    /** Performs the editor's action, or sends Enter when it has none. */
    fun editorAction(): Msg {
        connection()
        val action = input.action
        if (!sendDefaultEditorAction(true)) sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
        refresh()
        return Msg(R.string.enter_sent, action)
    }

    override fun onCreateInputView(): View = Board().also { board = it }.root

    private fun composing() = pinyin && Pinyin.spelling.isNotEmpty()

    private fun letter(c: Char) {
        if (pinyin) Pinyin.type(this, c) else commitText(c.toString())
    }

    private fun pick(index: Int) {
        Pinyin.pick(index)?.let(::commitText)
    }

    /** The on-screen keyboard: composing text, candidates, three rows of letters and a bottom row. */
    private inner class Board {
        val spelling = TextView(this@BbIme)
        val candidates = LinearLayout(this@BbIme)
        val enter = key("") { if (composing()) commitText(Pinyin.spelling).also { Pinyin.reset() } else editorAction() }
        val root = LinearLayout(this@BbIme).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xF0202124.toInt())
            addView(spelling)
            addView(candidates)
            for (keys in listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")) addView(row().apply {
                keys.forEach { c -> addView(key(c.toString()) { letter(c) }) }
            })
            addView(row().apply {
                addView(key(getString(R.string.kb_lang)) { if (pinyin) Pinyin.reset(); pinyin = !pinyin })
                addView(key(getString(R.string.kb_space)) { if (composing()) pick(0) else commitText(" ") })
                addView(key("⌫") { if (composing()) Pinyin.backspace() else sendKey(KeyEvent.KEYCODE_DEL) }
                    .apply { tag = "DEL" })
                addView(enter.apply { tag = "ENTER" })
            })
            show()
        }

        fun row() = LinearLayout(this@BbIme).apply { gravity = Gravity.CENTER_HORIZONTAL }

        /** A key that is clicked, never focused, so the field keeps the focus. */
        fun key(text: String, press: () -> Unit) = TextView(this@BbIme).apply {
            this.text = text
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(24, 12, 24, 12)
            isFocusable = false
            setOnClickListener {
                try { press() } catch (_: KeyFailed) {}
                show()
            }
        }

        fun show() {
            spelling.text = if (composing()) Pinyin.display() else ""
            candidates.removeAllViews()
            if (composing()) Pinyin.candidates(0, 10).forEachIndexed { i, c -> candidates.addView(key(c) { pick(i) }) }
            enter.text = (if (input.active) input.action else Msg(R.string.enter_done)).text(this@BbIme)
        }
    }
}
