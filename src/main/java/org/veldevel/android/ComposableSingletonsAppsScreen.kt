package org.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.veldevel.policy.Route

/**
 * Every lambda here captures nothing, so one shared instance per key serves all call sites.
 */
object ComposableSingletonsAppsScreen {
internal val `lambda$1578822225`: @Composable LazyItemScope.() -> Unit = {
    Heading(R.string.routing_title)
}

internal val `lambda$917327039`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.search_apps))
}

internal val `lambda$1255830209`: @Composable () -> Unit = {
    // A null description: the field's label already names it.
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

internal val `lambda$-1576885384`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.apps_visibility), color = muted, style = MaterialTheme.typography.bodySmall)
}

internal val `lambda$1425691670`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.loading_apps))
}

internal val `lambda$-949015347`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.no_apps), color = muted)
}

internal val `lambda$947694537`: @Composable () -> Unit = {
    // Sample state with a single app; both callbacks are remembered no-ops
    val state = AppState(installed = listOf(InstalledApp("Browser", "org.example.browser")), loading = false)
    val onAppRoute = remember { { _: String, _: Route, _: Boolean -> } }
    val onRoute = remember { { _: Route -> } }
    AppsScreen(state, onAppRoute, onRoute)
}

internal val `lambda$-1340308668`: @Composable () -> Unit = {
    Surface(content = `lambda$947694537`)
}
}
