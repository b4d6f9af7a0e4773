/*
 * Holds the fixed pieces of the apps screen: its heading, the search field's label and icon, and
 * the notes for the visibility hint, loading and an empty list. It also holds a preview that
 * renders AppsScreen with one sample app. Entries with a LazyItemScope receiver fit lazy-list
 * items, and the plain ones fit text-field slots. previewSurface wraps previewContent in a
 * Surface.
 */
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
object AppsScreenSingletons {
/**
 * Goes through the same Heading composable that the protection screen's title uses.
 */
internal val intro: @Composable LazyItemScope.() -> Unit = {
    Heading(R.string.routing_title)
}

internal val searchLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.search_apps))
}

internal val searchIcon: @Composable () -> Unit = {
    // A null description: the field's label already names it.
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

/**
 * Small type in the muted colour marks this as secondary text under the list content.
 */
internal val visibilityNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.apps_visibility), color = muted, style = MaterialTheme.typography.bodySmall)
}

internal val loading: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.loading_apps))
}

internal val empty: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.no_apps), color = muted)
}

internal val previewContent: @Composable () -> Unit = {
    // Sample state with a single app; both callbacks are remembered no-ops
    val state = AppState(installed = listOf(InstalledApp("Browser", "org.example.browser")), loading = false)
    val onAppRoute = remember { { _: String, _: Route, _: Boolean -> } }
    val onRoute = remember { { _: Route -> } }
    AppsScreen(state, onAppRoute, onRoute)
}

/**
 * The Surface gives the preview the theme's background and content colour.
 */
internal val previewSurface: @Composable () -> Unit = {
    Surface(content = previewContent)
}
}
