/*
 * Holds the redeem screen's label, placeholder and preview composables as top-level values, so
 * each reference reuses one lambda instance. The preview content passes RedeemScreen a sample
 * redemption and no-op callbacks. The preview surface wraps that same content in a Material
 * Surface, which gives it a background and content color.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.res.stringResource
import org.veldevel.android.subscription.Redemption

@Stable
public val redeemCodeLabelText: @Composable () -> Unit =
  @Composable {
    Text(stringResource(R.string.redeem_code_label))
  }

@Stable
public val redeemCodePlaceholderText: @Composable () -> Unit =
  @Composable {
    // This placeholder is a literal pattern rather than a string resource, so it stays the same in
    // every locale.
    Text("XXXX-XXXX-XXXX-XXXX")
  }

// Preview content: the redeem screen filled with sample data and no-op callbacks.
@Stable
public val redeemScreenPreviewContent: @Composable () -> Unit =
  @Composable {
    val redemption = Redemption(planName = "Silver", months = 3)
    RedeemScreen(redeemed = redemption, busy = false, onBack = {}, onRedeem = {},
        onContinue = {})
  }

@Stable
public val redeemButtonLabel: @Composable RowScope.() -> Unit =
  @Composable {
    Text(stringResource(R.string.redeem_action))
  }

@Stable
public val dismissButtonLabel: @Composable RowScope.() -> Unit =
  @Composable {
    Text(stringResource(R.string.dismiss))
  }

@Stable
public val redeemScreenPreviewSurface: @Composable () -> Unit =
  @Composable {
    Surface(content = redeemScreenPreviewContent)
  }
