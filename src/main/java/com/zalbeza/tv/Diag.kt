package com.zalbeza.tv

object Diag {
    fun log(text: String): Unit = TODO()
    fun result(name: String, text: String): Unit = TODO()
}
