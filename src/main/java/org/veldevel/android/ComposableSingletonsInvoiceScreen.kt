package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver limits this to lazy list item content, where it shows the not-found
 * message.
 */
internal val lambda692725155: @Composable LazyItemScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.err_not_found)) }

/**
 * The RowScope receiver fits row-scoped slots such as button content.
 */
internal val lambda1854569527: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.cancel_payment)) }

// Preview content: the invoice screen for the sample invoice with no-op callbacks
internal val lambda2078966757: @Composable () -> Unit = @Composable { InvoiceScreen(previewInvoice, false, {}, {}) }

/**
 * Surface supplies the theme background and content color that the bare preview lacks.
 */
internal val lambda1185649440: @Composable () -> Unit = @Composable { Surface { lambda2078966757() } }

internal val lambda1533754981: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.copy_address)) }

internal val lambda2101890382: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.open_wallet)) }

internal val lambda1011632046: @Composable RowScope.() -> Unit = @Composable { Text(androidx.compose.ui.res.stringResource(R.string.copy_amount)) }
