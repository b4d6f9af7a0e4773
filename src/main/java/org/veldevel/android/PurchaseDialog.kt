/*
 * Shows a purchase confirmation dialog that compares an order's total cost with the user's balance
 * and lets the user either pay or go top up. The shortfall is computed once per composition as the
 * order total minus the balance, and it decides both the balance message and which confirm button
 * appears. The caller owns the busy flag; while it is true the dialog ignores outside dismissal
 * and disables the checkbox and the pay and cancel buttons. The auto-renew choice is local UI
 * state and reaches the caller only through the order passed to onConfirm.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.veldevel.android.account.AccountUser
import org.veldevel.android.subscription.Currency
import org.veldevel.android.subscription.PurchaseOrder

@Composable
fun PurchaseDialog(
    order: PurchaseOrder,
    user: AccountUser,
    busy: Boolean,
    currency: Currency?,
    onDismiss: () -> Unit,
    onTopUp: () -> Unit,
    onConfirm: (PurchaseOrder) -> Unit,
) {
    // Kept with rememberSaveable so the choice survives recomposition and configuration changes;
    // it always starts unchecked, whatever the order's own autoRenew value is.
    var autoRenew by rememberSaveable { mutableStateOf(false) }
    // Amount missing from the balance; positive means a top-up is needed first
    val remaining = order.totalSang - user.sang
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(R.string.purchase_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank order title falls back to the custom plan name.
                Text(order.title.ifBlank { stringResource(R.string.custom_plan_name) }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(months(order.months))
                // Storage and seat counts are shown only when planId is exactly "custom".
                if (order.planId == "custom") {
                    Text(
                        stringResource(
                            R.string.custom_summary,
                            stringResource(R.string.gb_value, numbers().format(order.gb)),
                            order.seats,
                        ),
                    )
                }
                PriceLine(order.totalSang, currency, false)
                Text(
                    stringResource(R.string.purchase_balance, sang(user.sang)),
                    style = MaterialTheme.typography.bodySmall,
                )
                // A remaining value of zero takes the else branch, so a balance that exactly
                // covers the total allows payment and leaves zero afterwards.
                if (remaining > 0L) {
                    Text(
                        stringResource(R.string.purchase_short, sang(remaining)),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    Text(
                        stringResource(R.string.purchase_after, sang(user.sang - order.totalSang)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = autoRenew,
                        onCheckedChange = { autoRenew = it },
                        enabled = !busy,
                    )
                    Text(
                        stringResource(R.string.auto_renew_checkbox),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            if (remaining > 0L) {
                // When the balance is short, this button replaces the pay button, so onConfirm can
                // only be reached once the balance covers the total.
                TextButton(onClick = onTopUp) {
                    Text(stringResource(R.string.add_sang))
                }
            } else {
                // onConfirm receives a copy of the order with autoRenew taken from the checkbox,
                // and the order passed in is left as it was.
                TextButton(
                    onClick = { onConfirm(order.copy(autoRenew = autoRenew)) },
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.confirm_pay, sang(order.totalSang)))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

@Preview(showBackground = true)
@Composable
private fun PurchasePreview() {
    SangTheme {
        // With a total of 2,239,800 and a balance of 5,000,000, remaining is -2,639,800 minus
        // nothing short, so the preview shows the pay button and a balance after purchase of
        // 2,760,200.
        PurchaseDialog(
            order = PurchaseOrder("unlimited", 2, false, "preview", 0, 0, 2_239_800L, "Unlimited – 2 months"),
            user = previewUser.copy(sang = 5_000_000),
            busy = false,
            currency = previewCurrencies.first(),
            onDismiss = {},
            onTopUp = {},
            onConfirm = {},
        )
    }
}
