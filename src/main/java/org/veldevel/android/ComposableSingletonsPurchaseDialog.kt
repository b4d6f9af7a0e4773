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
    val order = PurchaseOrder(sangIds = "custom", count = 1, sendMessage = false, message = "preview",
        calculatedPrice = 100, pricePerSangCents = 1, daysLeft = 30L)
    // previewCurrencies.first() throws NoSuchElementException if that list is empty, so this
    // preview needs at least one currency.
    PurchaseDialog(order = order, user = previewUser, isLoading = false,
        currencies = previewCurrencies.first(), onDismiss = {}, onPurchase = {}, setOrder = {})
  }

/**
 * The RowScope receiver matches a Material3 button's content slot, so this label can be passed
 * directly as that content.
 */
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
