/*
 * Builds the Compose pieces of a subscription shop screen: a card with the user's current plan,
 * usage and balance, a scrolling chip picker for billing periods, a buy card for each catalog
 * plan, and a custom plan card assembled from two steppers. Data comes in from AccountUser,
 * Catalog, Plan, CustomOffer and ShopState, and leaves only through callbacks such as onTopUp,
 * onSelect, onBuy and onQuote. The only state held here is the custom card's saved gb and seats.
 * That card asks for a fresh quote whenever gb, seats or months change, and shows a price only for
 * the quote that matches the current choice. Expiry times are compared as epoch seconds.
 */
package org.veldevel.android

import android.text.format.Formatter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.veldevel.android.account.AccountUser
import org.veldevel.android.subscription.Catalog
import org.veldevel.android.subscription.Currency
import org.veldevel.android.subscription.CustomOffer
import org.veldevel.android.subscription.Plan
import org.veldevel.android.subscription.Quote
import org.veldevel.android.subscription.pctFloor
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** کارتِ بسته‌ی فعلی؛ در حالتِ غیرفعال، پیامِ خطا از [accessErrorResource] می‌آید. */
@Composable
internal fun CurrentPlanCard(user: AccountUser, catalog: Catalog?, locale: Locale, onTopUp: () -> Unit) {
    // The context is only used by Formatter.formatFileSize to turn byte counts into localized size
    // strings.
    val context = LocalContext.current
    // «فعال» فقط وقتی منقضی نشده و سهمیه‌ی مثبت دارد.
    val active = user.expiresAt > System.currentTimeMillis() / 1_000 && user.quota > 0
    Card {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.current_plan),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The badge text and its color both follow the same active flag, so an inactive
                // plan gets the error color.
                Pill(
                    stringResource(
                        if (active) R.string.subscription_active else R.string.subscription_inactive,
                    ),
                    color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }

            // نامِ بسته از کاتالوگ.
            Text(
                planTitle(user.planId, catalog),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )

            // An active plan shows usage, a progress bar, expiry and seats; an inactive one shows
            // only the access error.
            if (active) {
                Text(stringResource(R.string.quota_usage, Formatter.formatFileSize(context, user.used), Formatter.formatFileSize(context, user.quota)))
                // The bar is the share of quota used, computed in Double and clamped to 0..1. For
                // example, 750 MB used of 1000 MB gives 0.75, and use beyond the quota stays a
                // full bar instead of overflowing.
                LinearProgressIndicator(
                    progress = {
                        if (user.quota > 0) (user.used.toDouble() / user.quota).toFloat().coerceIn(0f, 1f) else 0f
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // expiresAt is in seconds while Date takes milliseconds, hence the ×1000. The date
                // is formatted with the passed locale, not the device default.
                val expiry = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(user.expiresAt * 1_000))
                Text(
                    stringResource(R.string.plan_expiry, expiry),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    seatsText(user.seats),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // accessErrorResource yields a string resource id, resolved here.
                Text(
                    stringResource(user.accessErrorResource()),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The balance row sits outside the active branch, so the sang balance and the
                // top-up button show in both states.
                Text(
                    stringResource(R.string.sang_balance, numbers().format(user.sang)),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                )
                // Top-up is always enabled and only forwards to the caller.
                OutlinedButton(onClick = onTopUp) { Text(stringResource(R.string.add_sang)) }
            }
        }
    }
}

/**
 * انتخابگرِ دوره‌ی پرداخت از [periods]؛ هر chip تعدادِ ماه و، اگر تخفیفی باشد،
 * بیشترین درصدِ صرفه‌جویی را نشان می‌دهد.
 */
@Composable
internal fun PeriodPicker(periods: List<Int>, selected: Int, catalog: Catalog, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.period_label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Horizontal scrolling lets a long list of periods run off-screen instead of squeezing the
        // chips.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (months in periods) {
                // A one-month period skips the catalog lookup and shows no saving. For longer
                // periods, the saving line appears only when the best discount is above zero.
                val saving = if (months > 1) catalog.bestDiscountPct(months) else 0
                // A chip is selected by plain equality, so if selected is not in periods, no chip
                // appears selected.
                FilterChip(
                    selected = months == selected,
                    onClick = { onSelect(months) },
                    label = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(months(months))
                            if (saving > 0) {
                                Text(
                                    stringResource(R.string.save_up_to, saving),
                                    color = if (months == selected) {
                                        MaterialTheme.colorScheme.onSecondaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.primary
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}

/** کارتِ یک بسته برای دوره‌ی [months]؛ بسته‌ی فعالِ کاربر قابلِ خرید نیست. */
@Composable
internal fun PlanCard(plan: Plan, months: Int, user: AccountUser, currency: Currency?, onBuy: () -> Unit) {
    val context = LocalContext.current
    // checkNotNull throws IllegalStateException when the plan has no price for this period, so
    // callers must pass only months the plan prices.
    val price = checkNotNull(plan.price(months))
    // Unlike CurrentPlanCard, quota is not checked here. An unexpired plan with its quota used up
    // still counts as current, and its buy button stays disabled.
    val active = user.planId == plan.id && user.expiresAt > System.currentTimeMillis() / 1_000

    Card {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The current-plan badge wins over the discount badge. A discount below 1 percent
                // shows no badge at all.
                when {
                    active -> Pill(stringResource(R.string.current_plan_badge))
                    price.discountPct >= 1 -> Pill(stringResource(R.string.save_pct, pctFloor(price.discountPct)))
                }
            }

            Text(stringResource(R.string.per_month_quota, Formatter.formatFileSize(context, plan.quotaBytes)))
            // The total is the monthly quota times the months, e.g. 50 GB over 3 months shows 150
            // GB. It is hidden for a single month, where it would repeat the line above.
            if (months > 1) {
                Text(
                    stringResource(R.string.total_quota, Formatter.formatFileSize(context, plan.quotaBytes * months)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                seatsText(plan.seats),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            PriceLine(price.sang, currency)

            // The test tag carries the plan id, so each plan's button can be found on its own.
            Button(
                onClick = onBuy,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("buy-${plan.id}"),
                enabled = !active,
            ) {
                // The disabled button of the current plan reuses the current-plan badge text
                // instead of "buy".
                Text(if (active) stringResource(R.string.current_plan_badge) else stringResource(R.string.buy))
            }
        }
    }
}

/**
 * ردیفِ «برچسب [−] مقدار [+]»؛ فعال‌بودنِ دکمه‌ها از [canDecrease]/[canIncrease] می‌آید.
 */
@Composable
internal fun Stepper(
    label: String,
    value: String,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The weighted label takes all leftover width, which pushes the buttons and value to the row's
    // end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // توضیحِ دسترسی‌پذیری: برچسب به‌همراهِ نشانه‌ی دکمه.
        OutlinedButton(
            onClick = onDecrease,
            modifier = Modifier.semantics { contentDescription = "$label −" },
            enabled = canDecrease,
        ) { Text("−") }
        // The minimum width keeps the value column steady, so the buttons do not shift as the
        // digit count changes.
        Text(
            value,
            Modifier.widthIn(min = 84.dp).padding(horizontal = 8.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        // The content descriptions join the label with the sign, so screen readers can tell the
        // two steppers' buttons apart.
        OutlinedButton(
            onClick = onIncrease,
            modifier = Modifier.semantics { contentDescription = "$label +" },
            enabled = canIncrease,
        ) { Text("+") }
    }
}

/**
 * کارتِ «پلن دلخواه». حجم و تعدادِ دستگاه با [Stepper] انتخاب می‌شوند و با هر تغییر [onQuote]
 * صدا زده می‌شود؛ مبلغ از [ShopState.quote] می‌آید.
 */
@Composable
internal fun CustomPlanCard(
    offer: CustomOffer,
    months: Int,
    shop: ShopState,
    currency: Currency?,
    onQuote: (gb: Int, seats: Int, months: Int) -> Unit,
    onBuy: (Quote) -> Unit,
) {
    // rememberSaveable تا مقدار پس از بازسازیِ صفحه بماند؛ مقدار همیشه به بازه‌ی offer کلَمپ می‌شود.
    var gb by rememberSaveable { mutableIntStateOf(offer.minGb) }
    // Saved values are clamped again on every recomposition, so a value restored after the offer's
    // range changed is pulled back inside it. Any change then relaunches the quote effect below.
    var seats by rememberSaveable { mutableIntStateOf(offer.minSeats) }
    gb = offer.clampGb(gb)
    seats = offer.clampSeats(seats)

    // با هر تغییرِ (gb, seats, months) قیمت دوباره خواسته می‌شود.
    LaunchedEffect(gb, seats, months) { onQuote(gb, seats, months) }

    // فقط quoteای که با انتخابِ فعلی می‌خواند نمایش داده می‌شود.
    val quote = shop.quote?.takeIf { it.quotaGb == gb && it.seats == seats && it.months == months }

    // Because only a matching quote is kept, a late response for an older selection never shows
    // beside newer stepper values.
    Card {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.custom_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.custom_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Each press moves gb by offer.stepGb and clamps it, and the buttons disable at the
            // range ends. For example, with min 10, max 100 and step 25, presses give 10, 35, 60,
            // 85 and then 100.
            Stepper(
                label = stringResource(R.string.quota_per_month),
                value = stringResource(R.string.gb_value, numbers().format(gb)),
                canDecrease = gb > offer.minGb,
                canIncrease = gb < offer.maxGb,
                onDecrease = { gb = offer.clampGb(gb - offer.stepGb) },
                onIncrease = { gb = offer.clampGb(gb + offer.stepGb) },
            )
            // Seats move one at a time within the offer's seat range.
            Stepper(
                label = stringResource(R.string.devices_label),
                value = numbers().format(seats),
                canDecrease = seats > offer.minSeats,
                canIncrease = seats < offer.maxSeats,
                onDecrease = { seats = offer.clampSeats(seats - 1) },
                onIncrease = { seats = offer.clampSeats(seats + 1) },
            )

            // The period is only displayed here; it is fixed by the months parameter, not chosen
            // in this card.
            Row {
                Text(stringResource(R.string.period_label), Modifier.weight(1f))
                Text(months(months), fontWeight = FontWeight.Bold)
            }

            HorizontalDivider()

            // A null quote covers both cases: no response yet, or a response for a different
            // selection. The progress bar shows only while shop.quoting is set.
            if (quote == null) {
                Text(stringResource(R.string.price_calculating), color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (shop.quoting) LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                // Each amount in the price breakdown goes through sang() to become display text.
                QuoteRow(stringResource(R.string.quote_traffic), sang(quote.storageSang))
                // The extra-device row appears only when the quote charges for extra seats.
                if (quote.extraSeats > 0) {
                    QuoteRow(stringResource(R.string.quote_extra_devices, quote.extraSeats), sang(quote.seatSang))
                }
                QuoteRow(stringResource(R.string.quote_monthly), sang(quote.monthlySang))
                // The subtotal row appears only for multi-month quotes, where it differs from the
                // monthly amount.
                if (quote.months > 1) {
                    QuoteRow(stringResource(R.string.quote_subtotal, quote.months), sang(quote.subtotalSang))
                }
                // The discount row shows only for a positive amount. toLong drops any fraction of
                // the percentage, e.g. 12.5 shows as 12.
                if (quote.discountSang > 0L) {
                    // مبلغِ تخفیف با علامتِ منفی: «−X سنگ»
                    QuoteRow(
                        stringResource(R.string.quote_discount, numbers().format(quote.discountPct.toLong())),
                        "−" + sang(quote.discountSang),
                    )
                }

                // The total quota comes from the quote, not from gb × months, so it matches what
                // the server priced.
                Text(
                    stringResource(
                        R.string.total_quota,
                        stringResource(R.string.gb_value, numbers().format(quote.totalQuotaGb)),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The final total is the quote's own totalSang, passed with the optional currency
                // to PriceLine.
                PriceLine(quote.totalSang, currency)
            }

            // Buying hands over the displayed matching quote. The null-safe let makes a click
            // without one do nothing, on top of the disabled state.
            Button(
                onClick = { quote?.let(onBuy) },
                enabled = quote != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("buy-custom"),
            ) {
                Text(stringResource(R.string.buy))
            }
        }
    }
}

/** سطرِ برچسب و مقدارِ از پیش‌فرمت‌شده در تجزیه‌ی قیمت. */
@Composable
internal fun QuoteRow(label: String, value: String) {
    // The weighted label fills the row, which pins the value to the end and lines up amounts
    // across rows.
    Row {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}
