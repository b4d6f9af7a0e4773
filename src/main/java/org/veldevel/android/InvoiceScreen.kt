/*
 * Renders the checkout screen for one subscription invoice as a single scrolling list, driven
 * entirely by the Invoice, busy flag and two callbacks passed in. A header is always shown first;
 * a missing invoice ends the list with an error line. Otherwise a status card follows, and, only
 * while the invoice is pending, cards with payment instructions, a QR code and a cancel button. A
 * one-second ticker held in local state keeps the expiry countdown current, and the screen only
 * reads the invoice, leaving changes to the caller through onBack and onCancel.
 */
package org.veldevel.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.veldevel.android.subscription.Invoice

/**
 * The checkout screen: the invoice's status, a live countdown, the exact amount to send, the
 * receiving address and a QR code. Once the invoice is paid it shows the credited amount.
 */
@Composable
fun InvoiceScreen(
    invoice: Invoice?,
    busy: Boolean,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    // The context is used both for toasts and for launching the wallet intent, and the clipboard
    // only by copy below.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // "Now" is re-read every second, not once per open, so the countdown actually counts down.
    var nowSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so one loop starts when the screen enters composition and is cancelled at its
    // delay when the screen leaves; it keeps ticking whatever the status, and only the pending
    // countdown reads the value.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowSeconds = System.currentTimeMillis() / 1000
        }
    }

    // Shared by both copy buttons, so every copy also confirms itself with the same short toast.
    fun copy(value: String) {
        clipboard.setText(AnnotatedString(value))
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header comes first in every case, so onBack stays reachable even when the invoice is
        // missing.
        item { ScreenHeader(R.string.invoice_title, onBack) }

        // Returning from the list builder stops any further items from being added, and after this
        // check the compiler treats invoice as non-null for everything below.
        if (invoice == null) {
            item {
                Text(
                    stringResource(R.string.err_not_found),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            return@LazyColumn
        }

        // Takes the text before the first underscore, or the whole chain if it has none, so a
        // chain of "abc_def" shows "abc" beside the amount.
        val ticker = invoice.chain.substringBefore('_')

        // The invoice's status, shown whatever its state.
        item {
            Card {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        statusLabel(invoice.status),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        color = when {
                            // Paid is checked before status, so a paid invoice is coloured as
                            // primary even if its status string is also "flagged".
                            invoice.paid -> MaterialTheme.colorScheme.primary
                            invoice.status == "flagged" || invoice.status == "rejected" ->
                                MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    )
                    // What the balance actually rose by; falls back to the quoted amount when it is missing.
                    if (invoice.paid) {
                        // The shown figure is formatted with the shared numbers() formatter, so it
                        // follows the same grouping as other amounts.
                        val credited = invoice.creditedSang ?: invoice.sangAmount
                        Text(
                            stringResource(
                                R.string.credited_amount,
                                numbers().format(credited),
                            ),
                        )
                    } else if (invoice.status == "pending") {
                        Text(
                            stringResource(R.string.pending_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The difference is treated as seconds, so 125 left shows "2:05", and any
                        // past-due value is clamped to 0 and shows "0:00" rather than a negative
                        // time.
                        val remaining = (invoice.expiresAt - nowSeconds).coerceAtLeast(0)
                        Text(
                            stringResource(
                                R.string.expires_in,
                                "%d:%02d".format(remaining / 60, remaining % 60),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The concrete ledger progress, once we have seen the transaction itself.
                        if (invoice.txid != null && invoice.requiredConfirmations != null) {
                            // A transaction seen with no reported count yet is shown as 0
                            // confirmations.
                            val seen = invoice.seenConfirmations ?: 0
                            Text(
                                stringResource(
                                    R.string.confirmations,
                                    seen,
                                    invoice.requiredConfirmations,
                                ),
                                color = MaterialTheme.colorScheme.primary,
                            )
                            // Passed as a lambda so progress is read when drawn; for example 2 of
                            // 6 confirmations fills a third, and more than required is capped at a
                            // full bar.
                            LinearProgressIndicator(
                                progress = {
                                    (seen.toFloat() / invoice.requiredConfirmations)
                                        .coerceIn(0f, 1f)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Without a progress value the bar is indeterminate, covering the time
                            // before any transaction is known.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    } else if (invoice.status == "flagged") {
                        Text(stringResource(R.string.flagged_hint))
                    } else if (invoice.status == "expired") {
                        Text(stringResource(R.string.expired_hint))
                    }
                    // Other statuses, such as "rejected", get no hint.
                }
            }
        }

        // Payment instructions, shown only while the invoice is pending.
        if (invoice.pending) item {
            // This card and the two items after it test the pending property, while the status
            // card tests the status string "pending".
            Card {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The notice gets the full chain name, not the shortened ticker.
                    NetworkNotice(invoice.chain)

                    Text(
                        stringResource(R.string.send_exactly),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Kept left-to-right so the amount and the ticker are not reordered.
                    Ltr { Text("${invoice.amount} $ticker", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
                    // Copies the amount string exactly as received, without the ticker, so it can
                    // be pasted straight into a wallet.
                    OutlinedButton(
                        onClick = { copy(invoice.amount) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.copy_amount)) }

                    Text(
                        stringResource(R.string.to_address),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // An address is Latin characters; it must not be re-ordered by the surrounding text.
                    Ltr { Text(invoice.address, style = MaterialTheme.typography.bodyMedium) }
                    OutlinedButton(
                        onClick = { copy(invoice.address) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.copy_address)) }

                    // Copying the nullable uri into a local value lets the check below smart-cast
                    // it for the click handler.
                    val deepLink = invoice.uri
                    if (deepLink != null) {
                        Button(
                            onClick = {
                                try {
                                    // The new-task flag lets the intent start from this context
                                    // even if it is not an Activity.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    // Thrown when no installed app handles the uri; the failure
                                    // becomes a long toast instead of a crash.
                                    Toast.makeText(context, R.string.no_wallet, Toast.LENGTH_LONG).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        ) { Text(stringResource(R.string.open_wallet)) }
                    }
                }
            }
        }

        if (invoice.pending) item {
            Card {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.scan_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The QR encodes the same uri as the wallet button when there is one, and the
                    // bare address otherwise.
                    QrCode(invoice.uri ?: invoice.address, Modifier.size(220.dp))
                }
            }
        }

        // Cancelling is disabled while a request is in progress.
        if (invoice.pending) item {
            // onCancel is passed straight through; the screen does not change the invoice itself,
            // so the caller decides what cancelling does.
            TextButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(stringResource(R.string.cancel_payment)) }
        }
    }
}

/**
 * Renders the screen with previewInvoice, not busy and no-op callbacks, so the pending layout can
 * be checked without live data.
 */
@Preview(showBackground = true)
@Composable
private fun InvoicePreview() = SangTheme { InvoiceScreen(previewInvoice, false, {}, {}) }
