/*
 * Describes a scanner and converts it to and from JSON. baseUrl builds an http or https address
 * from host, port and secure. toJson adds the profile entry and fixed network fields, which
 * fromJson does not read back.
 */
package com.brabelor.homeworkscanner

import org.json.JSONObject

internal data class ScannerDevice(
    val id: String,
    val name: String,
    val model: String,
    val host: String,
    val port: Int,
    val secure: Boolean,
    val protocol: String,
    val profileId: String,
    val status: String = "DISCOVERED",
) {
    fun baseUrl(): String {
        // IPv6 literals must be bracketed in a URL authority
        val authorityHost = if (host.contains(':')) "[$host]" else host
        return "${if (secure) "https" else "http"}://$authorityHost:$port"
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("model", model)
        .put("host", host)
        .put("port", port)
        .put("secure", secure)
        .put("protocol", protocol)
        .put("profile_id", profileId)
        .put("profile", ScannerProfileCatalog.publicProfile(profileId))
        .put("status", status)
        .put("network_policy", "SAME_LAN_VIA_ROUTER_OR_AP")
        .put("wifi_direct", false)

    companion object {
        // Only id, name, host and port are required; a missing one makes getString or getInt
        // throw. Model falls back to name, and status falls back to CONNECTED rather than the
        // constructor's DISCOVERED.
        fun fromJson(value: JSONObject): ScannerDevice = ScannerDevice(
            id = value.getString("id"),
            name = value.getString("name"),
            model = value.optString("model", value.getString("name")),
            host = value.getString("host"),
            port = value.getInt("port"),
            secure = value.optBoolean("secure"),
            protocol = value.optString("protocol", "ESCL"),
            profileId = value.optString("profile_id", "generic-airscan-escl"),
            status = value.optString("status", "CONNECTED"),
        )
    }
}
