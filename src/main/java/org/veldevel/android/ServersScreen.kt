/*
 * Builds the servers tab as one lazy list. It shows a title, a notice while the tunnel is active,
 * the server cards or an empty-state line, and a refresh button last. Everything is read from the
 * AppState passed in, and selection and refresh go back out through callbacks.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The account's servers as radio cards (ServerListItem). Selection is blocked while an account
 * operation runs or the tunnel is active; Refresh fetches the account and its servers again.
 */
@Composable
fun ServersScreen(state: AppState, onSelect: (String) -> Unit, onRefresh: () -> Unit) {
    val session = state.account
    // Having no account and having an account with no servers both produce an empty list, and both
    // lead to the same empty-state item.
    val servers = session?.servers.orEmpty()
    val busy = state.accountBusy
    val active = state.connection.active
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(content = ServersScreenSingletons.serversTitle)
        // Only an active tunnel adds the hint that explains why the cards cannot be selected.
        if (active) item {
            Text(stringResource(R.string.disconnect_to_select), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (session == null || servers.isEmpty()) {
            item(content = ServersScreenSingletons.noServersText)
        } else {
            // Passes a count rather than the list. Key and contentType are built by ServerItemKey
            // and ServerItemContentType from an id selector and a null selector over the same
            // list.
            items(
                servers.size,
                key = ServerItemKey({ it.id }, servers),
                contentType = ServerItemContentType({ null }, servers),
            ) { index ->
                with(ServerListItem(servers, session, busy, active, onSelect)) { Item(index) }
            }
        }
        item {
            // Refresh is disabled with no account and while an account operation is running.
            OutlinedButton(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !busy && session != null,
                content = ServersScreenSingletons.refreshServersLabel,
            )
        }
    }
}
