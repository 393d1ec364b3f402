package com.zalbeza.tv

import android.content.Context

object Setup {
    fun imeIsOurs(ctx: Context): Boolean = TODO()
    fun imeName(ctx: Context): String = TODO()
    fun accessibilityOn(ctx: Context): Boolean = TODO()
}
