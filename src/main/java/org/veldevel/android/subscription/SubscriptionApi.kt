/*
 * SubscriptionApi maps each ShopGateway call onto one ApiClient request and passes the JSON reply
 * to a parser from SubscriptionModels. Catalog, quote and currency lookups go out without a token,
 * while payment, invoice, ledger, purchase and redemption calls send session.token. Endpoints
 * answering with a list use requestArray, the rest use request. Purchases and redemptions return a
 * new session built by session.with from the user object in the reply.
 */
package org.veldevel.android.subscription

import org.json.JSONObject
import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.ApiClient
import org.veldevel.android.account.parseUser

class SubscriptionApi(private val client: ApiClient) : ShopGateway {
    override fun catalog(): Catalog =
        parseCatalog(client.request("GET", "/api/v1/plans"))

    /**
     * The three integers go straight into the query string, so no encoding step is involved.
     */
    override fun quote(gb: Int, seats: Int, months: Int): Quote =
        parseQuote(client.request("GET", "/api/v1/plans/custom/quote?quota_gb=$gb&seats=$seats&months=$months"))

    override fun currencies(): List<Currency> =
        parseCurrencies(client.requestArray("GET", "/api/v1/currencies"))

    override fun payMethods(session: AccountSession): List<PayMethod> =
        parseMethods(client.request("GET", "/api/v1/payments/methods", session.token))

    override fun invoices(session: AccountSession): List<Invoice> =
        parseInvoices(client.requestArray("GET", "/api/v1/payments/invoices", session.token))

    /**
     * The id is placed into the path exactly as given.
     */
    override fun invoice(session: AccountSession, id: String): Invoice =
        parseInvoice(client.request("GET", "/api/v1/payments/invoices/$id", session.token))

    /**
     * Cancelling posts an empty JSON object as the body and returns the invoice as the server now
     * reports it.
     */
    override fun cancelInvoice(session: AccountSession, id: String): Invoice =
        parseInvoice(client.request("POST", "/api/v1/payments/invoices/$id/cancel", session.token, "{}"))

    /**
     * The key travels as idempotency_key in the body, next to the chain and the sang amount.
     */
    override fun createInvoice(session: AccountSession, chain: String, sang: Long, key: String): Invoice =
        parseInvoice(client.request("POST", "/api/v1/payments/invoices", session.token,
            JSONObject().put("chain", chain).put("sang_amount", sang).put("idempotency_key", key).toString()))

    override fun ledger(session: AccountSession): List<LedgerEntry> =
        parseLedger(client.requestArray("GET", "/api/v1/credits/ledger", session.token))

    /** Purchases the ordered plan and returns the session with the refreshed user. */
    override fun buy(session: AccountSession, order: PurchaseOrder): AccountSession {
        val body = JSONObject().put("plan_id", order.planId).put("months", order.months)
            .put("auto_renew", order.autoRenew).put("idempotency_key", order.key)
        // Only the "custom" plan carries quota_gb and seats; for any other plan id they are left
        // out of the body.
        if (order.planId == "custom") body.put("quota_gb", order.gb).put("seats", order.seats)
        val response = client.request("POST", "/api/v1/plans/purchase", session.token, body.toString())
        return session.with(parseUser(response))
    }

    /** Redeems a code, returning the refreshed session and what it granted. */
    override fun redeem(session: AccountSession, code: String): Pair<AccountSession, Redemption> {
        val body = JSONObject().put("code", code).toString()
        val response = client.request("POST", "/api/v1/redeem", session.token, body)
        val updated = session.with(parseUser(response))
        // Both the user and the "redeemed" object come from the same reply; getJSONObject throws
        // JSONException if "redeemed" is absent.
        return updated to parseRedemption(response.getJSONObject("redeemed"))
    }
}
