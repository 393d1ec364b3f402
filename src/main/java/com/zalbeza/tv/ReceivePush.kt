package com.zalbeza.tv

import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel

// 接收推送上传的数据，令牌取自鉴权时登记的设备
internal suspend fun RoutingContext.receivePush(id: String) =
        Pushes.receive(id, call.attributes[DeviceKey].token, call.receive<ByteReadChannel>())
