/*
 * Sends one WS-Discovery Probe for scan devices to the standard multicast group, collects
 * ProbeMatch replies for a fixed window and turns each advertised address into a ScannerDevice.
 * discover builds the probe around a fresh MessageID, and a reply counts only if it echoes that id
 * in RelatesTo. Each XAddrs entry goes to device, which drops any host that
 * NetworkPolicy.resolvePrivate refuses. Devices are merged by stable id and returned in first-seen
 * order.
 */
package com.brabelor.homeworkscanner

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.util.UUID

/**
 * WS-Discovery (SOAP-over-UDP) probe for scanner devices on the LAN.
 */
internal object WsDiscovery {
    private const val GROUP = "239.255.255.250"
    private const val PORT = 3702

    /**
     * Listens for 2 seconds, so discover still answers within the bridge's 8-second wait after the
     * mDNS round. Only ProbeMatches that relate to this probe count.
     */
    fun discover(): List<ScannerDevice> {
        val messageId = "urn:uuid:${UUID.randomUUID()}"
        val probe = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
            " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"" +
            " xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\"><soap:Header>" +
            "<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>" +
            "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>" +
            "<wsa:MessageID>$messageId</wsa:MessageID></soap:Header>" +
            "<soap:Body><wsd:Probe><wsd:Types>wscn:ScanDeviceType</wsd:Types></wsd:Probe></soap:Body></soap:Envelope>"
            ).toByteArray(Charsets.UTF_8)
        // Keyed by id, so a device that answers more than once is listed once.
        val devices = LinkedHashMap<String, ScannerDevice>()
        // An unbound socket takes a free local port, so unicast ProbeMatches come back to it. The
        // 250 ms timeout lets the loop recheck the deadline, so a round can end up to 250 ms after
        // that deadline.
        DatagramSocket().use { socket ->
            socket.soTimeout = 250
            // SOAP-over-UDP sends a multicast message twice, since UDP may drop one.
            repeat(2) { socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName(GROUP), PORT)) }
            // 65507 bytes is the largest IPv4 UDP payload, so no single reply is cut short.
            val buffer = ByteArray(65507)
            val deadline = System.currentTimeMillis() + 2000
            while (System.currentTimeMillis() < deadline) {
                // A new packet each pass, because receive shrinks a packet's length to the last
                // datagram, and a reused packet would cap the next read.
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // Only the received length is decoded, since the shared buffer still holds bytes
                // from longer earlier replies.
                val reply = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // \Q…\E makes the id match literally, so replies to other probes are skipped.
                if (!Regex("RelatesTo[^>]*>\\s*\\Q$messageId\\E\\s*<").containsMatchIn(reply)) continue
                // One XAddrs element may list several whitespace-separated URLs. Each one is tried
                // alone, and an address that fails to parse or resolve is dropped by runCatching
                // without losing the rest.
                Regex("XAddrs[^>]*>([^<]*)<").findAll(reply)
                    .flatMap { it.groupValues[1].trim().split(Regex("\\s+")) }
                    .forEach { address -> runCatching { device(URI(address)) }.onSuccess { devices[it.id] = it } }
            }
        }
        return devices.values.toList()
    }

    // Public hosts are refused by resolvePrivate, like the mDNS path.
    private fun device(address: URI): ScannerDevice {
        val secure = address.scheme == "https"
        val hostText = NetworkPolicy.resolvePrivate(address.host).hostAddress
            ?: throw IllegalArgumentException("扫描仪地址无效")
        // A URI without a port reports -1, so an https address gets 443 and an http one gets 80,
        // while an explicit port such as 5357 is kept.
        val port = if (address.port > 0) address.port else if (secure) 443 else 80
        val name = "局域网扫描仪 $hostText"
        return ScannerDevice(
            id = NetworkPolicy.stableId("wsd|$hostText|$port"),
            name = name,
            model = name,
            host = hostText,
            port = port,
            secure = secure,
            protocol = "WSD",
            profileId = ScannerProfileCatalog.match(name, "WSD"),
        )
    }
}
