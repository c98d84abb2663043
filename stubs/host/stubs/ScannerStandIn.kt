// Stand-in for a LAN scanner (a device, not rebuilt): it only answers WS-Discovery probes for
// scanners, on 239.255.255.250:3702 inside the project's LAN namespace, with a ProbeMatch whose
// XAddrs carry its own address and port (settings lan.address and scanner.port).
// Run it there with `bash start.sh scanner`.
package stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.UUID
import kotlin.concurrent.thread

class ScannerStandIn(private val address: String, private val port: Int) : Closeable {
    private val group = InetSocketAddress(InetAddress.getByName("239.255.255.250"), 3702)
    private val endpoint = "urn:uuid:${UUID.randomUUID()}"
    private val socket = MulticastSocket(3702).apply {
        joinGroup(group, NetworkInterface.getByInetAddress(InetAddress.getByName(address)))
    }
    /**
     * It sends no Hello when it starts and no Bye when closed, unlike a WS-Discovery device, so
     * clients find it only by probing.
     */
    private val listener = thread(isDaemon = true, name = "scanner-stand-in") {
        val buffer = ByteArray(65507)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.onFailure { return@thread }
            val probe = String(packet.data, 0, packet.length, Charsets.UTF_8)
            // Only probes naming ScanDeviceType get an answer, while in WS-Discovery a probe that
            // names no Types matches every device.
            if (!probe.contains("discovery/Probe<") || !probe.contains("ScanDeviceType")) continue
            val messageId = Regex("MessageID[^>]*>([^<]+)<").find(probe)?.groupValues?.get(1)?.trim() ?: continue
            val reply = probeMatch(messageId).toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private fun probeMatch(relatesTo: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"" +
        " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
        " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"" +
        " xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\"><soap:Header>" +
        "<wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>" +
        "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>" +
        "<wsa:MessageID>urn:uuid:${UUID.randomUUID()}</wsa:MessageID>" +
        "<wsa:RelatesTo>$relatesTo</wsa:RelatesTo></soap:Header><soap:Body><wsd:ProbeMatches><wsd:ProbeMatch>" +
        "<wsa:EndpointReference><wsa:Address>$endpoint</wsa:Address></wsa:EndpointReference>" +
        "<wsd:Types>wscn:ScanDeviceType</wsd:Types><wsd:XAddrs>http://$address:$port/wsd/scan</wsd:XAddrs>" +
        "<wsd:MetadataVersion>1</wsd:MetadataVersion></wsd:ProbeMatch></wsd:ProbeMatches></soap:Body></soap:Envelope>"

    override fun close() {
        socket.close()
        listener.join()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val address = System.getProperty("lan.address", "192.168.77.1")
            val port = System.getProperty("scanner.port", "5357").toInt()
            ScannerStandIn(address, port)
            println("scanner stand-in answers WS-Discovery probes as http://$address:$port/wsd/scan")
            Thread.currentThread().join()
        }
    }
}
