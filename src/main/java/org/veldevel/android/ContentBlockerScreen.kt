/*
 * Builds the content-blocking settings screen as one lazy list of per-filter switch cards, an
 * allow-list card and a block-list card, each followed by its domains, plus hint text. The screen
 * only reads `Policy` and sends every change out through the callbacks, so switches and domain
 * rows reflect a change only once the caller passes in an updated policy. Local saveable state
 * holds the two text fields and the name of a filter awaiting confirmation. Turning MALWARE or
 * PHISHING on goes through a confirmation dialog, and only its confirm button calls `onEnabled`
 * for them.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import org.veldevel.policy.ContentFilter
import org.veldevel.policy.Policy
import org.veldevel.policy.filterEnabled

@Composable
fun ContentBlockScreen(
    policy: Policy,
    onEnabled: (ContentFilter, Boolean) -> Unit,
    onBlock: (String) -> Unit,
    onRemoveBlock: (String) -> Unit,
    onAllow: (String) -> Unit,
    onRemoveAllow: (String) -> Unit,
) {
    // Field text is kept with `rememberSaveable`, so typed input survives recreation such as
    // rotation; the text is passed to `onBlock` or `onAllow` exactly as typed, without trimming.
    var block by rememberSaveable { mutableStateOf("") }
    var allow by rememberSaveable { mutableStateOf("") }
    // Name of the filter that waits for confirmation before it is enabled.
    var pendingConfirm by rememberSaveable { mutableStateOf<String?>(null) }

    // The dialog is composed on top of the list whenever a filter name is pending; clearing
    // `pendingConfirm` from any button or a dismiss removes it on the next recomposition.
    if (pendingConfirm != null) {
        // The filter travels as its enum name and is turned back with `valueOf`, which throws for
        // an unknown name; the only writer stores `filter.name`, so the name always matches an
        // entry.
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            title = {
                Text(
                    stringResource(
                        if (pendingConfirm == "PHISHING") R.string.phishing_confirm_title
                        else R.string.malware_confirm_title
                    )
                )
            },
            text = { Text(stringResource(R.string.malware_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    val filter = ContentFilter.valueOf(checkNotNull(pendingConfirm))
                    pendingConfirm = null
                    onEnabled(filter, true)
                }) { Text(stringResource(R.string.enable_filter)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm = null }) {
                    // Cancel and dismiss both clear the pending name without calling `onEnabled`,
                    // so the switch stays off because its state is read from the policy.
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    // Item order is heading, one card per filter, update note, allow card and allowed domains,
    // block card and blocked domains, then the limits note.
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            Text(
                stringResource(R.string.content_blocking),
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // One card per `ContentFilter` entry, in declaration order; these items have no keys and
        // are identified by position.
        for (filter in ContentFilter.entries) {
            item {
                Card {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            Modifier.height(50.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(filterLabel(filter)),
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // The switch is controlled by `policy.filterEnabled`, not by local
                            // state. Turning MALWARE or PHISHING on only records the name:
                            // toggling PHISHING on sets `pendingConfirm` to "PHISHING" and nothing
                            // is sent until the dialog is confirmed. Turning either off, or
                            // toggling any other filter, calls `onEnabled` at once.
                            Switch(
                                checked = policy.filterEnabled(filter),
                                onCheckedChange = {
                                    if (it && filter in setOf(ContentFilter.MALWARE, ContentFilter.PHISHING)) {
                                        // Storing the name rather than calling back keeps the
                                        // switch visually off until the caller applies the
                                        // confirmed change.
                                        pendingConfirm = filter.name
                                    } else {
                                        onEnabled(filter, it)
                                    }
                                },
                                modifier = Modifier
                                    .testTag(filter.key)
                                    .scale(0.8f),
                            )
                        }
                        // Only the SAFE_SEARCH card gets the extra hint below its switch row.
                        if (filter == ContentFilter.SAFE_SEARCH) {
                            Text(
                                stringResource(R.string.safe_search_hint),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        item {
            Text(
                stringResource(R.string.content_filter_updates),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        item {
            Card {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.ad_exceptions),
                        style = MaterialTheme.typography.titleMedium,
                    )

                    OutlinedTextField(
                        value = allow,
                        onValueChange = { allow = it },
                        label = { Text(stringResource(R.string.allowed_domain)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                    )

                    // The button is enabled only when the field has a non-whitespace character: "
                    // " disables it, while " a.com " is sent with its spaces.
                    FilledTonalButton(
                        onClick = { onAllow(allow) },
                        enabled = allow.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.allow_domain)) }
                }
            }
        }

        // The domain set is copied and sorted on every composition, so rows follow `String`
        // ordering, which is case-sensitive: "B.com" sorts before "a.com".
        val allowed = policy.allowedDomains.sorted()
        // Keys are prefixed per list because both lists share one `LazyColumn`, which rejects
        // duplicate keys; a domain in both sets becomes "allow:a.com" and "block:a.com".
        items(allowed, key = { "allow:$it" }) { domain ->
            DomainRow(
                domain = domain,
                removeLabel = R.string.remove_exception,
                onRemove = { onRemoveAllow(domain) },
            )
        }

        item {
            Card {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.custom_blocks),
                        style = MaterialTheme.typography.titleMedium,
                    )

                    OutlinedTextField(
                        value = block,
                        onValueChange = { block = it },
                        label = { Text(stringResource(R.string.blocked_domain)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                    )

                    // Same blank check as the allow button; the raw field text goes to `onBlock`.
                    FilledTonalButton(
                        onClick = { onBlock(block) },
                        enabled = block.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.add_domain)) }
                }
            }
        }

        val blocked = policy.blockedDomains.sorted()
        // These rows sit directly below the block card, and removing one calls `onRemoveBlock`
        // with that exact domain string.
        items(blocked, key = { "block:$it" }) { domain ->
            DomainRow(
                domain = domain,
                removeLabel = R.string.remove_rule,
                onRemove = { onRemoveBlock(domain) },
            )
        }

        item {
            Text(
                stringResource(R.string.ad_filter_limits),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * `removeLabel` is a string resource id, used only as the delete icon's content description so
 * screen readers can tell an exception removal from a rule removal.
 */
