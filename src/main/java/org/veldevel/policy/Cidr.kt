/*
 * Parses CIDR text into a network address with every host bit cleared, then tests whether an
 * address string falls inside it. Parsing and matching both go through numericAddress, which
 * checks IPv6 text against the regex and IPv4 text against four decimal parts, giving 16 or 4
 * bytes. Addresses of different byte lengths never match.
 */
package org.veldevel.policy

import java.net.InetAddress

/**
 * Exact CIDR matcher for IPv4 and IPv6.
 */
class Cidr private constructor(
    private val address: ByteArray,
    val prefix: Int,
) {
    fun contains(ip: String): Boolean {
        // Text that fails to parse counts as outside the range instead of throwing.
        val other = runCatching { numericAddress(ip) }.getOrNull() ?: return false
        if (other.size != address.size) return false
        var bitsLeft = prefix
        var byteIndex = 0
        while (bitsLeft > 0) {
            // For a prefix of 20, bytes 0 and 1 use mask 0xff, then bitsLeft is 4, so byte 2 uses
            // 0xf0; a prefix of 0 compares nothing and matches any address of the same length.
            val mask = (0xff shl (8 - bitsLeft.coerceAtMost(8))) and 0xff
            if ((address[byteIndex].toInt() and mask) != (other[byteIndex].toInt() and mask)) return false
            bitsLeft -= 8
            byteIndex += 1
        }
        return true
    }

    override fun toString(): String = "${InetAddress.getByAddress(address).hostAddress}/$prefix"

    companion object {
        // The IPv6 text forms of RFC 4291 2.2: eight groups, "::" for one or more zero groups, and
        // a dotted-quad tail.
        private const val H16 = "[0-9A-Fa-f]{1,4}"
        private const val DEC = "(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])"
        private const val LS32 = "(?:$H16:$H16|$DEC(?:\\.$DEC){3})"
        private val IPV6 = Regex(
            listOf(
                "(?:$H16:){6}$LS32", "::(?:$H16:){5}$LS32", "(?:$H16)?::(?:$H16:){4}$LS32",
                "(?:(?:$H16:){0,1}$H16)?::(?:$H16:){3}$LS32", "(?:(?:$H16:){0,2}$H16)?::(?:$H16:){2}$LS32",
                "(?:(?:$H16:){0,3}$H16)?::$H16:$LS32", "(?:(?:$H16:){0,4}$H16)?::$LS32",
                "(?:(?:$H16:){0,5}$H16)?::$H16", "(?:(?:$H16:){0,6}$H16)?::",
            ).joinToString("|"),
        )

        fun parse(text: String): Cidr {
            val parts = text.trim().split('/')
            require(parts.size in 1..2)
            val address = numericAddress(parts[0])
            // Without a slash, the prefix covers the whole address, 32 or 128 bits.
            val prefix = if (parts.size == 2) parts[1].toInt() else address.size * 8
            require(prefix in 0..(address.size * 8))
            val normalized = address.copyOf()
            // Clear every host bit past the prefix.
            for (bit in prefix until address.size * 8) {
                normalized[bit / 8] = (normalized[bit / 8].toInt() and (1 shl (7 - bit % 8)).inv()).toByte()
            }
            return Cidr(normalized, prefix)
        }

        private fun numericAddress(text: String): ByteArray =
            if (':' in text) {
                require(text.matches(IPV6))
                val bytes = InetAddress.getByName(text).address
                // Java returns IPv4-mapped forms as 4-byte addresses, so this size check rejects
                // them.
                require(bytes.size == 16)
                bytes
            } else {
                val parts = text.split('.')
                require(parts.size == 4 && parts.all { it.matches(Regex("0|[1-9][0-9]{0,2}")) && it.toInt() in 0..255 })
                parts.map { it.toInt().toByte() }.toByteArray()
            }
    }
}
