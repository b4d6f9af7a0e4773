/*
 * Holds the wallet screen's fixed pieces of composable content, such as button labels, list
 * headers, empty-list text, a loading bar and a preview, as values of one object. Each lambda is
 * created once when the object initializes, so every caller gets the same instance instead of
 * building a new one. The receiver type of each value decides where it fits: row slots, lazy list
 * items or slots with no receiver.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import org.veldevel.android.subscription.LedgerEntry
import org.veldevel.android.subscription.PayMethod

/**
 * No value here reads state or takes parameters, so the text shown changes only with the string
 * resources and the current MaterialTheme.
 */
object WalletScreenSingletons {

    /**
     * A RowScope receiver matches content slots that lay children out in a row, such as Material3
     * button content.
     */
    internal val redeemLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.redeem_open))
    }

    /**
     * Without a progress argument, LinearProgressIndicator is indeterminate, so this item signals
     * loading rather than a measured amount.
     */
    internal val progressBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh_servers))
    }

    /**
     * Without a receiver, this fits plain composable slots such as a text field label, unlike the
     * row-scoped labels around it.
     */
    internal val amountLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.amount_sang))
    }

    internal val createPaymentLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_payment))
    }

    /**
     * The three section headers share bold titleMedium styling, so change them together to keep
     * the sections consistent.
     */
    internal val openPaymentsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.open_payments),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val paymentHistoryHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.payment_history),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * This and noCreditsText show the same string in the muted onSurfaceVariant colour, which sets
     * them apart from the bold headers.
     */
    internal val noPaymentsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.nothing_yet),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val creditHistoryHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.credit_history),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val noCreditsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.nothing_yet),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Preview content: the wallet screen filled with sample data and no-op callbacks.
    internal val previewContent: @Composable () -> Unit = {
        WalletScreen(
            previewSession,
            ShopState(
                previewCatalog,
                emptyList(),
                null,
                listOf(
                    PayMethod("BTC", "Bitcoin", "1000000", 10L, 5000L),
                    PayMethod("XMR", "Monero", "20000", null, null)
                ),
                listOf(previewInvoice),
                listOf(
                    LedgerEntry(40L, 40L, "signup_gift", 1900000000L),
                    LedgerEntry(-55L, 85L, "plan:starter:3", 1900000100L)
                )
            ),
            false,
            {},
            { _, _ -> },
            {},
            {}
        )
    }

    /**
     * Surface supplies the theme's background and content colour behind the preview, reusing the
     * single previewContent instance.
     */
    internal val previewSurface: @Composable () -> Unit = {
        Surface(content = previewContent)
    }
}
