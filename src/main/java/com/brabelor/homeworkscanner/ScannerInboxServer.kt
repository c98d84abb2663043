/*
 * Runs an SFTP-only server on the device's first site-local IPv4 Wi-Fi or Ethernet address, rooted
 * at the page store's incoming directory, and imports uploaded files once their size stops
 * changing. start builds the server on first use or when the address has changed, then schedules a
 * one-second poll of the incoming directory. stop and close both tear down through stopServer, and
 * close also ends the poll thread. The port and credentials persist in shared preferences. The
 * public methods are synchronized, while the poll runs on its own thread and shares the concurrent
 * stableFiles map.
 */
package com.brabelor.homeworkscanner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.Inet4Address
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.json.JSONObject

/**
 * Receives scanner uploads over the LAN. Only the SFTP subsystem is exposed;
 * no shell or driver surface is offered to the network.
 */
class ScannerInboxServer(private val context: Context, private val pageStore: PageStore) {

    private val prefs = context.getSharedPreferences("scanner_inbox", Context.MODE_PRIVATE)
    private val poller = Executors.newSingleThreadScheduledExecutor()
    /**
     * Maps a file's absolute path to its last seen size and how many consecutive polls saw that
     * size. It is concurrent because the poll thread writes it while stopServer clears it from a
     * caller's thread.
     */
    private val stableFiles = ConcurrentHashMap<String, Pair<Long, Int>>()
    private var server: SshServer? = null
    private var activeHost: String? = null
    private var activePort = 0
    private var pollTask: ScheduledFuture<*>? = null

    @Synchronized
    fun start(): JSONObject {
        val address = localAddress()
            ?: throw IllegalStateException("请先连接可访问扫描仪的 Wi-Fi 或有线局域网")
        // A server bound to an old address is torn down so the block below rebuilds it on the
        // current one. If the address is unchanged, the running server is reused.
        if (server != null && activeHost != address) stopServer()
        if (server == null) {
            val sshd = SshServer.setUpDefaultServer()
            // If no port is free, findPort throws before any field is set, so server stays null.
            activePort = findPort()
            activeHost = address
            sshd.host = address
            sshd.port = activePort
            // The host key file lives in noBackupFilesDir, so the key survives restarts and
            // clients see the same host identity.
            sshd.keyPairProvider = SimpleGeneratorHostKeyProvider(
                File(context.noBackupFilesDir, "scanner-inbox-hostkey.ser").toPath()
            )
            // The credentials are read from preferences at each login attempt rather than captured
            // once.
            sshd.passwordAuthenticator = PasswordAuthenticator { suppliedUser, suppliedPassword, _ ->
                constantTimeEquals(suppliedUser, username()) &&
                    constantTimeEquals(suppliedPassword, password())
            }
            // Clients see the incoming directory as the root "/", which matches remote_path in
            // status.
            sshd.fileSystemFactory = VirtualFileSystemFactory(pageStore.incomingDirectory().toPath())
            sshd.subsystemFactories = listOf(SftpSubsystemFactory.Builder().build())
            sshd.start()
            server = sshd
            // Polling starts only after sshd.start succeeds. The fixed delay means a slow import
            // postpones the next poll instead of overlapping it.
            pollTask = poller.scheduleWithFixedDelay(::collectStableDeliveries, 1, 1, TimeUnit.SECONDS)
        }
        return status()
    }

    @Synchronized
    fun status(): JSONObject {
        val currentAddress = localAddress()
        val networkUnchanged = activeHost != null && activeHost == currentAddress
        return JSONObject()
            .put("running", server != null)
            .put("driver_control", false)
            .put("transport", "SFTP")
            .put("host", activeHost ?: JSONObject.NULL)
            .put("port", activePort.takeIf { it > 0 } ?: 2222)
            .put("username", username())
            .put("password", password())
            .put("remote_path", "/")
            .put("ready", server != null && networkUnchanged)
            .put(
                "message",
                when {
                    // A missing network is reported first, even while a server is running.
                    currentAddress == null -> "请先连接 Wi-Fi 或有线局域网"
                    server != null && !networkUnchanged -> "局域网地址已变化，请重新启用接收"
                    server == null -> "扫描收件箱尚未启用"
                    else -> "等待扫描仪发送文件"
                }
            )
    }

