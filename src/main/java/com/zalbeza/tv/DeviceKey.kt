package com.zalbeza.tv

import io.ktor.util.AttributeKey

/** Attribute key carrying the request's Auth.Device. */
val DeviceKey = AttributeKey<Auth.Device>("device")
