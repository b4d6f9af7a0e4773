/*
 * Draws the body of one server's card as a selectable radio row. It shows a radio button next to
 * the server's name, its host and port, and a ready or unavailable status line. The row and the
 * radio button use the same selected check (the session's selected id equals the node's id) and
 * the same enabled check, so the two always agree. A click on the row passes the node's id to
 * onSelect.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.ServerNode

internal class ServerCardContent(
    private val session: AccountSession,
    private val node: ServerNode,
    private val busy: Boolean,
    private val active: Boolean,
    private val onSelect: (String) -> Unit,
    private val selectionLabel: String,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = session.selectedId == node.id,
                    enabled = !busy && !active && node.ready,
                    role = Role.RadioButton,
                    onClick = { onSelect(node.id) },
                )
                .semantics { contentDescription = selectionLabel }
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            RadioButton(
                selected = session.selectedId == node.id,
                onClick = null,
                enabled = !busy && !active && node.ready,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(node.name, style = MaterialTheme.typography.titleMedium)
                // The subtitle is always laid out left to right.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    ServerSubtitle(node = node)
                }
                // Both the status text and its color follow node.ready: primary when ready, error
                // when not.
                Text(
                    text = stringResource(
                        if (node.ready) R.string.server_ready else R.string.server_unavailable,
                    ),
                    color = if (node.ready) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
            }
        }
    }
}

/** The node's host and port, as the Home screen's server card shows them. */
@Composable
internal fun ServerSubtitle(node: ServerNode) {
    Text(
        "${node.host}:${node.port}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
