/*
 * Wraps IME text actions so that callers get a success flag paired with a message to show.
 */
package com.zalbeza.tv

/** Run a text action against the live IME, mapping KeyFailed/no-IME to a failure result. */
internal suspend fun textResult(action: BbIme.() -> Msg): Pair<Boolean, Msg> = try {
    // A missing IME is thrown as KeyFailed, so both failure paths end in the one catch below.
    val ime = BbIme.instance ?: throw KeyFailed(Msg(R.string.ime_not_current))
    true to ime.action()
} catch (e: KeyFailed) {
    false to e.msg
}
