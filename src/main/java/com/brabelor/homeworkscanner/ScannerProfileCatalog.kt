/*
 * Classifies free-text scanner identifiers against a fixed profile list and renders profiles as
 * JSON. match joins and lowercases its inputs, then returns the id of the first profile with a
 * substring hit; publicProfile and publicCatalog turn ids back into JSON objects.
 */
package com.brabelor.homeworkscanner

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object ScannerProfileCatalog {
    private data class Profile(
        val id: String,
        val name: String,
        val patterns: List<String>,
        val maxPaper: String,
        val highSpeed: Boolean,
        val receiverProtocol: String,
        val setupHint: String,
    )

    /**
     * List order decides matches: "Brother ADS-4700W" contains "ads-4700" and "brother", but the
     * model-specific profile comes first, so it wins.
     */
    private val profiles = listOf(
        Profile("brother-ads-1800w", "Brother ADS-1800W", listOf("ads-1800"), "A4", false, "SFTP_PUSH", "在扫描仪 Web 管理页配置扫描到 SFTP；适合作为家庭/小办公室候选机型"),
        Profile("brother-ads-4x00", "Brother ADS-4300N / ADS-4700W / ADS-4900W", listOf("ads-4300", "ads-4700", "ads-4900"), "A4", true, "SFTP_PUSH", "在扫描仪 Web 管理页新建“扫描到 SFTP”配置"),
        Profile("brother-sftp", "Brother 支持 Scan-to-SFTP 的网络扫描仪", listOf("brother", "ads"), "按设备能力", false, "SFTP_PUSH", "使用扫描到网络/SFTP功能，将目标设为本机收件箱"),
        Profile("generic-sftp", "通用 Scan-to-SFTP 扫描仪", listOf("sftp"), "按设备能力", false, "SFTP_PUSH", "扫描仪必须支持自定义 SFTP 地址、端口、用户名和密码"),
        Profile("generic-network-scanner", "待验证的局域网扫描仪", listOf("airscan", "escl", "mopria", "wsd"), "按设备能力", false, "SFTP_PUSH_REQUIRED", "可发现不代表可接收；请确认设备支持 Scan-to-SFTP"),
    )

    fun match(vararg values: String): String {
        val text = values.joinToString(" ").lowercase(Locale.ROOT)
        /**
         * With no values the text is empty, nothing matches, and the generic id is returned.
         */
        return profiles.firstOrNull { profile -> profile.patterns.any { text.contains(it) } }?.id
            ?: "generic-network-scanner"
    }

    fun publicProfile(id: String): JSONObject {
        // An unknown id falls back to the last entry, the same generic profile that match returns
        // by default.
        val profile = profiles.firstOrNull { it.id == id } ?: profiles.last()
        return JSONObject()
            .put("id", profile.id)
            .put("name", profile.name)
            .put("max_paper", profile.maxPaper)
            .put("high_speed", profile.highSpeed)
            .put("transport", "SCANNER_TO_ANDROID_SAME_LAN")
            .put("protocol", profile.receiverProtocol)
            .put("setup_hint", profile.setupHint)
    }

    fun publicCatalog(): JSONArray =
        JSONArray().also { array -> profiles.forEach { array.put(publicProfile(it.id)) } }
}
