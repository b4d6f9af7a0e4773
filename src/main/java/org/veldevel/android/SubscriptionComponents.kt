/*
 * Turns subscription data into localized text and small UI pieces for the subscription screens.
 * Amounts go through numbers(), an integer formatter for the first locale in the current
 * configuration. sang() wraps that formatted amount in a string resource, and PriceLine shows it
 * above an optional converted price from priceInCurrency. CurrencyPicker keeps no selection of its
 * own: it reports a currency code, or null, through onSelect, and the caller passes it back as
 * selected. Ltr forces left-to-right layout for whatever it wraps.
 */
package org.veldevel.android

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import org.veldevel.android.subscription.Catalog
import org.veldevel.android.subscription.Currency
import org.veldevel.android.subscription.priceInCurrency

/**
 * Small stateless composables used by the subscription screens.
 */

@Composable
internal fun numbers(): NumberFormat =
    NumberFormat.getIntegerInstance(LocalConfiguration.current.locales[0])

/**
 * Uses the locale-aware integer formatter, so grouping follows the user's locale before the result
 * is inserted into R.string.sang_amount; for example, 12500 may appear as "12,500" in an English
 * locale.
 */
@Composable
internal fun sang(amount: Long): String =
    stringResource(R.string.sang_amount, numbers().format(amount))

/**
 * count is passed twice: first to pick the plural form, then as the format argument that fills the
 * number into the chosen string.
 */
@Composable
internal fun months(count: Int): String =
    pluralStringResource(R.plurals.months, count, count)

/** Title row with a leading back button. */
@Composable
internal fun ScreenHeader(title: Int, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) {
            // The auto-mirrored icon flips in right-to-left layouts, so the arrow always points
            // toward the start edge.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }
        // weight(1f) gives the title the width left after the back button, so a long title wraps
        // instead of pushing the button aside.
        Text(
            stringResource(title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
        )
    }
}

@Composable
internal fun Pill(text: String, color: Color = MaterialTheme.colorScheme.primary) {
    // The text colour is always onPrimary whatever color is passed, so a custom background must
    // still contrast with onPrimary. RoundedCornerShape(50) means 50 percent corners, which gives
    // fully rounded ends.
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onPrimary,
        modifier = Modifier
            .background(color, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Wrap Latin-script numerals / latin text so it reads left-to-right even in RTL. */
@Composable
internal fun Ltr(content: @Composable () -> Unit) {
    // Only content sees the overridden direction; siblings outside the wrapper keep the
    // surrounding layout direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { content() }
}

@Composable
internal fun planTitle(planId: String, catalog: Catalog?): String = when {
    // "custom" is matched before the catalog lookup, so it gets the fixed name even if the catalog
    // lists a plan with that id. If the catalog is null or no plan matches, the generic
    // current-plan label is used.
    planId == "custom" -> stringResource(R.string.custom_plan_name)
    else -> catalog?.plans?.find { it.id == planId }?.name ?: stringResource(R.string.current_plan)
}

@Composable
internal fun seatsText(seats: Int?): String = if (seats == null) {
    // Only null means unlimited; 0 goes to the plural branch like any other count.
    stringResource(R.string.seats_unlimited)
} else {
    pluralStringResource(R.plurals.seats_limit, seats, seats)
}

/**
 * Currency picker for the per-currency price column. The chip list scrolls
 * horizontally; the first chip clears the selection (null).
 */
@Composable
internal fun CurrencyPicker(
    currencies: List<Currency>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.show_prices_in),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With horizontal scrolling the chip row can grow wider than the screen, and the
        // remembered state keeps the scroll position across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This chip is shown as selected only when no currency code is chosen.
            FilterChip(
                selected = selected == null,
                onClick = { onSelect(null) },
                label = { Text(stringResource(R.string.currency_sang_only)) },
            )
            // The label shows only the part of the code before the first underscore, so "USD_cash"
            // reads "USD". Selection still compares full codes, so two codes with the same prefix
            // get the same label but stay distinct choices.
            currencies.forEach { c ->
                FilterChip(
                    selected = selected == c.code,
                    onClick = { onSelect(c.code) },
                    label = { Text(c.code.substringBefore('_')) },
                )
            }
        }
    }
}

/** The bolded sang line in the primary colour, with its LTR converted
 *  price beneath when one is available. */
@Composable
internal fun PriceLine(sang: Long, display: Currency?, big: Boolean = true) {
    Column {
        // Because the Long parameter cannot be called, sang(sang) resolves to the top-level
        // formatter.
        Text(
            sang(sang),
            style = if (big) MaterialTheme.typography.titleLarge
            else MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        // When priceInCurrency yields null, the converted line is left out entirely.
        priceInCurrency(sang, display)?.let { price ->
            Ltr {
                // Only the converted line is forced left-to-right; the sang line above keeps the
                // surrounding direction.
                Text(
                    stringResource(R.string.price_equiv, price),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Localized order-status label. */
@Composable
internal fun statusLabel(status: String): String = when (status) {
    "confirmed" -> stringResource(R.string.status_confirmed)
    "pending" -> stringResource(R.string.status_pending)
    "rejected" -> stringResource(R.string.status_rejected)
    "flagged" -> stringResource(R.string.status_flagged)
    "expired" -> stringResource(R.string.status_expired)
    else -> stringResource(R.string.status_rejected)
}
