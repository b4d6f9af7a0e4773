/*
 * Loads the shop's catalog, currencies and account-bound lists into one snapshot, and passes
 * quote, purchase, redemption and invoice calls through to the gateway. Every call runs on the io
 * dispatcher, which is Dispatchers.IO unless another is given. In load, each feed is wrapped by
 * capture, so an exception becomes a failed Result in that field while the later feeds still load.
 */
package org.veldevel.android.subscription

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.veldevel.android.account.AccountSession

/**
 * Snapshot load uses [capture] per feed: one failure flags its own section
 * rather than failing the whole snapshot.
 */
class ShopRepository(
    private val gateway: ShopGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * With a null session, methods, invoices and ledger become successful empty lists without
     * calling the gateway. The feeds are fetched one after another, not in parallel.
     */
    suspend fun load(session: AccountSession?): ShopSnapshot = withContext(io) {
        ShopSnapshot(
            catalog = capture { gateway.catalog() },
            currencies = capture { gateway.currencies() },
            methods = capture { session?.let { gateway.payMethods(it) } ?: emptyList() },
            invoices = capture { session?.let { gateway.invoices(it) } ?: emptyList() },
            ledger = capture { session?.let { gateway.ledger(it) } ?: emptyList() }
        )
    }

    suspend fun quote(gb: Int, seats: Int, months: Int): Quote = withContext(io) {
        gateway.quote(gb, seats, months)
    }

    suspend fun buy(session: AccountSession, order: PurchaseOrder): AccountSession =
        withContext(io) { gateway.buy(session, order) }

    suspend fun redeem(session: AccountSession, code: String): Pair<AccountSession, Redemption> =
        withContext(io) { gateway.redeem(session, code) }

    suspend fun invoice(session: AccountSession, id: String): Invoice? =
        withContext(io) { gateway.invoice(session, id) }

    suspend fun cancelInvoice(session: AccountSession, id: String): Invoice =
        withContext(io) { gateway.cancelInvoice(session, id) }

    suspend fun createInvoice(
        session: AccountSession,
        chain: String,
        sang: Long,
        key: String
    ): Invoice = withContext(io) { gateway.createInvoice(session, chain, sang, key) }
}

private inline fun <T> capture(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        // Rethrown so that a cancelled coroutine stops load instead of being recorded as a failed
        // feed.
        throw cancellation
    } catch (error: Exception) {
        Result.failure(error)
    }
