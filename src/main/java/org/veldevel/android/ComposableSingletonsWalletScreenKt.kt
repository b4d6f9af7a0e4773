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
 * Every member is a val on an object, so each lambda is built once and the same instance is reused
 * on every recomposition. None of them captures state.
 */
object WalletScreenSingletons {

    internal val `lambda$-1397717106`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.redeem_open))
    }

    /**
     * No progress value is passed, so the bar is indeterminate and spans the full width of the
     * list item.
     */
    internal val `lambda$1972092335`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val `lambda$2088664821`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh_servers))
    }

    internal val `lambda$-335946131`: @Composable () -> Unit = {
        Text(stringResource(R.string.amount_sang))
    }

    internal val `lambda$251925975`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_payment))
    }

    /**
     * This header and the two below share bold titleMedium styling. Change them together to keep
     * the section headers uniform.
     */
    internal val `lambda$117164087`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.open_payments),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val `lambda$-2059183118`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.payment_history),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val `lambda$-367781162`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.nothing_yet),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$1750838929`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.credit_history),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val `lambda$-852726411`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.nothing_yet),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Preview content: the wallet screen filled with sample data and no-op callbacks.
    internal val `lambda$2053028923`: @Composable () -> Unit = {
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
     * Surface supplies the theme's surface background and matching content color, so the preview's
     * text colors resolve as they would on a real screen.
     */
    internal val `lambda$-419406282`: @Composable () -> Unit = {
        Surface(content = `lambda$2053028923`)
    }
}
