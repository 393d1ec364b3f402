/*
 * Hands the id path parameter to Pushes.install, and a missing id throws.
 */
package com.zalbeza.tv

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.installPush() = Pushes.install(call.parameters["id"]!!)
