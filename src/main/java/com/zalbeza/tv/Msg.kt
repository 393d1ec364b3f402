/*
 * Holds a string resource id and format arguments, rendering them only when text is given a
 * Context.
 */
package com.zalbeza.tv

import android.content.Context
import androidx.annotation.StringRes

/**
 * 可带格式参数的懒本地化句柄：保存 @StringRes id 与格式参数，渲染推迟到 [text] 调用点。
 */
class Msg(@StringRes val id: Int, vararg val args: Any) {
    /**
     * 用调用点给的 [ctx] 渲染；参数中的 [Msg] 先用同一 [ctx] 渲染。
     */
    fun text(ctx: Context): String = ctx.getString(id, *args.map { if (it is Msg) it.text(ctx) else it }.toTypedArray())

    /**
     * Equality and hashCode compare the arguments element by element, so equal ids with equal args
     * match.
     */
    override fun equals(other: Any?): Boolean =
        other is Msg && other.id == id && other.args.contentEquals(args)

    override fun hashCode(): Int = id * 31 + args.contentHashCode()
}
