/*
 * Returns a lazy-list item lambda that draws the invoice at the given index as an InvoiceRow. A
 * click passes that invoice's id to onOpenInvoice, and an out-of-range index throws.
 */
package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.veldevel.android.subscription.Invoice

fun WalletInvoiceItemContentB(
    items: List<Invoice>,
    onOpenInvoice: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val invoice = items[index]
    InvoiceRow(invoice) { onOpenInvoice(invoice.id) }
}
