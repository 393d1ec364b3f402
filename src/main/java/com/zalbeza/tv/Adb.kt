package com.zalbeza.tv

import android.content.Context
import dadb.AdbShellStream

object Adb {
    fun probe(ctx: Context): Unit = TODO()
    fun keyevent(ctx: Context, code: Int): String = TODO()
    fun tap(ctx: Context, x: Int, y: Int): Unit = TODO()
    fun swipe(ctx: Context, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int): Unit = TODO()
    fun openShell(ctx: Context): AdbShellStream = TODO()
}
