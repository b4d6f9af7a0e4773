/*
 * Keeps the invoice screen's fixed composable pieces as top-level lambda values, most showing one
 * string resource in a Text. The two preview values render the invoice screen for the sample
 * invoice, and the second places that same preview inside a Surface.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Its LazyItemScope receiver means it can only be called as the content of an item in a lazy list,
 * not as ordinary composable content.
 */
internal val invoiceNotFoundText: @Composable LazyItemScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.err_not_found)) }

internal val cancelPaymentLabel: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.cancel_payment)) }

// Preview content: the invoice screen for the sample invoice with no-op callbacks
internal val invoiceScreenPreviewContent: @Composable () -> Unit = @Composable { InvoiceScreen(previewInvoice, false, {}, {}) }

internal val invoiceScreenPreviewSurface: @Composable () -> Unit = @Composable { Surface { invoiceScreenPreviewContent() } }

internal val copyAddressLabel: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.copy_address)) }

internal val openWalletLabel: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.open_wallet)) }

internal val copyAmountLabel: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.copy_amount)) }
