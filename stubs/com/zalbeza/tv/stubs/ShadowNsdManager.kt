/*
 * Host part, not app code: under Robolectric NsdManager discovers nothing, so this shadow hands
 * discoverServices, resolveService, registerService and their stops to JmDNS on this machine's LAN
 * address, as the TV's mDNS daemon would do for Android. Callbacks come on worker threads, as
 * Android's come on NsdManager's own thread. MdnsPeer below is a separate program: another TV on
 * the LAN (advertises _zalbeza._tcp and prints what it sees).
 */
package com.zalbeza.tv.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager as RobolectricNsd

/** The mDNS side shared by the shadow and MdnsPeer. */
object Mdns {
    /** The first up, multicast IPv4 address that is not loopback, a private (LAN) one first. */
    fun lanAddress(): InetAddress = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
        .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
        .sortedByDescending { it.isSiteLocalAddress }
        .firstOrNull() ?: InetAddress.getLoopbackAddress()

    /** "_zalbeza._tcp" (Android's form) to "_zalbeza._tcp.local." (JmDNS's). */
    fun type(nsdType: String) = nsdType.trim('.').removeSuffix(".local") + ".local."
}

@Implements(NsdManager::class)
class ShadowNsdManager : RobolectricNsd() {
    companion object {
        private val jmdns: JmDNS by lazy { JmDNS.create(Mdns.lanAddress(), "bbcast-tv") }
        /** Registration and discovery keep their order; resolves wait on the network in parallel. */
        private val serial = Executors.newSingleThreadExecutor { Thread(it, "nsd").apply { isDaemon = true } }
        private val resolves = Executors.newCachedThreadPool { Thread(it, "nsd-resolve").apply { isDaemon = true } }
        private val discoveries = ConcurrentHashMap<NsdManager.DiscoveryListener, Pair<String, ServiceListener>>()
        private val registrations = ConcurrentHashMap<NsdManager.RegistrationListener, ServiceInfo>()
    }

    private fun info(name: String, type: String) = NsdServiceInfo().apply { serviceName = name; serviceType = type }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        val found = object : ServiceListener {
            override fun serviceAdded(e: ServiceEvent) = listener.onServiceFound(info(e.name, serviceType))
            override fun serviceRemoved(e: ServiceEvent) = listener.onServiceLost(info(e.name, serviceType))
            override fun serviceResolved(e: ServiceEvent) {}
        }
        discoveries[listener] = Mdns.type(serviceType) to found
        serial.execute {
            listener.onDiscoveryStarted(serviceType)
            jmdns.addServiceListener(Mdns.type(serviceType), found)
        }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val (type, found) = discoveries.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        serial.execute {
            jmdns.removeServiceListener(type, found)
            listener.onDiscoveryStopped(type)
        }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        resolves.execute {
            val si = jmdns.getServiceInfo(Mdns.type(serviceInfo.serviceType), serviceInfo.serviceName, 6_000)
            val addr = si?.inet4Addresses?.firstOrNull()
            if (si == null || addr == null) listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            else listener.onServiceResolved(info(si.name, serviceInfo.serviceType).apply { host = addr; port = si.port })
        }
    }

    @Implementation
    override fun registerService(serviceInfo: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        val si = ServiceInfo.create(Mdns.type(serviceInfo.serviceType), serviceInfo.serviceName, serviceInfo.port, "")
        registrations[listener] = si
        serial.execute {
            try {
                jmdns.registerService(si)
                // JmDNS renames the service on a conflict, as Android does.
                listener.onServiceRegistered(info(si.name, serviceInfo.serviceType).apply { port = si.port })
            } catch (e: IOException) {
                registrations.remove(listener)
                listener.onRegistrationFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            }
        }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        val si = registrations.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        serial.execute {
            jmdns.unregisterService(si)
            listener.onServiceUnregistered(info(si.name, si.type))
        }
    }
}

/**
 * Another TV on the LAN, as its own program: advertises `_zalbeza._tcp` as NAME (default
 * "Living Room TV") on PORT (default 6688) and prints each `_zalbeza._tcp` service it sees.
 * Args: [NAME] [PORT]. Runs until stopped.
 */
object MdnsPeer {
    @JvmStatic
    fun main(args: Array<String>) {
        val type = Mdns.type("_zalbeza._tcp")
        val jm = JmDNS.create(Mdns.lanAddress(), "mdns-peer")
        jm.addServiceListener(type, object : ServiceListener {
            override fun serviceAdded(e: ServiceEvent) = jm.requestServiceInfo(e.type, e.name)
            override fun serviceRemoved(e: ServiceEvent) = println("lost: ${e.name}")
            override fun serviceResolved(e: ServiceEvent) =
                println("seen: ${e.name} at ${e.info.inet4Addresses.joinToString { it.hostAddress }}:${e.info.port}")
        })
        val me = ServiceInfo.create(type, args.getOrElse(0) { "Living Room TV" }, args.getOrNull(1)?.toInt() ?: 6688, "")
        jm.registerService(me)
        println("advertising ${me.name} on ${Mdns.lanAddress().hostAddress}")
        Runtime.getRuntime().addShutdownHook(Thread { jm.close() })
        Thread.currentThread().join()
    }
}
