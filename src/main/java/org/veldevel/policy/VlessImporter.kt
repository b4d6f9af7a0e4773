/*
 * Turns a vless link into a VlessProfile, accepting only TLS over WebSocket. parse checks the raw
 * size, URI shape and UUID user info first, then decodes query pairs and checks them against a
 * fixed key list. It fills defaults from the host before building the profile. Any rejection
 * surfaces as an exception from require or from the URI or UUID parsers.
 */
package org.veldevel.policy

import java.net.URI
import java.net.URLDecoder
import java.util.UUID

object VlessImporter {
    fun parse(raw: String): VlessProfile { require(raw.length <= 8192); val value = raw.trim(); val uri = URI(value); require(uri.scheme == "vless" && uri.host != null && uri.port in 1..65535 && uri.rawPath.isNullOrEmpty()); val uuidText = requireNotNull(uri.rawUserInfo); require(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(uuidText))
        // Each part needs an '=': a bare "fp" fails, while "fp=" gives an empty value.
        val parameters = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { part -> val component = part.split('=', limit=2); require(component.size == 2); decode(component[0]) to decode(component[1]) }
        // Repeated keys are rejected here, before toMap would silently keep the last one.
        require(parameters.map { it.first }.distinct().size == parameters.size)
        val query = parameters.toMap()
        require(query.keys.all { it in setOf("encryption", "security", "sni", "fp", "alpn", "insecure", "allowInsecure", "type", "host", "path")})
        require(query["security"] == "tls" && query["type"] == "ws"); require(query["encryption"] == null || query["encryption"] == "none")
        require(listOf("insecure","allowInsecure").all{ query[it]==null || query[it] in setOf("0","false") })
        // sni defaults to the host, and the WebSocket host defaults to sni.
        val sni = query["sni"] ?: uri.host; val websocketHost = query["host"] ?: sni; require(validHost(sni) && validHost(websocketHost) && validHost(uri.host))
        val path = query["path"] ?: "/"; require(path.startsWith('/') && path.length <= 2048 && path.none { it.isISOControl() })
        val fingerprint = query["fp"]?.takeIf { it.isNotEmpty() }; require(fingerprint == null || fingerprint == "chrome")
        // "h2,http/1.1" gives two entries; an empty value splits to one empty string and fails.
        val alpn = query["alpn"]?.split(',') ?: listOf("http/1.1"); require(alpn.isNotEmpty() && alpn.all { it in setOf("h2", "http/1.1") })
        // A missing or blank fragment falls back to the host name.
        val name = uri.rawFragment?.let(::decode)?.ifBlank { uri.host } ?: uri.host
        require(name.length <= 100 && name.none { it.isISOControl() })
        return VlessProfile(name, uri.host, uri.port, UUID.fromString(uuidText), sni, fingerprint, alpn, websocketHost, path)
    }
    /**
     * '+' becomes %2B, so "a+b" decodes back to "a+b" rather than "a b".
     */
    private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    /**
     * isLetterOrDigit is Unicode-aware, so non-ASCII letters also pass.
     */
    private fun validHost(value: String) = value.isNotBlank() && value.length <= 253 && value.all { it.isLetterOrDigit() || it in ".-" }
}
