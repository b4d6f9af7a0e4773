/*
 * Renders a titled block about custom blocks with an explanatory line, then either an empty-state
 * message or the list of domains. Removal is passed up through the callback, so the rows only ever
 * show the list the caller supplies.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Lists the blocked domains; each row removes its domain through onRemoveBlock.
 */
@Composable
internal fun RulesSection(rules: List<String>, onRemoveBlock: (String) -> Unit) = Column {
    Text(stringResource(R.string.custom_blocks), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.rules_body),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    // An empty list gets its own message instead of an empty LazyColumn, so the section keeps
    // visible content below its headers.
    if (rules.isEmpty()) {
        Text(stringResource(R.string.rules_empty), style = MaterialTheme.typography.bodyMedium)
    } else {
        // The 240dp cap bounds the list's height; longer rule lists scroll inside it.
        LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
            // No key is given, so rows are tracked by position. Each row's lambda captures its own
            // domain, and a duplicate domain shows as a separate row.
            items(rules) { domain ->
                DomainRow(domain, R.string.remove_rule) { onRemoveBlock(domain) }
            }
        }
    }
}
