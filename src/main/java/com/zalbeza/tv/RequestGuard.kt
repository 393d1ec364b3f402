/*
 * Gates each request: Host must be local, non-open paths need a device token, and only then does
 * proceed run, with non-cancellation errors answered as 500.
 */
package com.zalbeza.tv

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PipelineCall
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.request.host
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.util.concurrent.CancellationException

// 安全闸：校验 Host，设备令牌鉴权，异常收口
internal suspend fun PipelineContext<Unit, PipelineCall>.guardRequest() {
    val path = call.request.path()
    val host = call.request.host()
    // A Host outside the loopback names and Net.localIps() gets 403, and finish() stops later
    // pipeline stages.
    if (host != "localhost" && host != "127.0.0.1" && host !in Net.localIps()) {
        Diag.log("拒绝请求 $path：Host 不是本机地址")
        call.respondText("Host 不被允许", status = HttpStatusCode.Forbidden)
        finish(); return
    }
    // Root, /web/ and /api/pair skip the token check, so no device is stored for them.
    val open = path == "/" || path.startsWith("/web/") || path.startsWith("/api/pair")
    if (!open) {
        // The header wins, and the t query parameter is used only when the header is absent.
        val token = call.request.headers["X-BB-Token"] ?: call.request.queryParameters["t"]
        val device = Auth.device(token)
        if (device == null) {
            call.respondText("未授权", status = HttpStatusCode.Unauthorized); finish(); return
        }
        call.attributes.put(DeviceKey, device)
    }
    try {
        proceed()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a 500.
        throw e
    } catch (e: Exception) {
        Diag.log("接口出错 $path：$e")
        call.respondText(e.toString(), status = HttpStatusCode.InternalServerError)
    }
}
