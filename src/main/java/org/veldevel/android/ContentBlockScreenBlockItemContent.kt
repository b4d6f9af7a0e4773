package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Lists the blocked domains; each row removes its domain through onRemoveBlock.
 */
@Composable
internal fun RulesSection(rules: List<String>, onRemoveBlock: (String) -> Unit) = Column {
    Text(stringResource(R.string.rules_title), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.rules_body),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    if (rules.isEmpty()) {
        Text(stringResource(R.string.rules_empty), style = MaterialTheme.typography.bodyMedium)
    } else {
        // The 240dp cap bounds the list's height; longer rule lists scroll inside it.
        LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
            items(rules) { domain ->
                DomainRow(domain, R.string.remove_rule) { onRemoveBlock(domain) }
            }
        }
    }
}

/**
 * One domain with a trailing button; actionLabel is a string resource id, resolved here with
 * stringResource.
 */
@Composable
internal fun DomainRow(domain: String, actionLabel: Int, onAction: () -> Unit) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier.padding(vertical = 4.dp),
) {
    // Weight 1 gives the domain all width the button leaves, so long names wrap and the button
    // stays visible.
    Text(domain, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    TextButton(onClick = onAction) { Text(stringResource(actionLabel)) }
}
