/*
 * Holds the purchase dialog's composable lambdas as top-level values, so every use reads the same
 * instance instead of building a new lambda. The preview draws the dialog with a fixed sample
 * order and no-op callbacks. The label and title values take their text from string resources.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.res.stringResource
import org.veldevel.android.subscription.PurchaseOrder

// Preview content: the purchase dialog filled with sample data and no-op callbacks.
@Stable
public val purchaseDialogPreviewContent: @Composable () -> Unit =
  @Composable {
    val order = PurchaseOrder(planId = "custom", months = 1, autoRenew = false, key = "preview",
        totalSang = 100, seats = 1, gb = 30)
    // first() throws when previewCurrencies is empty, so this preview needs at least one currency
    // entry.
    PurchaseDialog(order = order, user = previewUser, busy = false,
        currency = previewCurrencies.first(), onDismiss = {}, onTopUp = {}, onConfirm = {})
  }

@Stable
public val addSangButtonLabel: @Composable RowScope.() -> Unit =
  @Composable {
    Text(stringResource(R.string.add_sang))
  }

@Stable
public val cancelButtonLabel: @Composable RowScope.() -> Unit =
  @Composable {
    Text(stringResource(R.string.cancel))
  }

@Stable
public val purchaseTitleText: @Composable () -> Unit =
  @Composable {
    Text(stringResource(R.string.purchase_title))
  }