    private fun collectStableDeliveries() {
        val incoming = pageStore.incomingDirectory()
        // listFiles gives null if the directory is missing or unreadable, and then the poll does
        // nothing. Hidden and .part files are skipped.
        val files = incoming.listFiles()
            ?.filter { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".part", true) }
            ?: return
        files.forEach { file ->
            val previousSize = stableFiles[file.absolutePath]
            val size = file.length()
            // Worked example: sizes 100, 100, 100 over three polls give counts 0, 1 and 2, so the
            // import happens on the third poll. Any size change resets the count to 0.
            val stableCount = if (previousSize?.first == size) previousSize.second + 1 else 0
            stableFiles[file.absolutePath] = size to stableCount
            if (stableCount >= 2) {
                val imported = runCatching { pageStore.importIncoming(file) }
                if (imported.isSuccess) {
                    // The tracking entry is dropped, and the file deleted, only after a successful
                    // import.
                    stableFiles.remove(file.absolutePath)
                    file.delete()
                }
                // A failed import waits about two minutes of polls before it is retried.
                imported.exceptionOrNull()?.let { stableFiles[file.absolutePath] = file.length() to -120 }
            }
        }
    }

    private fun findPort(): Int {
        // The stored port is clamped to 1024–65535, then it and up to ten following ports are
        // tried. A stored 65530 scans only 65530 to 65535.
        val preferred = prefs.getInt("port", 2222).coerceIn(1024, 65535)
        val port = (preferred..minOf(65535, preferred + 10)).firstOrNull { candidate ->
            runCatching { ServerSocket(candidate).use {} }.isSuccess
        } ?: throw IllegalStateException("PAD 上没有可用的扫描收件箱端口")
        // Saving the chosen port makes the next start try it first.
        prefs.edit().putInt("port", port).apply()
        return port
    }

    private fun username(): String =
        prefs.getString("username", null) ?: "inbox-user".also { prefs.edit().putString("username", it).apply() }

    /**
     * The password is generated once and persisted, so it stays the same across restarts until the
     * preferences are cleared.
     */
    private fun password(): String =
        prefs.getString("password", null) ?: randomSecret().also { prefs.edit().putString("password", it).apply() }

    private fun randomSecret(): String {
        // The alphabet leaves out look-alike characters such as I, O, l, 0 and 1. Twenty picks
        // from these 56 symbols give about 116 bits.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        val random = SecureRandom()
        return buildString { repeat(20) { append(alphabet[random.nextInt(alphabet.length)]) } }
    }

    /**
     * Lengths that differ give false.
     */
    private fun constantTimeEquals(left: String, right: String): Boolean =
        MessageDigest.isEqual(left.toByteArray(Charsets.UTF_8), right.toByteArray(Charsets.UTF_8))

    private fun localAddress(): String? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The result depends on the order of allNetworks. The first non-loopback, site-local IPv4
        // address on a Wi-Fi or Ethernet network wins.
        return manager.allNetworks.asSequence()
            .filter { network ->
                manager.getNetworkCapabilities(network)?.let {
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                } == true
            }
            .flatMap { network ->
                manager.getLinkProperties(network)?.linkAddresses.orEmpty().asSequence()
            }
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress
    }

    private fun stopServer() {
        // A failure to stop is ignored so the state reset below still runs.
        runCatching { server?.stop(true) }
        server = null
        activeHost = null
        activePort = 0
        // cancel(false) lets a poll already in progress finish. Clearing the counts makes every
        // file start its stability count again after a restart.
        pollTask?.cancel(false)
        pollTask = null
        stableFiles.clear()
    }

    @Synchronized
    fun stop(): JSONObject {
        stopServer()
        return status()
    }

    @Synchronized
    fun close() {
        stopServer()
        // After this the instance cannot be started again, because scheduling on a shut-down
        // executor is rejected.
        poller.shutdownNow()
    }
}
