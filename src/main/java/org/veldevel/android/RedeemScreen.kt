/*
 * Lays out a lazy list with a screen header and one card. The card shows one of two states, chosen
 * by whether redeemed is null. In the form state, the typed code lives in saveable local state and
 * goes to onRedeem trimmed. While busy is true, the field and the button are disabled and a
 * progress bar shows, so a second submit cannot start while one is pending. In the result state,
 * the card reads the Redemption to word the grant and offers one button wired to onContinue.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import org.veldevel.android.subscription.Redemption

/**
 * Redeems a gift code. Once [redeemed] is set the form gives way to what the code granted, and
 * continuing returns to the page that opened this one.
 */
@Composable
fun RedeemScreen(
    redeemed: Redemption?,
    busy: Boolean,
    onBack: () -> Unit,
    onRedeem: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // The code survives configuration changes such as rotation, and nothing here clears it after a
    // redemption.
    var code by rememberSaveable { mutableStateOf("") }
    // imePadding lifts the content above the on-screen keyboard while the code field is focused.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ScreenHeader receives onBack, which is separate from the onContinue action on the result
        // card.
        item { ScreenHeader(R.string.redeem_title, onBack) }
        item {
            Card {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (redeemed != null) {
                        Text(stringResource(R.string.redeem_success), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(
                            if (redeemed.isPlan) {
                                // isPlan picks the wording: a plan grant names the plan and its
                                // length through months(), and any other grant shows the amount
                                // through sang().
                                stringResource(R.string.redeem_got_plan, redeemed.planName, months(redeemed.months))
                            } else {
                                stringResource(R.string.redeem_got_sang, sang(redeemed.sang))
                            },
                        )
                        // The continue button reuses the shared dismiss label.
                        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), content = dismissButtonLabel)
                    } else {
                        Text(stringResource(R.string.redeem_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Codes are Latin letters and digits, kept left-to-right.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            singleLine = true,
                            textStyle = TextStyle(textDirection = TextDirection.Ltr),
                            label = redeemCodeLabelText,
                            placeholder = redeemCodePlaceholderText,
                        )
                        // Trimming happens only on submit, so the field shows exactly what was
                        // typed; for example " AB12 " is sent as "AB12". Input of only spaces
                        // leaves isNotBlank false, so the button stays disabled.
                        Button(
                            onClick = { onRedeem(code.trim()) },
                            enabled = code.isNotBlank() && !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            content = redeemButtonLabel,
                        )
                        // The bar is composed only while busy is true and sits below the button.
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        // This note belongs to the form branch only, so it disappears once a code
                        // has been redeemed.
                        Text(
                            stringResource(R.string.redeem_where),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
