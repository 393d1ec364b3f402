/*
 * Thrown by Keys and Ircc when a key cannot be delivered.
 */
package com.zalbeza.tv

// 携带 Msg 而非成文字符串；message 按日志口径渲染。
class KeyFailed(val msg: Msg) : Exception() {
    override val message get() = Lang.log(msg)
}
