/*
 * Holds a token, its expiry, the user, the server list, the chosen server id and an optional URI.
 */
package org.veldevel.android.account

class AccountSession(val token: String,
                     val expiresAt: Long,
                     val user: AccountUser,
                     val servers: List<ServerNode>,
                     val selectedId: String?,
                     val uri: String? = null) {
    /**
     * This is null when selectedId is null or matches no server; if ids repeat, the first match
     * wins.
     */
    val selected get() = servers.firstOrNull { it.id == selectedId }
    /**
     * Every field except token can be replaced, so a copy always keeps the original token.
     */
    fun with(user: AccountUser = this.user, servers: List<ServerNode> = this.servers,
             selectedId: String? = this.selectedId, uri: String? = this.uri,
             expiresAt: Long = this.expiresAt): AccountSession =
        AccountSession(token, expiresAt, user, servers, selectedId, uri)
}
