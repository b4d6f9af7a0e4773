/*
 * Shows the domain routing rules as one scrolling list, headed by a title, a hint and an add form.
 * It reads the current Policy and reports changes only through onAdd and onRemove. The typed text
 * and the chosen route are local saveable state. Pressing Add passes them up, and the list changes
 * only when the caller hands in a new policy. Fixed labels, the remove icon and the preview's
 * sample policy come from DomainRulesScreenSingletons.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.veldevel.policy.DomainRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route

/** Domain rules page: the rule list and an Add form, in the same layout as the IP rules page. */
@Composable
fun DomainRulesScreen(
    policy: Policy,
    onAdd: (String, Route) -> Unit,
    onRemove: (DomainRule) -> Unit,
) {
    // The draft and the chosen route survive recreation; the route is saved as its ordinal.
    var text by rememberSaveable { mutableStateOf("") }
    // Route.entries[routeIndex] stays in range because the index is only ever set from a picked
    // route's ordinal. It starts at 0, so a new form opens on the first declared route.
    var routeIndex by rememberSaveable { mutableIntStateOf(0) }

    // Only the sides and bottom are padded, so the title starts right at the top of the list area.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The shared title and hint lambdas go straight in as item content, so no new lambda is
        // made for them on each recomposition.
        item(content = DomainRulesScreenSingletons.title)
        item(content = DomainRulesScreenSingletons.routingHint)
        item {
            Card {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Domain names are entered left to right, even in RTL locales.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = DomainRulesScreenSingletons.domainFieldLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        singleLine = true,
                    )
                    // The picker works in Route values, and the conversion to and from the saved
                    // ordinal happens only here.
                    RoutePicker(
                        selected = Route.entries[routeIndex],
                        onSelect = { routeIndex = it.ordinal },
                    )
                    // The text goes to onAdd as typed; the controller parses it.
                    Button(
                        onClick = { onAdd(text, Route.entries[routeIndex]) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = text.isNotBlank(),
                        content = DomainRulesScreenSingletons.addRuleLabel,
                    )
                }
            }
        }
        // One rule per domain, so the domain is a unique key.
        items(policy.domainRules, key = { it.domain }) { rule ->
            Card {
                // Only the start edge is padded, because the trailing IconButton brings its own
                // touch area at the end.
                Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column all the width the icon button leaves, which
                    // keeps the button at the row's end.
                    Column(Modifier.weight(1f)) {
                        LtrText(rule.domain)
                        // routeLabel turns the rule's route into the shown text, and the variant
                        // colour and small type keep it secondary to the domain.
                        Text(routeLabel(rule.route), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The whole rule object goes back to the caller, so the caller can tell which
                    // entry to drop.
                    IconButton(
                        onClick = { onRemove(rule) },
                        content = DomainRulesScreenSingletons.removeIcon,
                    )
                }
            }
        }
    }
}

/**
 * The shared preview surface renders inside SangTheme, so the preview uses the app's theme.
 */
@Preview
@Composable
private fun DomainRulesPreview() = SangTheme { DomainRulesScreenSingletons.previewSurface() }
