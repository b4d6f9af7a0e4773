/*
 * Keeps the servers screen's text slots as properties of an object, so each lambda is built once
 * and the same instance is passed on every recomposition. Each one resolves its string at
 * composition time, so it follows the current locale.
 */
package org.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the servers screen.
internal object ServersScreenSingletons {

    /**
     * The LazyItemScope receiver lets this be passed straight as lazy list item content.
     */
    internal val serversTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.servers),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so it can serve as a
     * button label.
     */
    internal val refreshServersLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.refresh_servers)
        )
    }

    /**
     * No style is set, so the text takes the surrounding text style.
     */
    internal val noServersText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.no_servers_available)
        )
    }
}
