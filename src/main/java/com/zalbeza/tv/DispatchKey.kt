/*
 * Wraps key dispatch so that KeyFailed becomes a false triple instead of an exception.
 */
package com.zalbeza.tv

// 热键分发：成功时带结果文本，失败时带原因与消息
internal suspend fun ServerService.dispatchKey(key: Key): Triple<Boolean, String, Msg?> = try {
    Triple(true, Keys.dispatch(this, key), null)
} catch (e: KeyFailed) {
    Triple(false, e.message, e.msg)
}
