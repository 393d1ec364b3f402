package com.zalbeza.tv

import io.ktor.server.websocket.DefaultWebSocketServerSession

// 前端连接 WebSocket：交给 Clients 服务处理
// 前端语言取自 lang 参数
internal suspend fun DefaultWebSocketServerSession.serveClients() {
    // Set by guardRequest on token-checked paths; attributes[] throws when the key is absent.
    val device = call.attributes[DeviceKey]
    // Lang.of receives null when lang is omitted.
    val lang = Lang.of(call.request.queryParameters["lang"])
    Clients.serve(this, device, lang)
}
