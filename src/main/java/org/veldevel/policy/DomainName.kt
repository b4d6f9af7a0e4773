/*
 * Normalizes a domain name by trimming it, dropping trailing dots and lowercasing it, then
 * requires at least two valid labels.
 */
package org.veldevel.policy

object DomainName {
    private val label = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")

    fun parse(raw: String): String {
        val value = raw.trim().trimEnd('.').lowercase()
        val labels = value.split('.')
        require(value.length <= 253 && labels.size >= 2 && labels.all { it.matches(label) })
        return value
    }
}
