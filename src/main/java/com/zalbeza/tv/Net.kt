/*
 * Gives the device's LAN IPv4 addresses and a short label for the active connection, naming wired
 * Ethernet or the Wi-Fi network.
 */
package com.zalbeza.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/** 小工具：本机局域网 IP 与连接标签。 */
object Net {
    const val PORT = 6688

    /**
     * Takes the first address in interface enumeration order, or "" when there is none.
     */
    fun ip(): String = localIps().firstOrNull().orEmpty()

    /** 全部可用局域网 IPv4。 */
    fun localIps(): List<String> {
        return try {
            // A null enumeration or a SocketException yields an empty list; only site-local
            // addresses on up, non-loopback interfaces are kept.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress } // 局域网 RFC1918
                .map { it.hostAddress!! }
        } catch (_: SocketException) { emptyList() }
    }

    /** 连接态：当前有线(以太网)或无线(Wi-Fi ssid)，其它=空。 */
    fun label(ctx: Context): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // With no active network or no capabilities, the label is empty.
        val nc = cm.getNetworkCapabilities(cm.activeNetwork) ?: return ""
        return when {
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ctx.getString(R.string.net_wired)
            // Ethernet is checked first, so it wins when both transports are present. ssid strips
            // the quotes, maps "<unknown ssid>" and empty names to null (which shows "Wi-Fi"), and
            // passes any real name to Privacy.note.
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ssid(ctx) ?: "Wi-Fi"
            else -> ""
        }
    }

    /** 当前 Wi-Fi 名；未知或为空时返回 null。 */
    @Suppress("DEPRECATION")
    fun ssid(ctx: Context): String? = ctx.getSystemService(WifiManager::class.java)
        .connectionInfo?.ssid?.removeSurrounding("\"")
        ?.takeIf { it != "<unknown ssid>" && it.isNotEmpty() }
        ?.also { Privacy.note(it) }
}
