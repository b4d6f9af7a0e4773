/*
 * Holds one Result per shop feed so each section succeeds or fails on its own. The failures
 * property gathers the exceptions in field order and is empty when every feed succeeded.
 */
package org.veldevel.android.subscription

data class ShopSnapshot(
    val catalog: Result<Catalog>,
    val currencies: Result<List<Currency>>,
    val methods: Result<List<PayMethod>>,
    val invoices: Result<List<Invoice>>,
    val ledger: Result<List<LedgerEntry>>
) {
    /** Every captured failure. */
    val failures: List<Throwable>
        get() = listOfNotNull(
            catalog.exceptionOrNull(),
            currencies.exceptionOrNull(),
            methods.exceptionOrNull(),
            invoices.exceptionOrNull(),
            ledger.exceptionOrNull()
        )
}