@Composable
internal fun DomainRow(domain: String, removeLabel: Int, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Forced left-to-right direction keeps domain names in their normal order under
        // right-to-left locales, matching the input fields.
        Text(domain, Modifier.weight(1f), style = TextStyle(textDirection = TextDirection.Ltr))
        IconButton(onClick = onRemove) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(removeLabel))
        }
    }
}

/**
 * Rendered once in light and once in dark theme, with no-op callbacks, so toggles and buttons in
 * the preview change nothing.
 */
@PreviewLightDark
@Composable
private fun ContentBlockerPreview() {
    SangTheme {
        // The preview policy has ADS and TRACKERS on, with empty domain lists.
        ContentBlockScreen(
            policy = Policy(
                adBlocking = true,
                contentFilters = setOf(ContentFilter.TRACKERS),
            ),
            onEnabled = { _, _ -> },
            onBlock = {},
            onRemoveBlock = {},
            onAllow = {},
            onRemoveAllow = {},
        )
    }
}

/**
 * Maps each filter to its label resource. The `when` is used as a value, so it must be exhaustive:
 * adding a `ContentFilter` entry fails compilation until a branch is added here.
 */
private fun filterLabel(filter: ContentFilter): Int = when (filter) {
    ContentFilter.ADS -> R.string.filter_ads
    ContentFilter.TRACKERS -> R.string.filter_trackers
    ContentFilter.ADULT -> R.string.filter_adult
    ContentFilter.MALWARE -> R.string.filter_malware
    ContentFilter.PHISHING -> R.string.filter_phishing
    ContentFilter.SOCIAL -> R.string.filter_social
    ContentFilter.GAMBLING -> R.string.filter_gambling
    ContentFilter.SAFE_SEARCH -> R.string.filter_safe_search
}
