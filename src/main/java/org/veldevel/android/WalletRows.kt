/*
 * Renders two Compose list rows: a clickable card for an invoice and a plain row for one wallet
 * ledger entry. Both format a timestamp in seconds as a medium date with a short time, using the
 * first locale of the current configuration. The invoice row chooses a colour from the invoice's
 * paid flag and status. The ledger row turns the entry's reason string into a localized label and
 * shows its integer delta with a sign.
 */
package org.veldevel.android

import android.content.res.Configuration
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import org.veldevel.android.subscription.Catalog
import org.veldevel.android.subscription.Invoice
import org.veldevel.android.subscription.LedgerEntry

@Composable
fun InvoiceRow(invoice: Invoice, onClick: () -> Unit) {
    val locale = LocalConfiguration.current.locales[0]
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Show the credited amount once known, otherwise the requested one
                Text(sang(invoice.creditedSang ?: invoice.sangAmount), fontWeight = FontWeight.Bold)
                Ltr {
                    // The chain text is cut at its first underscore, so "abc_def" shows as "abc";
                    // a chain with no underscore is shown whole.
                    Text(
                        "${invoice.amount} ${invoice.chain.substringBefore('_')}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // createdAt is multiplied by 1000 because Date takes milliseconds, so a value of
                // 1700 becomes 1700000 ms.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
                        .format(Date(invoice.createdAt * 1000)),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                statusLabel(invoice.status),
                color = when {
                    // Paid is checked first, so a paid invoice gets the primary colour even when
                    // its status is flagged or rejected; any other status gets the muted colour.
                    invoice.paid -> MaterialTheme.colorScheme.primary
                    invoice.status == "flagged" || invoice.status == "rejected" -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
    }
}

@Composable
fun LedgerRow(entry: LedgerEntry, catalog: Catalog?) {
    val locale = LocalConfiguration.current.locales[0]
    // Branches are tried in order, and a reason that matches none of them is shown as its raw
    // text.
    val label = when {
        entry.reason == "signup_gift" -> stringResource(R.string.ledger_gift)
        // The text after the first colon is cut at its first underscore, so "payment:abc_def"
        // yields "abc".
        entry.reason.startsWith("payment:") -> stringResource(
            R.string.ledger_payment,
            entry.reason.substringAfter(':').substringBefore('_')
        )
        entry.reason.startsWith("custom:") -> stringResource(R.string.ledger_custom)
        entry.reason.startsWith("plan:") -> {
            // For "plan:p1", index 1 is "p1"; the catalog plan name is used when a plan with that
            // id exists, otherwise the generic current-plan label, which is also used when the
            // catalog is null.
            val planId = entry.reason.split(':').getOrNull(1)
            val planName = catalog?.plans?.find { it.id == planId }?.name ?: stringResource(R.string.current_plan)
            stringResource(R.string.ledger_plan, planName)
        }
        entry.reason == "renew_plan" -> stringResource(R.string.ledger_renewal)
        entry.reason == "redeem_code" -> stringResource(R.string.ledger_redeem)
        else -> entry.reason
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
                    .format(Date(entry.createdAt * 1000)),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Ltr {
            // Negative values already carry a minus from the formatter, so only positives get "+"
            // and zero shows no sign, though zero still uses the primary colour.
            val sign = if (entry.delta > 0) "+" else ""
            Text(
                "$sign${NumberFormat.getIntegerInstance(locale).format(entry.delta)}",
                fontWeight = FontWeight.Bold,
                color = if (entry.delta >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
