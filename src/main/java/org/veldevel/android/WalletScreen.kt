/*
 * Renders the wallet as one scrolling list: the balance with a redeem action, a form for buying
 * sang with one of the shop's payment methods, open invoices, recent settled invoices and the
 * credit ledger. Data comes in through the session and ShopState parameters, and any action that
 * needs work outside the screen leaves through a callback. The only saved state here is the chosen
 * chain and the typed amount. Each recomposition re-derives the selected method, the parsed
 * amount, its range check and the invoice split from those inputs.
 */
package org.veldevel.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import org.veldevel.android.account.AccountSession
import org.veldevel.android.subscription.expectedCryptoAmount
import org.veldevel.android.subscription.cryptoDecimals

/**
 * The caller owns all loading and payment work. onCreate receives a chain and a whole sang amount,
 * and onRedeem does nothing unless supplied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(
    session: AccountSession,
    shop: ShopState,
    busy: Boolean,
    onBack: () -> Unit,
    onCreate: (chain: String, sang: Long) -> Unit,
    onOpenInvoice: (String) -> Unit,
    onRefresh: () -> Unit,
    onRedeem: () -> Unit = {},
) {
    val user = session.user
    // Saved across configuration changes, with null meaning no chip has been tapped yet. The chain
    // string is stored rather than the method, so a refreshed method list can still match it, and
    // an unmatched chain falls back to the first method.
    var selectedChain by rememberSaveable { mutableStateOf<String?>(null) }

    // Kept as raw text so an empty field stays distinct from a typed zero.
    var sangText by rememberSaveable { mutableStateOf("") }

    // The method whose chip is tapped, defaulting to the first.
    val selected = shop.methods.firstOrNull { it.chain == selectedChain }
        ?: shop.methods.firstOrNull()
    // The field holds at most seven digits, so parsing yields null only for an empty field and
    // never overflows a Long; for example "0250" gives 250.
    val sang = sangText.toLongOrNull()
    // Both bounds are inclusive, and each is skipped when null. With min 50 and max 1000, both 50
    // and 1000 pass while 49 and 1001 fail. 0 fails on the positivity test even without a minimum.
    val inRange = selected != null && sang != null && sang > 0 &&
        (selected.minSang == null || sang >= selected.minSang) &&
        (selected.maxSang == null || sang <= selected.maxSang)

    // These two filters are exact complements, so each invoice lands in one list only. Open
    // pending invoices go here, and everything else goes to settled, whether closed or open with
    // another status.
    val pending = shop.invoices.filter { it.open && it.status == "pending" }
    val settled = shop.invoices.filter { !it.open || it.status != "pending" }

    // imePadding keeps the form above the on-screen keyboard while the amount is typed.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ScreenHeader(R.string.wallet_title, onBack) }

        // Balance
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(20.dp), Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(R.string.wallet_balance),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        sang(user.sang),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    TextButton(
                        onClick = onRedeem,
                        enabled = !busy,
                        contentPadding = PaddingValues(0.dp),
                        content = WalletScreenSingletons.redeemLabel,
                    )
                }
            }
        }

        // Methods unknown yet — first load in flight.
        if (shop.methods.isEmpty() && shop.loading) {
            // Shown only while loading with no methods known yet. Once methods exist, a later
            // refresh keeps showing the form instead of this spinner.
            item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }

        // No payment methods: a refresh is offered instead of the purchase form.
        if (shop.methods.isEmpty()) {
            item {
                // During loading this item renders nothing and the spinner above stands in. If
                // loading ends with still no methods, the message and refresh button appear.
                if (!shop.loading) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            stringResource(R.string.no_methods),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), content = WalletScreenSingletons.refreshLabel)
                    }
                }
            }
        } else {

        // Purchase form
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(20.dp), Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.add_sang), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.pay_with), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)

                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping a chip stores its chain. Highlighting compares each chip against
                        // the resolved selection, so the first method already appears selected
                        // before any tap.
                        shop.methods.forEach { m ->
                            FilterChip(
                                selected = m.chain == selected?.chain,
                                onClick = { selectedChain = m.chain },
                                label = { Text(paymentMethodLabel(m.name, m.chain)) },
                            )
                        }
                    }
                    selected?.let { m ->
                        Ltr {
                            // The unit shown is the chain up to its first underscore, so "ABC_XYZ"
                            // shows "ABC", and a chain without an underscore shows in full. A rate
                            // that parses as a decimal is normalised, so "12.500" becomes "12.5"
                            // and "100.00" becomes "100" rather than scientific form. An
                            // unparsable rate is shown as given.
                            Text(
                                stringResource(
                                    R.string.rate_line,
                                    m.chain.substringBefore('_'),
                                    m.sangPerUnit.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()
                                        ?: m.sangPerUnit,
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        NetworkNotice(m.chain)
                    }

                    // Non-digits are dropped and the text is cut to seven characters. For example,
                    // pasting "1,234abc" leaves "1234", which keeps the text parseable as a Long.
                    OutlinedTextField(
                        value = sangText,
                        onValueChange = { sangText = it.filter(Char::isDigit).take(7) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        singleLine = true,
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        label = { Text("۱۰۰") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        Arrangement.spacedBy(8.dp),
                    ) {
                        // Presets overwrite the field with plain digits, so they pass the same
                        // parsing and range check as typed input. Only their labels go through
                        // numbers().
                        listOf(50L, 100L, 250L, 500L, 1000L).forEach { preset ->
                            AssistChip(
                                onClick = { sangText = preset.toString() },
                                label = { Text(numbers().format(preset)) },
                                enabled = !busy,
                            )
                        }
                    }
                    if (selected != null) {
                        // The hint is built from whichever bounds the method sets. With neither
                        // bound, msg is null and no hint is shown.
                        val msg = when {
                            selected.minSang != null && selected.maxSang != null ->
                                stringResource(
                                    R.string.range_between,
                                    numbers().format(selected.minSang),
                                    numbers().format(selected.maxSang),
                                )
                            selected.minSang != null -> stringResource(R.string.range_min, numbers().format(selected.minSang))
                            selected.maxSang != null -> stringResource(R.string.range_max, numbers().format(selected.maxSang))
                            else -> null
                        }
                        msg?.let {
                            // The hint turns to the error colour only once an amount is typed and
                            // fails the check. An empty field therefore never shows it as an
                            // error, while a typed "0" does.
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (sang != null && !inRange) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }

                        // The estimate needs a positive amount but not an in-range one, so it
                        // still appears for amounts outside the limits.
                        if (sang != null && sang > 0) {
                            val payAmount = expectedCryptoAmount(
                                sang,
                                selected.sangPerUnit,
                                cryptoDecimals(selected.chain),
                            )
                            // When expectedCryptoAmount returns null, the estimate line is simply
                            // left out.
                            if (payAmount != null) {
                                Ltr {
                                    Text(
                                        stringResource(
                                            R.string.you_pay_about,
                                            "$payAmount ${selected.chain.substringBefore('_')}",
                                        ),
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                    // The handler re-checks for null because it captures this composition's
                    // values. Since enabled already requires inRange, onCreate only receives an
                    // amount that passed the range check.
                    Button(
                        onClick = {
                            if (selected != null && sang != null) onCreate(selected.chain, sang)
                        },
                        enabled = inRange && !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        content = WalletScreenSingletons.createPaymentLabel,
                    )
                    // Shown under the button for as long as busy holds, alongside the disabled
                    // inputs.
                    if (busy) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            }
        }

        }

        // Open invoices.
        if (pending.isNotEmpty()) {
            item {
                Text(
                    stringResource(R.string.open_payments),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The "open", "past" and "ledger" prefixes keep keys from the three lists apart within
            // the shared LazyColumn, which requires every key to be unique.
            items(pending, key = { "open" + it.id }) { inv ->
                InvoiceRow(inv) { onOpenInvoice(inv.id) }
            }
        }

        // Recent history.
        item {
            Text(
                stringResource(R.string.payment_history),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        if (settled.isEmpty()) {
            item {
                Text(stringResource(R.string.nothing_yet), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Only the first ten settled invoices are listed, in the order ShopState supplies them.
        // The heading above is always shown, with the placeholder text when the list is empty.
        items(settled.take(10), key = { "past" + it.id }) { inv ->
            InvoiceRow(inv) { onOpenInvoice(inv.id) }
        }

        // Ledger
        item {
            Text(
                stringResource(R.string.credit_history),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        if (shop.ledger.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.nothing_yet),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Only the first fifteen ledger rows are listed. The key joins createdAt, reason and
        // balance, so these three together must differ between any two listed rows to meet
        // LazyColumn's unique-key requirement.
        items(shop.ledger.take(15), key = { "ledger" + it.createdAt + it.reason + it.balance }) { row ->
            LedgerRow(row, shop.catalog)
        }
    }
}
