/*
 * Holds the shop screen's state in one immutable value: catalog, currencies, payment methods,
 * invoices and ledger, along with loading and quoting flags and the current quote. Every field has
 * a default, so ShopState() is the empty state before any data arrives.
 */
package org.veldevel.android

import org.veldevel.android.subscription.Catalog
import org.veldevel.android.subscription.Currency
import org.veldevel.android.subscription.Invoice
import org.veldevel.android.subscription.LedgerEntry
import org.veldevel.android.subscription.PayMethod
import org.veldevel.android.subscription.Quote
import org.veldevel.android.subscription.Redemption

data class ShopState(
    val catalog: Catalog? = null,
    val currencies: List<Currency> = emptyList(),
    val displayCurrency: String? = null,
    val methods: List<PayMethod> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val ledger: List<LedgerEntry> = emptyList(),
    val loading: Boolean = false,
    val quote: Quote? = null,
    val quoting: Boolean = false,
    val notice: Int? = null,
    val openInvoice: String? = null,
    val redeemed: Redemption? = null,
)
