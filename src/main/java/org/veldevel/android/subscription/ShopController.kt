/*
 * Keeps the shop part of the app state in step with the pool: it loads the catalog, currencies,
 * pay methods, invoices and ledger, fetches delayed price quotes, and runs purchases, redemptions
 * and invoice actions. Every change goes through `update`, which rewrites only `shop` inside the
 * shared `MutableStateFlow<AppState>`. Loads and quotes are tied to the current account token, and
 * a newer call cancels or outdates an older one. Calls that change the account run inside
 * `accounts.perform`, and a successful purchase or redemption saves the new session, then calls
 * `load()` again.
 */
package org.veldevel.android.subscription

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.veldevel.android.AppState
import org.veldevel.android.R
import org.veldevel.android.ShopState
import org.veldevel.android.account.AccountController
import org.veldevel.android.account.AccountFailure
import org.veldevel.android.account.AccountSession

// ---------------------------------------------------------------------------
// The invoice merge.
// ---------------------------------------------------------------------------

/**
 * Replaces every invoice with the same id as [invoice], or puts [invoice] first
 * when none matches.
 */
internal fun List<Invoice>.upsert(invoice: Invoice): List<Invoice> =
    if ( any( { it.id == invoice.id } ) ) map( { if ( it.id == invoice.id ) invoice else it } ) else listOf( invoice ) + this

class ShopController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    private val repository: ShopRepository,
    private val accounts: AccountController,
    private val preferences: SharedPreferences
) {
    /**
     * Remembers an invoice request that has not finished yet, so a retry with the same owner,
     * chain and amount sends the same key.
     */
    private data class InvoiceRequest(
        val owner: String,
        val chain: String,
        val amount: Long,
        val key: String
    )

    private var quoteJob: Job? = null
    private var loadJob: Job? = null
    private var loadToken: String? = null
    /**
     * Grows by one on each started load, so only the newest load may clear `loading`.
     */
    private var loadGeneration = 0
    private var invoiceRequest: InvoiceRequest? = null

    private fun update(change: (ShopState) -> ShopState) {
        state.update { it.copy(shop = change(it.shop)) }
    }

    fun load() {
        val account = state.value.account
        // A running load for the same token is left alone, and a token change restarts the load.
        if (loadJob?.isActive == true && loadToken == account?.token) return
        loadJob?.cancel()
        loadToken = account?.token
        val generation = ++loadGeneration
        update { it.copy(loading = true) }
        loadJob = scope.launch {
            try {
                val result = repository.load(account)
                // Drops the result if the signed-in account changed while the load ran.
                if (state.value.account?.token != account?.token) return@launch
                // Each part that failed keeps its earlier value, so one failed request does not
                // empty the others.
                update {
                    it.copy(
                        catalog = result.catalog.getOrNull() ?: it.catalog,
                        currencies = result.currencies.getOrNull() ?: it.currencies,
                        methods = result.methods.getOrNull() ?: it.methods,
                        invoices = result.invoices.getOrNull() ?: it.invoices,
                        ledger = result.ledger.getOrNull() ?: it.ledger
                    )
                }
                // Only the first account failure goes to `accounts.fail`, and other failures are
                // ignored here.
                result.failures
                    .filterIsInstance<AccountFailure>()
                    .firstOrNull()
                    ?.let { accounts.fail(it) }
            } finally {
                // For example, load 1 is cancelled by load 2, so `loadGeneration` is 2, and load
                // 1's `finally` leaves `loading` true for load 2 to clear.
                if (generation == loadGeneration) update { it.copy(loading = false) }
            }
        }
    }

    fun quote(gb: Int, seats: Int, months: Int) {
        quoteJob?.cancel()
        update { it.copy(quoting = true) }
        // Calls arriving within 250 ms cancel the waiting job, so only the last one asks the pool.
        quoteJob = scope.launch {
            val result = try {
                delay(250)
                repository.quote(gb, seats, months)
            } catch (error: CancellationException) {
                // Rethrown so a cancelled quote never writes, which leaves `quoting` to the job
                // that replaced it.
                throw error
            } catch (_: Exception) {
                // Any other failure sets the quote to null.
                null
            }
            update { it.copy(quote = result, quoting = false) }
        }
    }

    fun buy(order: PurchaseOrder) {
        accounts.perform {
            // Throws when no account is signed in.
            val account = checkNotNull(state.value.account)
            val session = repository.buy(account, order)
            accounts.saveSession(session)
            update { it.copy(notice = R.string.purchase_success) }
            accounts.reloadIfActive()
            load()
        }
    }

    fun redeem(code: String) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            val (session, result) = repository.redeem(account, code)
            accounts.saveSession(session)
            update { it.copy(redeemed = result) }
            if (result.isPlan) accounts.reloadIfActive()
            load()
        }
    }

    fun clearRedeemed() = update { it.copy(redeemed = null) }

    fun createInvoice(chain: String, sang: Long) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            // Reuses the key of an unfinished request with the same owner, chain and amount.
            val request = invoiceRequest
                ?.takeIf {
                    // If a different owner, chain or amount is asked for, a new key replaces the
                    // stored request.
                    it.owner == account.user.id && it.chain == chain && it.amount == sang
                }
                ?: InvoiceRequest(
                    owner = account.user.id,
                    chain = chain,
                    amount = sang,
                    key = UUID.randomUUID().toString()
                ).also { invoiceRequest = it }
            val invoice = repository.createInvoice(account, chain, sang, request.key)
            // Cleared only after the invoice came back, so a failed call keeps the key for a
            // retry.
            invoiceRequest = null
            update { it.copy(invoices = it.invoices.upsert(invoice), openInvoice = invoice.id) }
        }
    }

    fun refreshInvoice(id: String) {
        // Runs outside `accounts.perform`, so this method handles its own errors.
        val account = state.value.account ?: return
        scope.launch {
            // Read before the fetch to tell whether this refresh is the one that first sees the
            // invoice paid.
            val previous = state.value.shop.invoices.find { it.id == id }
            val invoice = try {
                repository.invoice(account, id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only an unauthorized failure for the same signed-in account is passed on, and
                // other errors are ignored.
                if (
                    state.value.account?.token == account.token &&
                    (error as? AccountFailure)?.unauthorized == true
                ) {
                    accounts.fail(error)
                }
                return@launch
            } ?: return@launch
            if (state.value.account?.token != account.token) return@launch
            update { it.copy(invoices = it.invoices.upsert(invoice)) }
            // Polling an invoice that was already paid does not refresh the account or reload
            // again.
            if (invoice.paid && previous?.paid != true) {
                accounts.refresh()
                load()
            }
        }
    }

    fun cancelInvoice(id: String) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            val invoice = repository.cancelInvoice(account, id)
            update { it.copy(invoices = it.invoices.upsert(invoice)) }
        }
    }

    fun setDisplayCurrency(code: String?) {
        // A null code removes the saved choice rather than storing null.
        preferences.edit {
            if (code == null) remove("display_currency") else putString("display_currency", code)
        }
        update { it.copy(displayCurrency = code) }
    }

    fun clearNotice() = update { it.copy(notice = null) }

    fun consumeOpenInvoice() = update { it.copy(openInvoice = null) }
}
