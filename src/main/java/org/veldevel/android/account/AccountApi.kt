/*
 * Runs the account operations as JSON HTTP calls through one ApiClient and passes every shop call
 * unchanged to a SubscriptionApi built on that same client. login exchanges credentials for a
 * token and an expiry, then runs refresh at once. refresh pulls the profile and server list and
 * chooses which server is selected. provision asks for a connection URI for that server and checks
 * it against the server's node, so it needs a session that refresh has already given a ready
 * selection.
 */
package org.veldevel.android.account

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject
import org.veldevel.android.R
import org.veldevel.android.subscription.PurchaseOrder
import org.veldevel.android.subscription.ShopGateway
import org.veldevel.android.subscription.SubscriptionApi
import org.veldevel.policy.VlessImporter

/** AccountGateway + ShopGateway over the v1 API. */
class AccountApi private constructor(private val client: ApiClient) :
    AccountGateway, ShopGateway {
    constructor(context: Context) : this(ApiClient(context))

    /**
     * Shares this object's client, so shop requests go through the same ApiClient as account
     * requests.
     */
    private val delegate = SubscriptionApi(client)

    override fun login(username: String, password: String): AccountSession {
        val login = client.request(
            "POST",
            "/api/v1/login",
            body = JSONObject().put("username", username).put("password", password).toString(),
        )
        // Missing fields make JSONObject throw, so a malformed login reply fails here.
        val token = login.getString("token")
        // Store an absolute expiry, in seconds.
        val expiresAt = System.currentTimeMillis() / 1000 + login.getLong("expiresIn")
        // Refreshes before returning so the session carries the server list and a default
        // selection; for example, with the clock at 1000 s and expiresIn 3600, the stored expiry
        // is 4600 unless /me reports sessionExpiresAt.
        return refresh(AccountSession(token, expiresAt, parseUser(login.getJSONObject("user")), emptyList(), null))
    }

    /**
     * Unlike login, this returns an empty server list and no selection; AccountController.signUp
     * refreshes the session afterwards.
     */
    override fun signup(username: String, password: String, email: String): AccountSession =
        client.request(
            "POST",
            "/api/v1/signup",
            body = JSONObject().put("username", username).put("password", password)
                .put("email", email).toString(),
        ).let { login ->
            AccountSession(
                login.getString("token"),
                System.currentTimeMillis() / 1000 + login.getLong("expiresIn"),
                parseUser(login.getJSONObject("user")),
                emptyList(),
                null,
            )
        }

    override fun refresh(session: AccountSession): AccountSession {
        val me = client.request("GET", "/api/v1/me", session.token)
        val user = parseUser(me)
        // The server list request passes no session token.
        val servers = parseServers(client.request("GET", "/api/v1/servers").getJSONArray("servers"))
        // Keeps the old selection only if that id is still listed, otherwise takes the first ready
        // server, otherwise null; for example, a stale "b" with servers [a not ready, c ready]
        // becomes "c".
        val current = session.selectedId?.takeIf { id -> servers.any { it.id == id } }
            ?: servers.firstOrNull { it.ready }?.id
        // The URI survives only when the selection is unchanged, and the expiry falls back to the
        // old one when /me omits sessionExpiresAt.
        return session.with(
            user,
            servers,
            current,
            session.uri.takeIf { current == session.selectedId },
            me.optLong("sessionExpiresAt", session.expiresAt),
        )
    }

    override fun provision(session: AccountSession): AccountSession {
        // These failures carry display resources that the controller shows to the user.
        val selected = session.selected ?: throw AccountFailure(R.string.select_server)
        if (!selected.ready) throw AccountFailure(R.string.server_unavailable)
        val encoded = URLEncoder.encode(selected.id, "UTF-8")
        val json = client.request(
            "GET", "/api/v1/connection?server_id=$encoded", session.token,
        )
        val uri = json.getString("uri")
        val imported = VlessImporter.parse(uri)
        // The reply's serverId and the host and port parsed from the URI must match the selected
        // node; a mismatch throws IllegalArgumentException, which the controller reports as a
        // network error.
        require(
            json.getString("serverId") == selected.id &&
                imported.server == selected.host && imported.port == selected.port,
        )
        // Only the URI changes; the user, servers and selection stay as they were.
        return session.with(uri = uri)
    }

    override fun logout(session: AccountSession) {
        client.request("POST", "/api/v1/logout", session.token, body = "{}")
    }

    /**
     * All calls from here on forward to the shared SubscriptionApi unchanged.
     */
    override fun catalog() = delegate.catalog()

    override fun currencies() = delegate.currencies()

    override fun payMethods(session: AccountSession) = delegate.payMethods(session)

    override fun quote(gb: Int, seats: Int, months: Int) = delegate.quote(gb, seats, months)

    override fun buy(session: AccountSession, order: PurchaseOrder) = delegate.buy(session, order)

    override fun redeem(session: AccountSession, code: String) = delegate.redeem(session, code)

    override fun invoices(session: AccountSession) = delegate.invoices(session)

    override fun invoice(session: AccountSession, id: String) = delegate.invoice(session, id)

    override fun cancelInvoice(session: AccountSession, id: String) = delegate.cancelInvoice(session, id)

    override fun createInvoice(session: AccountSession, chain: String, sang: Long, key: String) =
        delegate.createInvoice(session, chain, sang, key)

    override fun ledger(session: AccountSession) = delegate.ledger(session)
}
