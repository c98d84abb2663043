/*
 * Finds network scanners on the local network and keeps a saved list of scanners bound for push.
 * discover browses two DNS-SD service types through NsdManager while holding a multicast lock. It
 * resolves each hit into a ScannerDevice in the shared discovered map, then adds WS-Discovery
 * results on the executor and calls back once with the list sorted by name. connect takes either
 * an entry from that map or a manual host and port, and stores it in a JSON array in shared
 * preferences, which connections and findConnection read back. Once close has shut the executor
 * down, a discovery round that finishes reports failure.
 */
package com.brabelor.homeworkscanner

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class ScannerRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("scanner_connections", Context.MODE_PRIVATE)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Written by NSD callbacks and the executor, and read by connect. Each discover call clears
     * it, so a discovery id is only valid until the next round starts.
     */
    private val discovered = ConcurrentHashMap<String, ScannerDevice>()

    fun discover(callback: (Result<List<ScannerDevice>>) -> Unit) {
        discovered.clear()
        val types = listOf("_uscan._tcp.", "_uscans._tcp.")
        // Counts the service types still browsing. done makes sure the WS-Discovery step and the
        // callback run at most once.
        val pending = AtomicInteger(types.size)
        val done = AtomicBoolean(false)
        // Holds the indexes already finished, so several end signals for one type count only once.
        // These signals are the stop callback, a failure, and the 4500 ms fallback.
        val dnsFinished = ConcurrentHashMap.newKeySet<Int>()
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val multicastLock = wifi.createMulticastLock("zjy-scanner-discovery").apply {
            // With reference counting off, the isHeld checks followed by a single release are
            // enough to free the lock.
            setReferenceCounted(false)
            acquire()
        }
        // Once every mDNS search has ended, add WS-Discovery results and deliver the list exactly once.
        fun finishOne(index: Int) {
            if (!dnsFinished.add(index)) return
            // Example: with two types, the first finishOne drops pending from 2 to 1 and returns.
            // The second drops it to 0 and wins the compareAndSet.
            if (pending.decrementAndGet() != 0 || !done.compareAndSet(false, true)) return
            // WS-Discovery is run on the executor so its blocking probe stays off the main looper.
            // Once close() has shut the executor down, the round ends with the rejection instead.
            runCatching {
            executor.execute {
                try {
                    // A WS-Discovery failure becomes an empty list, so the mDNS results are still
                    // delivered.
                    val wsDevices = runCatching { WsDiscovery.discover() }.getOrDefault(emptyList())
                    // A WS-Discovery entry with the same id replaces the mDNS one.
                    wsDevices.forEach { discovered[it.id] = it }
                    callback(Result.success(discovered.values.sortedBy { it.name }))
                } finally {
                    if (multicastLock.isHeld) multicastLock.release()
                }
            }
            }.onFailure {
                if (multicastLock.isHeld) multicastLock.release()
                callback(Result.failure(it))
            }
        }
        fun finishAll() {
            for (index in types.indices) finishOne(index)
        }
        types.forEachIndexed { index, type ->
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
                override fun onDiscoveryStopped(serviceType: String) = finishOne(index)
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = finishOne(index)
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = finishOne(index)
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        // A service that fails to resolve is dropped without affecting the round.
                        override fun onResolveFailed(failedService: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            // Any exception while building the device skips only this service.
                            runCatching {
                            val address = resolved.host?.hostAddress ?: return
                            val host = NetworkPolicy.resolvePrivate(address)
                            val secure = type.startsWith("_uscans")
                            // The TXT attribute "ty" is decoded as UTF-8 to give the model,
                            // falling back to the service name.
                            val model = resolved.attributes["ty"]?.toString(Charsets.UTF_8) ?: resolved.serviceName
                            val hostText = host.hostAddress ?: return
                            // The id depends only on host and port. A scanner advertised under
                            // both types on the same port therefore keeps one entry, and the later
                            // result wins.
                            val id = NetworkPolicy.stableId("escl|$hostText|${resolved.port}")
                            discovered[id] = ScannerDevice(
                                id = id,
                                name = resolved.serviceName,
                                model = model,
                                host = hostText,
                                port = resolved.port,
                                secure = secure,
                                protocol = "ESCL_MDNS",
                                profileId = ScannerProfileCatalog.match(resolved.serviceName, model),
                            )
                            }
                        }
                    })
                }
            }
            listeners += listener
            // If starting discovery throws, that type counts as finished at once.
            runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { finishOne(index) }
        }
        // Stop mDNS browsing after a short window, then force completion if a stop callback never arrives.
        Handler(Looper.getMainLooper()).postDelayed({
            // Listener indexes line up with type indexes because both lists are filled in the same
            // order. A stop that throws, for example on a listener whose start failed, is
            // deduplicated by dnsFinished.
            listeners.forEachIndexed { index, listener ->
                runCatching { nsd.stopServiceDiscovery(listener) }.onFailure { finishOne(index) }
            }
        }, 3200)
        // Finishes any type still pending. Types that already finished are skipped, so the
        // callback still fires once.
        Handler(Looper.getMainLooper()).postDelayed({ finishAll() }, 4500)
    }

    fun connections(): List<ScannerDevice> {
        // Missing or unparseable stored JSON yields an empty array instead of an error.
        val array = runCatching { JSONArray(prefs.getString("items", "[]")) }.getOrDefault(JSONArray())
        // Stored entries that fail to parse are skipped one by one.
        return (0 until array.length()).mapNotNull { runCatching { ScannerDevice.fromJson(array.getJSONObject(it)) }.getOrNull() }
    }

    @Throws(UnknownHostException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun connect(discoveryId: String?, hostValue: String?, portValue: Int?, nameValue: String?): ScannerDevice {
        val draft = if (!discoveryId.isNullOrBlank()) {
            // Fails for ids from an earlier round, because discover cleared the map.
            discovered[discoveryId] ?: throw IllegalArgumentException("发现记录已过期，请重新发现扫描仪")
        } else {
            val host = NetworkPolicy.resolvePrivate(hostValue.orEmpty())
            // A missing port becomes 80, and out-of-range values are clamped: 70000 becomes 65535
            // and 0 becomes 1.
            val port = (portValue ?: 80).coerceIn(1, 65535)
            val name = nameValue?.takeIf { it.isNotBlank() } ?: "局域网扫描仪"
            val hostText = host.hostAddress ?: throw IllegalArgumentException("扫描仪地址无效")
            ScannerDevice(NetworkPolicy.stableId("scanner|$hostText|$port"), name, name, hostText, port, false, "MANUAL_IDENTITY", ScannerProfileCatalog.match(name))
        }
        // The profile is matched again using name, model and protocol.
        val connected = draft.copy(profileId = ScannerProfileCatalog.match(draft.name, draft.model, draft.protocol), status = "BOUND_FOR_PUSH")
        // Removing the old entry with the same id first means rebinding replaces it and moves it
        // to the end.
        val next = connections().filterNot { it.id == connected.id } + connected
        val array = JSONArray()
        next.forEach { array.put(it.toJson()) }
        // apply updates the in-memory preferences at once, so a following connections() call
        // already sees the new entry.
        prefs.edit().putString("items", array.toString()).apply()
        return connected
    }

    fun findConnection(id: String): ScannerDevice =
        connections().firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("扫描仪连接不存在，请由管理员重新绑定")

    /**
     * Interrupts running tasks and returns the queued ones that never started.
     */
    fun close(): List<Runnable> = executor.shutdownNow()
}
