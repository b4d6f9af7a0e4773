/*
 * Renders the account page as one scrolling lazy column: a title, a profile card, a subscription
 * card with its actions, then wallet and redeem entries. Everything shown comes from the passed
 * session and busy flag. Each button only calls a callback from the caller, which must do the work
 * and recompose with a new session to change what is shown. While busy is true, every button is
 * disabled and a progress bar appears under the wallet button.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.veldevel.android.account.AccountSession

/**
 * The subscription, wallet and redeem callbacks default to empty lambdas. A caller that passes
 * only refresh and sign-out still gets those buttons, enabled, but tapping them does nothing.
 */
@Composable
fun AccountScreen(
    session: AccountSession,
    busy: Boolean,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onSubscription: () -> Unit = {},
    onWallet: () -> Unit = {},
    onRedeem: () -> Unit = {},
) {
    // The user is read from the session parameter on each composition, so the screen only changes
    // when the caller supplies a different session.
    val user = session.user
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(24.dp),
    ) {
        // Each item is a separate lazy entry, so the 16dp spacing and 24dp padding apply between
        // and around these blocks, not inside the cards.
        item {
            Text(stringResource(R.string.account), style = MaterialTheme.typography.headlineMedium)
        }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Display name is the bigger label;
                    // the underlying username is shown
                    // subdued below it.
                    Text(
                        user.nickname.ifBlank { user.username },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        stringResource(R.string.username),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The forced left-to-right direction keeps the username in its typed order
                    // even under a right-to-left locale.
                    Text(
                        user.username,
                        style = TextStyle(textDirection = TextDirection.Ltr),
                    )
                    // A blank or whitespace-only email drops both the label and the value, so the
                    // card shows no empty email row.
                    if (user.email.isNotBlank()) {
                        Text(
                            stringResource(R.string.email_optional),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            user.email,
                            style = TextStyle(textDirection = TextDirection.Ltr),
                        )
                    }
                }
            }
        }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.subscription), style = MaterialTheme.typography.titleLarge)
                    // The expiry is compared in epoch seconds, so milliseconds are divided by 1000
                    // and truncated.
                    val nowSeconds = System.currentTimeMillis() / 1000
                    // Both conditions must hold. With nowSeconds 1000, expiresAt 1001 and quota 5
                    // the plan is active, but quota 0 makes it inactive whatever the expiry. The
                    // check runs only during composition, so the label does not flip by itself
                    // when the expiry passes until something recomposes.
                    val isActive = user.expiresAt > nowSeconds && user.quota > 0
                    Text(
                        text = stringResource(
                            if (isActive) R.string.subscription_active else R.string.subscription_inactive,
                        ),
                        color = if (isActive) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    )
                    AccountSummary(user, showName = false)
                    // Auto-renew state of the account.
                    Text(
                        text = if (user.autoRenew) {
                            stringResource(R.string.auto_renew_on)
                        } else {
                            stringResource(R.string.auto_renew_off)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The 48dp minimum height gives the refresh and sign-out buttons a full-size
                    // touch target. The text buttons below keep their default height.
                    Button(onRefresh, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                        Text(stringResource(R.string.refresh_servers))
                    }
                    OutlinedButton(
                        onClick = onSignOut,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.sign_out)) }
                    // Secondary plan-management entry.
                    TextButton(
                        onClick = onSubscription,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.manage_subscription))
                    }
                }
            }
        }
        item {
            // Wallet and redeem-code navigation.
            OutlinedButton(
                onClick = onWallet,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.wallet_title))
            }
            // The bar shares the wallet button's lazy item, so it appears directly beneath that
            // button rather than as its own spaced entry.
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        item {
            TextButton(
                onClick = onRedeem,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.redeem_title))
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun AccountPreview() {
    SangTheme {
        // The expiry is set an hour ahead of now, so the expiry half of the active check passes.
        // The active label also needs previewUser's quota to be above zero. With busy false, all
        // buttons render enabled.
        AccountScreen(previewSession.with(user = previewUser.copy(expiresAt = System.currentTimeMillis() / 1000 + 3_600)), false, {}, {})
    }
}
