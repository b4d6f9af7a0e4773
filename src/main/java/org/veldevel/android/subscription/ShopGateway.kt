package org.veldevel.android.subscription

import org.json.JSONException
import org.veldevel.android.account.AccountSession

/**
 * What a pool gives the subscription shop: the catalog, prices, invoices and
 * purchases. Calls on the caller's account take its session.
 */
interface ShopGateway {

    /**
     * JSONException marks a reply that could not be parsed.
     */
    @Throws(JSONException::class)
    fun catalog(): Catalog

    @Throws(JSONException::class)
    fun payMethods( session: AccountSession ): List<PayMethod>

    @Throws(JSONException::class)
    fun ledger( session: AccountSession ): List<LedgerEntry>

    @Throws(JSONException::class)
    fun invoices( session: AccountSession ): List<Invoice>

    /**
     * Nullable, unlike invoices(), so callers must handle no invoice.
     */
    fun invoice( session: AccountSession, id: String ): Invoice?

    /** The live price for the given storage, seats and term. */
    fun quote( gb: Int, seats: Int, months: Int ): Quote

    fun createInvoice( session: AccountSession, chain: String, sang: Long, key: String ): Invoice

    fun cancelInvoice( session: AccountSession, id: String ): Invoice

    /**
     * Returns a new session alongside the redemption, so callers can carry it forward.
     */
    fun redeem( session: AccountSession, code: String ): Pair<AccountSession, Redemption>

    /**
     * Yields an account session, not an invoice or receipt.
     */
    fun buy( session: AccountSession, order: PurchaseOrder ): AccountSession

    @Throws(JSONException::class)
    fun currencies(): List<Currency>
}
