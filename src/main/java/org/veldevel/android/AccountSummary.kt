/*
 * Emits an account user's summary lines straight into the caller's layout, with no container of
 * its own. The lines are an optional name, the balance, quota usage with a bar, the seat limit,
 * the expiry and an access error. Numbers and dates use the configuration's first locale.
 */
package org.veldevel.android

import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import org.veldevel.android.account.AccountUser

@Composable
fun AccountSummary(user: AccountUser, showName: Boolean = true) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val number = NumberFormat.getIntegerInstance(locale)
    // ifBlank also treats a whitespace-only nickname as missing and shows the username.
    if (showName) Text(user.nickname.ifBlank { user.username }, style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.sang_balance, number.format(user.sang)), color = MaterialTheme.colorScheme.primary)
    Text(stringResource(R.string.quota_usage, Formatter.formatFileSize(context, user.used), Formatter.formatFileSize(context, user.quota)), style = MaterialTheme.typography.bodyMedium)
    // A zero or negative quota shows an empty bar instead of dividing by it. Otherwise
    // 1_900_000_000 used of 2_000_000_000 gives 0.95, and usage above quota is clamped to a full
    // bar.
    LinearProgressIndicator(progress = { if (user.quota <= 0L) 0f else (user.used.toDouble() / user.quota).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    // With no seats value the line is left out. The count both selects the plural form and fills
    // its placeholder.
    user.seats?.let { seats -> Text(pluralStringResource(R.plurals.seats_limit, seats, seats), style = MaterialTheme.typography.bodySmall) }
    // expiresAt is multiplied by 1000, so it is read as epoch seconds. A value of zero or less
    // hides the line.
    if (user.expiresAt > 0L) Text(stringResource(R.string.plan_expiry, DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(user.expiresAt * 1000))), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    // The issue text is only looked up for an ineligible user.
    if (!user.eligible) Text(stringResource(user.accessErrorResource()), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}
