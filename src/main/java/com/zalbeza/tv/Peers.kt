/*
 * Finds other TVs on the local network and advertises this one, using the platform's DNS-SD
 * service discovery for one fixed service type and port. start obtains NsdManager and begins
 * discovery, so it has to run before advertise or any resolve can touch nsd. Each found service
 * goes through resolve, which removes duplicates and queues it. next runs one resolveService at a
 * time, and the resolve callbacks store IPv4 peers in found and call done, which pulls the next
 * queued service. advertise registers this device and records the name the system assigned in
 * myName, which list and discovery use to leave out this device. stop clears all of this, and the
 * started flag and the stop count make late callbacks drop their results.
 */
package com.zalbeza.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap

/**
 * 找同一局域网里的其他电视。底层是系统自带的局域网服务发现（NsdManager），
 * 服务类型 `_zalbeza._tcp`，端口 6688。解析严格串行，同时只有一个在路上。
 */
object Peers {

    private const val TYPE = "_zalbeza._tcp"
    private const val PORT = Net.PORT

    data class Peer(val name: String, val host: String, val port: Int) {
        val url get() = "http://$host:$port/"
    }

    /**
     * started is written under the lock but read from NSD callback threads, so it is volatile to
     * make stop's write visible to them.
     */
    @Volatile
    private var started = false

    /** Counts stops, so a resolve callback from before a stop leaves a later start's slot alone. */
    @Volatile
    private var stops = 0

    /** 上次注册的「名字 地址」，没变就不重复注册。 */
    private var advertised = ""

    /** 本机注册成功后的服务名，用来过滤自己；写入在注册成功回调和 stop 里。 */
    @Volatile
    private var myName = ""

    /** key = 服务名。回调可能来自不同线程，故用线程安全表。 */
    private val found = ConcurrentHashMap<String, Peer>()

    /**
     * myName is filtered out again here because this device's own entry can land in found before
     * the registration callback sets myName. The result is a fresh list sorted by name.
     */
    fun list() = found.values.filter { it.name != myName }.sortedBy { it.name }

    private lateinit var nsd: NsdManager

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            // Other services are only filtered by name at this point; resolve does the rest of the
            // duplicate checks.
            if (info.serviceName != myName) resolve(info)
        }
        override fun onServiceLost(info: NsdServiceInfo) {
            // The leave message is logged only when an entry was actually stored.
            if (found.remove(info.serviceName) != null) {
                Diag.log("局域网里的电视离开：${info.serviceName}")
            }
        }
        override fun onDiscoveryStarted(type: String) {
            Diag.result("局域网发现", "已开始")
        }
        override fun onStartDiscoveryFailed(type: String, code: Int) {
            Diag.result("局域网发现", "启动失败，错误码 $code")
        }
        override fun onDiscoveryStopped(type: String) {}
        override fun onStopDiscoveryFailed(type: String, code: Int) {}
    }
    private var registration: NsdManager.RegistrationListener? = null

    /** 解析串行器：resolveService 同时只让一个在路上。 */
    private val queue = ArrayDeque<NsdServiceInfo>()
    /** 正在解析的服务名；null 表示空闲。 */
    private var resolving: String? = null

    /** 取得 NsdManager 并开始发现。 */
    @Synchronized
    fun start(ctx: Context) {
        // started is set before discovery begins so that next accepts services found right away.
        nsd = ctx.getSystemService(NsdManager::class.java)
        started = true
        nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
    }

    /** 收摊：停发现、撤广播、清候选。 */
    @Synchronized
    fun stop() {
        started = false
        stops++
        // Any exception from stopping discovery is swallowed so the remaining cleanup still runs.
        runCatching { nsd.stopServiceDiscovery(discovery) }
        registration?.let { runCatching { nsd.unregisterService(it) } }
        registration = null
        // Clearing advertised makes the next advertise call register again, even with the same
        // name and address.
        advertised = ""
        myName = ""
        found.clear()
        queue.clear()
        // resolving is reset so that resolution can start after a later start; in-flight callbacks
        // see started false or a newer stop count and return without calling done.
        resolving = null
    }

    /** 注册本机广播；名字和地址都没变就不动，地址为空只撤销旧的注册。 */
    @Synchronized
    fun advertise(name: String, ip: String) {
        val key = "$name $ip"
        if (key == advertised) return
        advertised = key
        registration?.let { nsd.unregisterService(it) }
        registration = null
        // An empty ip leaves the service unregistered. advertised is already updated, so repeating
        // the same empty call does nothing.
        if (ip.isEmpty()) return
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Privacy.note(info.serviceName)
                // The name from the callback is used, not the requested one, because the system
                // can rename the service on a conflict.
                myName = info.serviceName
                Diag.result("局域网广播", "已注册 ${info.serviceName}（$ip）")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {
                Diag.result("局域网广播", "注册失败，错误码 $code")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        registration = listener
        nsd.registerService(
            NsdServiceInfo().apply {
                // Only the name, type and port are registered; ip serves only the comparison key
                // and the log.
                serviceName = name; serviceType = TYPE; port = PORT
            },
            NsdManager.PROTOCOL_DNS_SD,
            listener,
        )
    }

    /** 挂到进来的发现：去重、排队，空闲就起解析。 */
    @Synchronized
    private fun resolve(info: NsdServiceInfo) {
        val name = info.serviceName
        // A service is skipped if it is already resolved, being resolved, or waiting in the queue.
        if (found.containsKey(name) || name == resolving) return
        if (queue.any { it.serviceName == name }) return
        queue.addLast(info)
        next()
    }

    /** 仍在运行且空闲时，取下一个排队的服务去解析。 */
    @Synchronized
    private fun next() {
        if (!started || resolving != null) return
        val info = queue.removeFirstOrNull() ?: return
        // resolving is set before the call so that resolve and next see the slot as taken.
        resolving = info.serviceName
        val stop = stops
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(r: NsdServiceInfo) {
                // stop() 之后还在途的解析回调直接丢弃，不再写进候选列表。
                if (!started || stop != stops) return
                Privacy.note(r.serviceName)
                @Suppress("DEPRECATION")
                val host = r.host
                if (host is Inet4Address) {
                    // put returns the previous value, so only a newly seen peer that is not this
                    // device gets logged. This device's own entry is still stored, and list hides
                    // it.
                    if (found.put(r.serviceName, Peer(r.serviceName, host.hostAddress!!, r.port)) == null
                        && r.serviceName != myName) {
                        Diag.log("发现局域网里的电视：${r.serviceName}（${host.hostAddress}:${r.port}）")
                    }
                } else {
                    // 不是 IPv4 的地址不收，只记一笔。
                    Diag.log("局域网里的电视 ${r.serviceName} 只解析到 $host，不是 IPv4，跳过")
                }
                done()
            }
            override fun onResolveFailed(i: NsdServiceInfo, code: Int) {
                // stop() 之后还在途的解析失败回调同样丢弃。
                if (!started || stop != stops) return
                Diag.log("解析局域网里的电视 ${i.serviceName} 失败，错误码 $code")
                done()
            }
        })
    }

    /** 一个解析落定（成败都算），空出位置、接着解析下一个。 */
    @Synchronized
    private fun done() {
        // Example: A is resolving and B is queued. When A settles, this clears the slot and next
        // starts B.
        resolving = null
        next()
    }
}
