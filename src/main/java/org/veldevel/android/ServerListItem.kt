/*
 * Renders the server at a given index of items as a Card, whose body is drawn by ServerCardContent
 * with the session, the busy and active flags and the selection callback.
 */
package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.ServerNode

internal class ServerListItem(
    private val items: List<ServerNode>,
    private val session: AccountSession,
    private val busy: Boolean,
    private val active: Boolean,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, or the lookup throws.
        val node = items[index]
        // The accessibility label for selecting this server is a string resource filled in with
        // the node's name.
        val selectLabel = stringResource(
            R.string.select_server_named,
            node.name,
        )
        Card {
            // with brings the ServerCardContent instance into scope, so that its ColumnScope
            // extension Content runs inside the Card's column.
            with(
                ServerCardContent(
                    session = session,
                    node = node,
                    busy = busy,
                    active = active,
                    onSelect = onSelect,
                    selectionLabel = selectLabel,
                )
            ) {
                Content()
            }
        }
    }
}
