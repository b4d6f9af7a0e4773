/*
 * Shows a titled section with help text and the current allowed domains. Removal is only reported
 * upward through onRemoveAllow, so the caller owns the list and must pass an updated one for a row
 * to disappear.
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

/** An exception for a domain that's blocked otherwise. */
@Composable
internal fun AllowSection(allow: List<String>, onRemoveAllow: (String) -> Unit) = Column {
    Text(
        text = stringResource(R.string.ad_exceptions),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = stringResource(R.string.allow_body),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    if (allow.isEmpty()) {
        Text(stringResource(R.string.allow_empty), style = MaterialTheme.typography.bodyMedium)
    } else {
        // Height is capped at 200dp, so a long list scrolls inside the section instead of growing
        // it without limit.
        LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
            // Each row's callback captures its own domain string, so removal targets exactly that
            // value.
            items(allow) { domain ->
                DomainRow(domain, R.string.remove_exception) { onRemoveAllow(domain) }
            }
        }
    }
}
