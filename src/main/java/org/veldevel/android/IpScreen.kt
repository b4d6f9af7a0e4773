/*
 * Builds a scrolling Compose screen where the user types an address range, picks a route and
 * passes both to the caller, followed by the policy's existing IP rules, each with a delete
 * button. The screen keeps only the draft text and the chosen route index itself. Adding and
 * removing go out through onAdd and onRemove, so the list changes only when the caller recomposes
 * with a new Policy. The fixed labels are top-level composable lambdas passed into slots.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.veldevel.policy.IpRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route

/** IP/CIDR rules tab: rule list and an Add form. */
@Composable
fun IpScreen(
    policy: Policy,
    onAdd: (String, Route) -> Unit,
    onRemove: (IpRule) -> Unit,
) {
    // rememberSaveable keeps the draft across configuration changes, so a rotation does not lose a
    // half-typed range.
    var text by rememberSaveable { mutableStateOf("") }
    // The route is saved as its ordinal Int rather than the enum and is looked up in
    // Route.entries. A saved index therefore maps to the same route only while Route keeps its
    // entry order.
    var routeIndex by rememberSaveable { mutableIntStateOf(0) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ipHeaderLabel() }

        item {
            Card {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Addresses are always entered left-to-right, even in RTL locales.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        // Each keystroke replaces text through onValueChange. The ASCII keyboard
                        // and singleLine limit input to one line of plain characters, suited to
                        // addresses and prefix lengths.
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { ipFieldLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                            singleLine = true,
                        )
                    }
                    // The RoutePicker reports a Route, which is stored back as its ordinal. For
                    // example, picking Route.entries[2] sets routeIndex to 2.
                    RoutePicker(
                        selected = Route.entries[routeIndex],
                        onSelect = { routeIndex = it.ordinal },
                    )
                    // The button is enabled once the text holds any non-whitespace character. The
                    // text is passed unchanged and unchecked, so parsing and rejecting it is up to
                    // onAdd.
                    Button(
                        onClick = { onAdd(text, Route.entries[routeIndex]) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = text.isNotBlank(),
                    ) { ipAddLabel() }
                }
            }
        }

        // The hint item appears only while the list is empty. items() below emits nothing in that
        // case.
        if (policy.ips.isEmpty()) {
            item { ipEmptyText() }
        }
        // Keying by the CIDR string keeps each row's identity stable when another row is removed.
        // LazyColumn requires unique keys, so this relies on no two rules sharing the same range
        // text.
        items(policy.ips, key = { it.cidr.toString() }) { rule ->
            IpRuleItem(rule, onRemove = { onRemove(rule) })
        }
    }
}

/**
 * An empty Policy with no-op callbacks previews the Add form together with the empty-list hint.
 */
@Preview
@Composable
private fun IpPreview() = SangTheme { IpScreen(Policy(), onAdd = { _, _ -> }, onRemove = {}) }

/**
 * Top-level vals are created once, so the same lambda instance goes to each slot on every
 * recomposition.
 */
private val ipHeaderLabel: @Composable LazyItemScope.() -> Unit = { Heading(R.string.ip_title) }
private val ipFieldLabel: @Composable () -> Unit = { Text(stringResource(R.string.ip_address)) }
private val ipAddLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.add_rule)) }
private val ipEmptyText: @Composable LazyItemScope.() -> Unit = { Heading(R.string.no_ip_rules, R.string.no_ip_hint) }

/** One rule: its range, left to right in every locale, its route and a remove button. */
@Composable
private fun IpRuleItem(rule: IpRule, onRemove: () -> Unit) {
    Card {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the delete button leaves, which
            // pushes the button to the row's end.
            Column(Modifier.weight(1f)) {
                LtrText(rule.cidr.toString())
                Text(routeLabel(rule.route), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.remove_rule))
            }
        }
    }
}
