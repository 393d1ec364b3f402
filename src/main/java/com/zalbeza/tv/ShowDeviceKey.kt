/*
 * Forwards a pressed key to the accessibility service for on-screen display.
 */
package com.zalbeza.tv

/**
 * Show the pressed key through the accessibility service, labelled with the device's name up to
 * the first " · ".
 *
 * No-op unless the accessibility service is running.
 */
internal fun showDeviceKey(key: Key, device: Auth.Device) {
    // A name without " · " is passed whole, because substringBefore returns the full string when
    // the delimiter is absent.
    BbAccessibilityService.instance?.showKey(key, device.name.substringBefore(" · "))
}
