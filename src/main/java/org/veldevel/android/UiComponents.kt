/*
 * Shared Compose building blocks for the app's screens: an informational card, a title block, and
 * controls for choosing and showing a `Route`. Text comes from string resources, so callers pass
 * resource ids rather than strings, except for `LtrText`. `routeLabel` is the single mapping from
 * `Route` to its display text, and `RoutePicker` reuses it for its chip labels. No state is held
 * here; selection lives with the caller.
 */
package org.veldevel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.veldevel.policy.Route

/**
 * The card uses fixed colors rather than theme colors, so it looks the same in light and dark
 * themes.
 */
@Composable
internal fun PreviewNotice() {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1C2B4A), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.foundation), color = blue, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.core_pending), color = Color(0xFFCEDAF1), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * When `body` is null, no second `Text` is added, so no 8dp gap appears under the title.
 */
@Composable
internal fun Heading(title: Int, body: Int? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        if (body != null) Text(stringResource(body), color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun routeLabel(route: Route): String = stringResource(
    when (route) {
        Route.PROXY -> R.string.route_proxy
        Route.DIRECT -> R.string.route_direct
        Route.BLOCK -> R.string.route_block
    },
)

/**
 * Selection is controlled by the caller: a click only calls `onSelect`, and the highlight moves
 * only when a new `selected` value is passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RoutePicker(selected: Route, onSelect: (Route) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow the declaration order of `Route`. `weight(1f)` splits the width equally, so
        // each of the three chips gets a third of the row after the two 6dp gaps.
        Route.entries.forEach { route ->
            FilterChip(
                selected = route == selected,
                onClick = { onSelect(route) },
                label = { Text(routeLabel(route)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Forcing LTR inside this provider keeps the value left-to-right even under a right-to-left
 * locale, and the override reaches only this `Text`.
 */
@Composable
internal fun LtrText(value: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Text(value, color = color, style = MaterialTheme.typography.bodySmall)
    }
}
