package com.zalbeza.tv

import io.ktor.server.websocket.DefaultWebSocketServerSession

object Clients {
    suspend fun serve(session: DefaultWebSocketServerSession, device: Auth.Device, lang: String): Unit = TODO()
    fun broadcast() {}
    fun names(): List<String> = TODO()
    fun disconnect(token: String): Unit = TODO()
}
