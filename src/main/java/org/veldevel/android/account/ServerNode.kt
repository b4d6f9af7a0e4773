/*
 * Plain value holding one server's identity, address and readiness flag.
 */
package org.veldevel.android.account

data class ServerNode(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val ready: Boolean
)
