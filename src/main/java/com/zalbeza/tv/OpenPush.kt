/*
 * Hands the id path parameter to Pushes.open, and a missing id throws.
 */
package com.zalbeza.tv

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.openPush() = Pushes.open(call.parameters["id"]!!)
