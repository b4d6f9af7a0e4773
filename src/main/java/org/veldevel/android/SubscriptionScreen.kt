/*
 * Renders the subscription shop as one scrolling list: a header, the current plan card, then (once
 * a catalog exists) a period picker, an optional currency picker, the fixed plans priced for the
 * chosen period and an optional custom plan. Picking a plan stores a PurchaseOrder in local state,
 * which opens PurchaseDialog; confirmed orders go to onBuy and custom quote requests go to
 * onQuote. Without a catalog, the list shows a spinner while loading and a retry button after
 * loading ends.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.veldevel.android.account.AccountSession
import org.veldevel.android.subscription.PurchaseOrder

@Composable
fun SubscriptionScreen(
    session: AccountSession,
    shop: ShopState,
    busy: Boolean,
    onBack: () -> Unit,
    onTopUp: () -> Unit,
    onQuote: (months: Int, quotaGb: Int, seats: Int) -> Unit,
    onBuy: (PurchaseOrder) -> Unit,
    onDisplayCurrency: (String?) -> Unit,
    onRefresh: () -> Unit,
) {
    val user = session.user
    val catalog = shop.catalog
    val locale = LocalConfiguration.current.locales[0]

    val periods = catalog?.periods ?: emptyList<Int>()
    // The period survives configuration changes. For example, a saved 1 with periods [3, 12] gives
    // activePeriod 3, and an empty period list falls back to 1.
    var period by rememberSaveable { mutableIntStateOf(1) }
    // The saved choice is only used while the catalog still offers it.
    val activePeriod = if (period in periods) period else periods.firstOrNull() ?: 1

    // A non-null order means the dialog is open. Because this uses plain remember, an open dialog
    // is lost on configuration change.
    var ordering by remember { mutableStateOf<PurchaseOrder?>(null) }
    val purses = shop.currencies
    // This stays null unless the chosen display currency is in the list and marked priced.
    val displayRate = purses.find { it.code == shop.displayCurrency && it.priced }
    // Any new non-null notice clears the pending order, which closes the dialog.
    LaunchedEffect(shop.notice) { if (shop.notice != null) ordering = null }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ScreenHeader(R.string.subscription_title, onBack) }

        // The spinner appears only when no catalog has arrived yet, so a refresh over an existing
        // catalog keeps the list in place.
        if (shop.loading && catalog == null) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        item { CurrentPlanCard(user, catalog, locale, onTopUp) }

        if (catalog == null) {
            item {
                // Offer a retry only once a fetch has finished without a catalog.
                if (!shop.loading) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        Text(stringResource(R.string.plans_unavailable), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.refresh_servers))
                        }
                    }
                }
            }
            // Ending the builder here keeps every item below from running without a catalog, and
            // lets catalog smart-cast to non-null after this point.
            return@LazyColumn
        }

        item {
            Text(stringResource(R.string.plans_hint), style = MaterialTheme.typography.titleMedium)
        }

        item {
            PeriodPicker(periods, activePeriod, catalog) { period = it }
        }

        if (purses.any { it.priced }) {
            item {
                CurrencyPicker(purses.filter { it.priced }, shop.displayCurrency, onDisplayCurrency)
            }
        }

        // Only plans priced for the active period are listed. Each tap builds a new order with a
        // fresh random UUID string.
        items(catalog.plans.filter { it.price(activePeriod) != null }, key = { it.id }) { plan ->
            PlanCard(plan, activePeriod, user, displayRate) {
                // This cannot fail, because the filter above kept only plans whose price for
                // activePeriod is non-null.
                val charged = checkNotNull(plan.price(activePeriod))
                ordering = PurchaseOrder(
                    plan.id, activePeriod, false, UUID.randomUUID().toString(),
                    totalSang = charged.sang, title = plan.name,
                )
            }
        }

        // The custom card appears only when the custom offer lists the active period among its
        // months.
        catalog.custom?.takeIf { activePeriod in it.months }?.let { custom ->
            item(key = "custom") {
                CustomPlanCard(custom, activePeriod, shop, displayRate, onQuote) { quote ->
                    ordering = PurchaseOrder(
                        "custom", activePeriod, false, UUID.randomUUID().toString(),
                        gb = quote.quotaGb, seats = quote.seats, totalSang = quote.totalSang, title = "",
                    )
                }
            }
        }
    }

    // The dialog is drawn outside the list, so it overlays it. The top-up path clears the order
    // before calling onTopUp.
    ordering?.let { order ->
        PurchaseDialog(
            order = order, user = user, busy = busy, currency = displayRate,
            onDismiss = { ordering = null },
            onTopUp = { ordering = null; onTopUp() },
            onConfirm = onBuy,
        )
    }
}

@Composable
private fun SubscriptionPreview() {
    SangTheme {
    }
}
