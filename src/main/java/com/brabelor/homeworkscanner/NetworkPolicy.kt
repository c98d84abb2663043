/*
 * Limits scanner connections to private LAN addresses and turns strings into short hex
 * identifiers. resolvePrivate resolves a host and returns the first address that isPrivateLan
 * accepts, or throws if none qualifies. stableId does not use the address checks.
 */
package com.brabelor.homeworkscanner

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest

internal object NetworkPolicy {
    fun resolvePrivate(host: String): InetAddress {
        // Blank names and names over 253 characters are rejected before any lookup. The length is
        // measured before trimming.
        require(host.isNotBlank() && host.length <= 253) { "扫描仪地址无效" }
        // Brackets around an IPv6 literal are stripped before resolving. Lookup failures propagate
        // from getAllByName.
        val addresses = InetAddress.getAllByName(host.trim().removeSurrounding("[", "]"))
        return addresses.firstOrNull { isPrivateLan(it) }
            ?: throw IllegalArgumentException("只允许连接同一校园网内的私有地址")
    }

    fun isPrivateLan(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isMulticastAddress) return false
        // Java's site-local test covers 10/8, 172.16/12 and 192.168/16; its link-local test covers
        // 169.254/16 and fe80::/10.
        if (address.isSiteLocalAddress || address.isLinkLocalAddress) return true
        return when (address) {
            // IPv6 unique local addresses (fc00::/7)
            is Inet6Address -> address.address[0].toInt() and 0xff and 0xfe == 0xfc
            // Shared address space used by carrier-grade NAT (100.64.0.0/10)
            is Inet4Address -> address.address[0].toInt() == 100 && address.address[1].toInt() and 0xc0 == 64
            else -> false
        }
    }

    fun stableId(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Keeps the first 12 digest bytes as 24 lowercase hex characters; for example, byte 0x0a
        // becomes "0a".
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }
}
