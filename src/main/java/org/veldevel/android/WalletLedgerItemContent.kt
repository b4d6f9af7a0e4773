/*
 * Returns a lazy-list item lambda that draws a LedgerRow for the entry at an index, using the
 * shop's current catalog.
 */
package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.veldevel.android.subscription.LedgerEntry

fun WalletLedgerItemContent(
    items: List<LedgerEntry>,
    shop: ShopState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    LedgerRow(items[index], shop.catalog)
}
