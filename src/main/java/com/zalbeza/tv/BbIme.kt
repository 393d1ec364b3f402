package com.zalbeza.tv

import android.inputmethodservice.InputMethodService

class BbIme : InputMethodService() {
    companion object {
        @Volatile
        var instance: BbIme? = null
    }

    data class Input(val active: Boolean, val password: Boolean, val action: Msg, val text: String, val session: Int)

    val input: Input get() = TODO()

    fun sendKey(code: Int): Msg = TODO()
    fun setText(text: String): Msg = TODO()
    fun commitText(text: String): Msg = TODO()
    fun editorAction(): Msg = TODO()
}
