/*
 * Tests the scanner half of the NativeApp bridge. Each call sends {"method","params"} JSON to
 * scannerCall on a worker thread and reads back an object with ok plus either data or error.
 * Helpers chain: connect saves a manual scanner, startInbox starts the inbox for it, push uploads
 * files over SFTP, and pages polls until processing catches up. discover simulates mDNS
 * announcements through the shadow NsdManager. Every test gets a new activity, which is torn down
 * afterward unless the test already destroyed it.
 */
package com.brabelor.smartclassroom

import android.Manifest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.sshd.client.SshClient
import org.apache.sshd.sftp.client.SftpClientFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class HomeworkScannerTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        controller = AppHost.start()
        activity = controller.get()
    }

    @After
    fun stop() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun call(method: String, params: JSONObject = JSONObject(), whileWaiting: () -> Unit = {}): JSONObject {
        val bridge = AppHost.bridge(activity) as MainActivity.NativeBridge
        val request = JSONObject().put("method", method).put("params", params).toString()
        // Goes through AppHost.call, so the bridge runs off the main thread while the looper keeps
        // running, as it would from page JavaScript.
        return JSONObject(AppHost.call(whileWaiting) { bridge.scannerCall(request) })
    }

    private fun data(method: String, params: JSONObject = JSONObject()): JSONObject =
        call(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("data")

    @Test
    fun discoverWithoutTheLanPermissionAsksForIt() {
        // No permission is granted at start, so discovery must fail and ask for
        // NEARBY_WIFI_DEVICES.
        val reply = call("discover")
        assertFalse(reply.getBoolean("ok"))
        assertTrue(reply.getString("error").startsWith("请允许附近设备权限"))
        assertArrayEquals(arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun platformAndCatalogDescribeTheScanner() {
        assertTrue(data("platform").getBoolean("scanner_inbox"))
        val catalog = data("catalog")
        // A new install is expected to offer 5 profiles and no saved connections.
        assertEquals(5, catalog.getJSONArray("profiles").length())
        assertEquals(0, catalog.getJSONArray("connections").length())
    }

    @Test
    fun badRequestsAnswerWithTheirErrors() {
        val bridge = AppHost.bridge(activity) as MainActivity.NativeBridge
        fun error(raw: String) = JSONObject(AppHost.call { bridge.scannerCall(raw) }).getString("error")
        // The 65536-character padding makes the raw request exceed 65536 characters even though
        // its method is valid.
        assertEquals("原生扫描请求过大", error("{\"method\":\"platform\",\"pad\":\"${"x".repeat(65536)}\"}"))
        assertEquals("原生扫描请求格式无效", error("{method"))
        assertEquals("不支持的原生扫描操作", error("{\"method\":\"print\"}"))
        // The 200-character host yields an error cut to exactly 180 characters.
        val long = call("connect", JSONObject().put("host", "1:".repeat(100))).getString("error")
        assertEquals(180, long.length)
    }

    @Test
    fun discoverListsMdnsAndWsDiscoveryScannersByName() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // While the ScannerStandIn opened on lanAddress and port 5357 is in use, the round is
        // expected to add a WSD entry named from that host text after the mDNS entry.
        val items = ScannerStandIn(AppHost.lanAddress, 5357).use {
            discover("Brother ADS-4700W" to "192.168.77.20")
        }
        assertEquals(listOf("Brother ADS-4700W", "局域网扫描仪 ${AppHost.lanAddress}"), names(items))
        assertEquals("brother-ads-4x00", items.getJSONObject(0).getString("profile_id"))
        assertEquals(5357, items.getJSONObject(1).getInt("port"))
        assertEquals("WSD", items.getJSONObject(1).getString("protocol"))
        // No Wi-Fi lock may remain held once the round ends.
        assertEquals(0, shadowOf(activity.getSystemService(WifiManager::class.java)).activeLockCount)
    }

    @Test
    fun discoverLeavesOutPublicHostsAndForgetsEarlierRounds() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // The public address is left out of the first round, the empty second round replaces it,
        // and the first round's id is then refused as expired.
        val first = discover("Brother ADS-4700W" to "192.168.77.20", "Public ADS" to "8.8.8.8")
        assertEquals(listOf("Brother ADS-4700W"), names(first))
        assertEquals(0, discover().length())
        val stale = call("connect", JSONObject().put("discovery_id", first.getJSONObject(0).getString("id")))
        assertEquals("发现记录已过期，请重新发现扫描仪", stale.getString("error"))
    }

    @Test
    fun connectSavesAManualScannerOnceWithItsProfile() {
        // Saving the same host, port and name twice keeps one connection with the first id.
        val scanner = connect()
        assertEquals("brother-ads-4x00", scanner.getString("profile_id"))
        assertEquals("BOUND_FOR_PUSH", scanner.getString("status"))
        connect()
        val connections = data("catalog").getJSONArray("connections")
        assertEquals(1, connections.length())
        assertEquals(scanner.getString("id"), connections.getJSONObject(0).getString("id"))
    }

    @Test
    fun connectRefusesPublicAndLoopbackHosts() {
        // Public and loopback hosts are refused with the same message.
        for (host in listOf("8.8.8.8", "127.0.0.1")) {
            assertEquals("只允许连接同一校园网内的私有地址", call("connect", JSONObject().put("host", host)).getString("error"))
        }
    }

    @Test
    fun inboxStartsOnTheLanAddressReportsAndStops() {
        val status = startInbox()
        assertEquals(AppHost.lanAddress, status.getString("host"))
        assertEquals("inbox-user", status.getString("username"))
        assertEquals(20, status.getString("password").length)
        assertTrue(status.getBoolean("ready"))
        // Opening a TCP connection proves a listener is on the reported host and port, because
        // Socket throws otherwise.
        Socket(status.getString("host"), status.getInt("port")).close()
        assertTrue(data("inboxStatus").getBoolean("running"))
        val stopped = data("stopInbox")
        assertFalse(stopped.getBoolean("running"))
        assertEquals("扫描收件箱尚未启用", stopped.getString("message"))
    }

    @Test
    fun inboxNeedsASavedConnection() {
        // An unknown connection id fails and leaves the inbox stopped.
        val reply = call("startInbox", JSONObject().put("connection_id", "unknown"))
        assertEquals("扫描仪连接不存在，请由管理员重新绑定", reply.getString("error"))
        assertFalse(data("inboxStatus").getBoolean("running"))
    }

    @Test
    fun destroyClosesTheInboxAndEndsADiscoveryRound() {
        val status = startInbox()
        shadowOf(activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // whileWaiting runs on the main thread while discovery is in flight, so the activity is
        // destroyed mid-round, and the guard keeps it to one teardown.
        val reply = call("discover", whileWaiting = { if (!activity.isDestroyed) controller.pause().stop().destroy() })
        assertFalse(reply.getBoolean("ok"))
        assertEquals(0, shadowOf(activity.getSystemService(WifiManager::class.java)).activeLockCount)
        // After destroy the inbox port refuses connections.
        assertThrows(ConnectException::class.java) { Socket(status.getString("host"), status.getInt("port")).close() }
    }

    @Test
    fun pushedImageAndPdfBecomeCorrectedPages() {
        val inbox = startInbox()
        // One image plus a two-page PDF gives 3 pages: the image first, then the PDF pages
        // numbered in order.
        push(inbox, "page.jpg" to page("jpg"), "scan.pdf" to pdf(2))
        val pages = pages(3)
        val image = pages.getJSONObject(0)
        assertEquals("page.jpg", image.getString("source_name"))
        assertTrue(image.getJSONObject("processing").getBoolean("perspective_correction"))
        assertEquals("/__native-homework-scanner/thumbnails/${image.getString("id")}", image.getString("thumbnail"))
        assertEquals(listOf("scan.pdf · 第 1 页", "scan.pdf · 第 2 页"),
            (1..2).map { pages.getJSONObject(it).getString("source_name") })

        // A page turned by 4° with no outline to correct is deskewed, so its result has no tilt left.
        push(inbox, "tilted.png" to page("png", bed = Color.WHITE))
        val tilted = pages(4).getJSONObject(3)
        assertEquals(4.0, tilted.getJSONObject("processing").getDouble("deskew_degrees"), 0.5)
        // Feeding the processed output back in should need no further deskew, within 0.5°.
        push(inbox, "again.jpg" to File(activity.filesDir, "scanner-pages/processed/${tilted.getString("id")}.jpg").readBytes())
        assertEquals(0.0, pages(5).getJSONObject(4).getJSONObject("processing").getDouble("deskew_degrees"), 0.5)
    }

    @Test
    fun unsupportedAndEmptyUploadsAreRefusedAndWait() {
        // A text file and an empty image stay in the incoming folder, and the 4-second wait gives
        // the importer time to have acted.
        push(startInbox(), "notes.txt" to "homework".toByteArray(), "empty.jpg" to ByteArray(0))
        Thread.sleep(4000)
        assertEquals(0, data("pages").getJSONArray("pages").length())
        assertEquals(setOf("notes.txt", "empty.jpg"), incoming().list()!!.toSet())
    }

    @Test
    fun onlyAFileThatStoppedGrowingIsImported() {
        startInbox()
        val bytes = page("jpg")
        val file = File(incoming(), "growing.jpg")
        // chunk is size/8+1, so the file arrives in at most 8 appends 400 ms apart. No page may
        // appear while it is still growing, and one page must appear once it stops.
        val chunk = bytes.size / 8 + 1
        for (start in bytes.indices step chunk) {
            assertEquals(0, data("pages").getJSONArray("pages").length())
            file.appendBytes(bytes.copyOfRange(start, minOf(bytes.size, start + chunk)))
            Thread.sleep(400)
        }
        assertEquals(1, pages(1).length())
    }

    @Test
    fun acknowledgeArchivesTheChosenPages() {
        push(startInbox(), "one.jpg" to page("jpg"), "two.png" to page("png"))
        val pages = pages(2)
        val chosen = pages.getJSONObject(0).getString("id")
        // Only the chosen page leaves the list, and its processed image moves under archive.
        assertTrue(data("acknowledge", JSONObject().put("page_ids", JSONArray().put(chosen))).getBoolean("acknowledged"))
        val left = data("pages").getJSONArray("pages")
        assertEquals(listOf(pages.getJSONObject(1).getString("id")), (0 until left.length()).map { left.getJSONObject(it).getString("id") })
        assertTrue(File(activity.filesDir, "scanner-pages/archive/processed/$chosen.jpg").isFile)
    }

    @Test
    fun pageImagesAreServedToTheAppOriginOnly() {
        push(startInbox(), "page.jpg" to page("jpg"))
        val id = pages(1).getJSONObject(0).getString("id")
        val webView = AppHost.webView(activity)
        val client = shadowOf(webView).webViewClient
        for (kind in listOf("pages", "thumbnails")) {
            // Both routes are expected to return the JPEG with no-store and nosniff headers. Its
            // first byte 0xFF is the start of a JPEG marker.
            val response = client.shouldInterceptRequest(webView, AppHost.request("https://classroom.example/__native-homework-scanner/$kind/$id"))
            assertEquals("image/jpeg", response.mimeType)
            assertEquals("no-store", response.responseHeaders["Cache-Control"])
            assertEquals("nosniff", response.responseHeaders["X-Content-Type-Options"])
            assertEquals(0xFF, response.data.use { it.read() })
        }
        // An unknown id, another host or a POST returns null, which leaves the request to the
        // WebView.
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("https://classroom.example/__native-homework-scanner/pages/unknown")))
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("https://other.example/__native-homework-scanner/pages/$id")))
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("https://classroom.example/__native-homework-scanner/pages/$id", "POST")))
    }

    /** Runs a discover round in which mDNS finds each (name, address) as a _uscan._tcp scanner. */
    private fun discover(vararg scanners: Pair<String, String>): JSONArray {
        // The shadow NsdManager exposes the listeners the app registers, so the test can drive
        // discovery callbacks itself.
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        var announced = false
        // whileWaiting polls until the app has registered a "_uscan._tcp." listener, and the
        // announced flag then limits the announcements to a single pass.
        return call("discover", whileWaiting = {
            val listener = nsd.getDiscoveryListeners("_uscan._tcp.")?.firstOrNull()
            if (!announced && listener != null) {
                announced = true
                for ((name, address) in scanners) {
                    val found = NsdServiceInfo().apply { serviceName = name; serviceType = "_uscan._tcp." }
                    listener.onServiceFound(found)
                    // Every resolved scanner uses port 80 and carries its name in the "ty" TXT
                    // attribute.
                    val resolved = NsdServiceInfo().apply {
                        serviceName = name
                        host = InetAddress.getByName(address)
                        port = 80
                        setAttribute("ty", name)
                    }
                    // Answers each resolve request the app made for this service.
                    nsd.getResolveListeners(found)?.forEach { it.onServiceResolved(resolved) }
                }
            }
        }).getJSONObject("data").getJSONArray("items")
    }

    private fun names(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("name") }

    /**
     * connect deduplicates, so repeated calls reuse one connection for lanAddress on port 8080.
     */
    private fun connect() = data("connect", JSONObject().put("host", AppHost.lanAddress).put("port", 8080).put("name", "Brother ADS-4700W"))

    /**
     * Returns the inbox status, whose host, port, username and password push uses.
     */
    private fun startInbox() = data("startInbox", JSONObject().put("connection_id", connect().getString("id")))

    private fun incoming() = File(activity.filesDir, "scanner-pages/incoming")

    /** Uploads the files over SFTP with the inbox's credentials, as a scanner does. */
    private fun push(status: JSONObject, vararg files: Pair<String, ByteArray>) {
        // Connects and authenticates with a 10-second limit on each step, then writes each file at
        // the SFTP root. The tests expect uploads to land in the incoming folder.
        SshClient.setUpDefaultClient().use { client ->
            client.start()
            client.connect(status.getString("username"), status.getString("host"), status.getInt("port"))
                .verify(10_000).session.use { session ->
                    session.addPasswordIdentity(status.getString("password"))
                    session.auth().verify(10_000)
                    SftpClientFactory.instance().createSftpClient(session).use { sftp ->
                        files.forEach { (name, bytes) -> sftp.write("/$name").use { it.write(bytes) } }
                    }
                }
        }
    }

    /** Waits up to 20 s for the inbox to list [count] pages. */
    private fun pages(count: Int): JSONArray {
        // 100 polls 200 ms apart give the 20-second limit.
        repeat(100) {
            val pages = data("pages").getJSONArray("pages")
            if (pages.length() >= count) return pages
            Thread.sleep(200)
        }
        throw AssertionError("fewer than $count pages arrived")
    }

    /** A light, ruled page slightly turned on a dark scanner bed. */
    private fun page(format: String, bed: Color = Color(40, 40, 40)): ByteArray {
        // The 800×1100 sheet at (200, 250) has its center at (600, 800), the rotation point, so it
        // turns 4° in place. Its 24 ruled lines sit at y = 350 to 1270, 40 px apart.
        val image = BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = bed
        graphics.fillRect(0, 0, 1200, 1600)
        graphics.rotate(Math.toRadians(4.0), 600.0, 800.0)
        graphics.color = Color(235, 235, 230)
        graphics.fillRect(200, 250, 800, 1100)
        graphics.color = Color.BLACK
        for (y in 350 until 1300 step 40) graphics.fillRect(260, y, 680, 6)
        graphics.dispose()
        // ImageIO's built-in writers cover both "jpg" and "png".
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    }

    private fun pdf(pageCount: Int): ByteArray = PDDocument().use { document ->
        repeat(pageCount) {
            // Each A6 page gets 16 bars, at y = 60 to 360, filled by one call.
            val page = PDPage(PDRectangle.A6)
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                for (y in 60 until 380 step 20) content.addRect(30f, y.toFloat(), 230f, 4f)
                content.fill()
            }
        }
        // The document is saved to memory, and use closes it afterward.
        ByteArrayOutputStream().also(document::save).toByteArray()
    }
}
