/*
 * Holds the connection settings that VlessImporter builds from a checked link.
 */
package org.veldevel.policy

import java.util.UUID

class VlessProfile(
    val name: String,
    val server: String,
    val port: Int,
    val uuid: UUID,
    val serverName: String,
    val fingerprint: String?,
    val alpn: List<String>,
    val websocketHost: String,
    val websocketPath: String,
) {
    /**
     * Prints no field, so logged profiles omit the UUID.
     */
    override fun toString(): String = "VlessProfile(credentials=redacted)"
}
